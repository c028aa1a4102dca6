/*
 * Shows a modal settings dialog for the default country code, login details, delivery receipts and
 * the sender shown on sent messages, which is either a chosen name or a mobile number confirmed by
 * a code. The constructor fills the fields from an Options object and, when a username and
 * password exist, picks the name or number pane. The number path runs in order: Submit normalises
 * the number and asks the server to send a code, then the code's OK button checks that code with
 * the server and locks the number. The main OK button checks the login with the server, validates
 * the chosen sender, saves through OptionsHandler and copies the values into the caller's Options
 * before hiding. The static flags nologin and codeconfirmed are shared by every instance; while
 * nologin is set, Cancel or closing the window ends the program.
 */
package prinolio.view;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import prinolio.CBFException;
import prinolio.Validator;
import prinolio.controller.OptionsHandler;
import prinolio.controller.ServerScripts;
import prinolio.model.Options;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class OptionsDialog extends JDialog {
   /**
    * The caller's Options object. It fills the fields at start-up and receives the saved values on
    * OK, but Remove Mobile Number and the code OK button also write to it directly, so those
    * changes stay even if the dialog is later cancelled.
    */
   private Options options;
   /**
    * Static, so it is shared by every dialog. It is set when a dialog is built without options and
    * cleared only by a successful OK, so a later dialog built with options still sees it set until
    * then.
    */
   private static boolean nologin = false;
   /**
    * Also static; each new dialog sets it from whether a number is stored, so a confirmation that
    * was cancelled does not carry over. OK reads it to decide whether to save the name or the number.
    */
   private static boolean codeconfirmed = false;

   /** Creates new form OptionsDialog */
   public OptionsDialog(Options op) {
      // A null argument stands for a first run with no saved settings. The dialog works on a blank
      // Options object instead, and quitting without saving exits the program.
      if (op == null) {
         nologin = true;
         op = new Options();
      }
      this.options = op;
      initComponents();
      // Without both a username and a password, neither sender choice can be used, so both radio
      // buttons are disabled and both panes are hidden. The server calls behind Submit and the
      // code OK button need those stored credentials.
      if (op.getUsername() == null || op.getUsername().equals(""
         ) || op.getPassword() == null || op.getPassword().equals("")) {
         rdbNumber.setEnabled(false);
         rdbName.setEnabled(false);
         namePane.setVisible(false);
         numberPane.setVisible(false);
      } else {
         // A stored mobile number counts as already confirmed, so the number pane opens locked
         // with only Remove enabled. With no number stored, the name pane is shown and the number
         // controls stay editable.
         if (op.getMobilenumber() == null || op.getMobilenumber().equals("")) {
            rdbName.setSelected(true);
            codeconfirmed = false;
            toggleControls(false);
         } else {
            rdbNumber.setSelected(true);
            codeconfirmed = true;
            toggleControls(true);
         }
         // Runs after the radio selection is made, so the visible pane matches the choice just
         // set.
         togglePane();
      }
   }

   /**
    * Shows exactly the pane of the selected radio button. If neither is selected, both panes are
    * hidden.
    */
   private void togglePane() {
      namePane.setVisible(rdbName.isSelected());
      numberPane.setVisible(rdbNumber.isSelected());
   }

   /** This method is called from within the constructor to
    * initialize the form.
    */
    @SuppressWarnings("unchecked")
   private void initComponents() {
      jLabel11 = new JLabel();
      buttonGroup1 = new ButtonGroup();
      msgBox = new JOptionPane();
      jPanel1 = new JPanel();
      jLabel1 = new JLabel();
      txtCountryCode = new JTextField();
      jLabel2 = new JLabel();
      jPanel2 = new JPanel();
      jLabel3 = new JLabel();
      jLabel4 = new JLabel();
      txtUserName = new JTextField();
      txtPassword = new JPasswordField();
      jPanel3 = new JPanel();
      chkReceipts = new JCheckBox();
      btnOK = new JButton();
      btnCancel = new JButton();
      jPanel4 = new JPanel();
      rdbNumber = new JRadioButton();
      rdbName = new JRadioButton();
      jLabel8 = new JLabel();
      numberPane = new JLayeredPane();
      txtMobile = new JTextField();
      jLabel9 = new JLabel();
      btnRemoveMobile = new JButton();
      jLabel6 = new JLabel();
      btnSubmit = new JButton();
      btnPinOK = new JButton();
      txtPin = new JTextField();
      jLabel7 = new JLabel();
      namePane = new JLayeredPane();
      txtName = new JTextField();
      jLabel5 = new JLabel();
      jLabel10 = new JLabel();

      jLabel11.setIcon(new ImageIcon(getClass().getResource("/prinolio/resources/options_icon.png"))); // NOI18N
      jLabel11.setLabelFor(this);
      jLabel11.setText("Options");

      setTitle("Options");
      // The zero bounds are outweighed by the 600 by 430 minimum size set just below, which sets
      // the usable size of this non-resizable dialog.
      setBounds(new Rectangle(0, 0, 0, 0));
      setFocusCycleRoot(false);
      setMinimumSize(new Dimension(600, 430));
      // Because the dialog is modal, the call that makes it visible blocks the caller until OK or
      // Cancel hides it. The caller can then read the updated shared options.
      setModal(true);
      setResizable(false);
      // JDialog hides itself on close by default. This listener adds the exit when no login has
      // been saved yet.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent evt) {
            formWindowClosing(evt);
         }
      });

      jPanel1.setBorder(BorderFactory.createTitledBorder("General Settings"));

      jLabel1.setText("Default Country Code:");
      jLabel1.setFocusable(false);

      txtCountryCode.setDocument(new FilteredDocument(5));
      // Appending an empty string turns the stored country code into text whatever its type. The
      // parse in the OK handler turns it back into an int.
      txtCountryCode.setText(options.getCountrycode()+"");

      jLabel2.setText("e.g. 44 for United Kingdom");
      jLabel2.setFocusable(false);

      GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      jPanel1Layout.setHorizontalGroup(
         jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
         .add(jPanel1Layout.createSequentialGroup()
            .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING, false)
               .add(GroupLayout.LEADING, jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
               .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                  .add(jLabel1)
                  .addPreferredGap(LayoutStyle.RELATED)
                  .add(txtCountryCode, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)))
            .addContainerGap(88, Short.MAX_VALUE))
      );
      jPanel1Layout.setVerticalGroup(
         jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
         .add(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
               .add(jLabel1)
               .add(txtCountryCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jLabel2)
            .addContainerGap(17, Short.MAX_VALUE))
      );

      jPanel2.setBorder(BorderFactory.createTitledBorder("Login Details"));

      jLabel3.setText("Username:");
      jLabel3.setFocusable(false);

      jLabel4.setText("Password:");
      jLabel4.setFocusable(false);

      txtUserName.setDocument(new FilteredDocument(25));
      txtUserName.setText(options.getUsername());

      txtPassword.setText(options.getPassword());

      GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
      jPanel2.setLayout(jPanel2Layout);
      jPanel2Layout.setHorizontalGroup(
         jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
         .add(jPanel2Layout.createSequentialGroup()
            .addContainerGap()
            .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
               .add(jLabel3)
               .add(jLabel4))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING, false)
               .add(txtPassword)
               .add(txtUserName, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE))
            .addContainerGap(33, Short.MAX_VALUE))
      );
      jPanel2Layout.setVerticalGroup(
         jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
         .add(jPanel2Layout.createSequentialGroup()
            .addContainerGap()
            .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
               .add(jLabel3)
               .add(txtUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
               .add(jLabel4)
               .add(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addContainerGap(24, Short.MAX_VALUE))
      );

      jPanel3.setBorder(BorderFactory.createTitledBorder("Delivery Receipts"));

      chkReceipts.setSelected(options.getDelreceipts());
      chkReceipts.setText("<html> Request a delivery receipt for all<BR> messages that I send. </html>");
      chkReceipts.setActionCommand("Request a delivery receipt for all \nmessages that I send");
      chkReceipts.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      chkReceipts.setMargin(new Insets(0, 0, 0, 0));

      GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
      jPanel3.setLayout(jPanel3Layout);
      jPanel3Layout.setHorizontalGroup(
         jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
         .add(jPanel3Layout.createSequentialGroup()
            .addContainerGap()
            .add(chkReceipts, GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)
            .addContainerGap())
      );
      jPanel3Layout.setVerticalGroup(
         jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
         .add(jPanel3Layout.createSequentialGroup()
            .add(chkReceipts, GroupLayout.DEFAULT_SIZE, 77, Short.MAX_VALUE)
            .addContainerGap())
      );

      btnOK.setText("OK");
      btnOK.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            btnOKActionPerformed(evt);
         }
      });

      btnCancel.setText("Cancel");
      btnCancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            btnCancelActionPerformed(evt);
         }
      });

      jPanel4.setBorder(BorderFactory.createTitledBorder("Display Number"));

      buttonGroup1.add(rdbNumber);
      // This first selection is overridden by the constructor whenever a username and password
      // exist. It only holds in the case where both radio buttons end up disabled.
      rdbNumber.setSelected(options.getMobilenumber()!=null && options.getMobilenumber().equals(""));
      rdbNumber.setText("Mobile Number");
      rdbNumber.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      rdbNumber.setMargin(new Insets(0, 0, 0, 0));
      rdbNumber.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            rdbNumberActionPerformed(evt);
         }
      });

      buttonGroup1.add(rdbName);
      rdbName.setSelected(options.getName()!=null && options.getName().equals(""));
      rdbName.setText("Name");
      rdbName.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      rdbName.setMargin(new Insets(0, 0, 0, 0));
      rdbName.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            rdbNameActionPerformed(evt);
         }
      });

      jLabel8.setText("<html> &nbsp;You can send messages so that  they<BR>  &nbsp;appear to come from your mobile number or<BR>  &nbsp;a name of your choice. </html>");
      jLabel8.setFocusable(false);

      // JLayeredPane has no layout manager by default, so every component in the number and name
      // panes is placed by the explicit setBounds calls that follow.
      txtMobile.setDocument(new FilteredDocument(17));
      txtMobile.setText(options.getMobilenumber());
      txtMobile.setBounds(120, 60, 140, 20);
      numberPane.add(txtMobile, JLayeredPane.DEFAULT_LAYER);

      jLabel9.setText("<html> &nbsp;Please enter your mobile number below.<BR>  &nbsp;You will be sent a code that you should <BR>  &nbsp;enter into the space provided </html>");
      jLabel9.setFocusable(false);
      jLabel9.setBounds(0, 0, 260, 57);
      numberPane.add(jLabel9, JLayeredPane.DEFAULT_LAYER);

      btnRemoveMobile.setText("Remove Mobile Number");
      btnRemoveMobile.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            btnRemoveMobileActionPerformed(evt);
         }
      });
      btnRemoveMobile.setBounds(0, 90, 170, 23);
      numberPane.add(btnRemoveMobile, JLayeredPane.DEFAULT_LAYER);

      jLabel6.setText("Mobile Number:");
      jLabel6.setFocusable(false);
      jLabel6.setBounds(0, 60, 110, 20);
      numberPane.add(jLabel6, JLayeredPane.DEFAULT_LAYER);

      btnSubmit.setText("Submit");
      btnSubmit.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            btnSubmitActionPerformed(evt);
         }
      });
      btnSubmit.setBounds(180, 90, 80, 23);
      numberPane.add(btnSubmit, JLayeredPane.DEFAULT_LAYER);

      btnPinOK.setText("OK");
      btnPinOK.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            btnPinOKActionPerformed(evt);
         }
      });
      btnPinOK.setBounds(190, 160, 70, 23);
      numberPane.add(btnPinOK, JLayeredPane.DEFAULT_LAYER);

      txtPin.setDocument(new FilteredDocument(20));
      txtPin.setBounds(120, 130, 140, 20);
      numberPane.add(txtPin, JLayeredPane.DEFAULT_LAYER);

      jLabel7.setText("Enter code:");
      jLabel7.setFocusable(false);
      jLabel7.setBounds(0, 130, 80, 20);
      numberPane.add(jLabel7, JLayeredPane.DEFAULT_LAYER);

      txtName.setDocument(new FilteredDocument(11));
      txtName.setText(options.getName());
      txtName.setBounds(60, 100, 150, 20);
      namePane.add(txtName, JLayeredPane.DEFAULT_LAYER);

      jLabel5.setText("<html> &nbsp;Please choose a name that you would like<BR>  &nbsp;your messages to appear to come from.<BR><BR> <B> This must not be only digits</B> </html>");
      jLabel5.setFocusable(false);
      jLabel5.setHorizontalTextPosition(SwingConstants.CENTER);
      jLabel5.setBounds(0, 0, 250, 80);
      namePane.add(jLabel5, JLayeredPane.DEFAULT_LAYER);

      jLabel10.setText("Name:");
      jLabel10.setFocusable(false);
      jLabel10.setBounds(10, 100, 50, 20);
      namePane.add(jLabel10, JLayeredPane.DEFAULT_LAYER);

      GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
      jPanel4.setLayout(jPanel4Layout);
      // The number and name panes share one row side by side under the radio buttons. togglePane
      // keeps only one of them visible.
      jPanel4Layout.setHorizontalGroup(
         jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
         .add(jPanel4Layout.createSequentialGroup()
            .add(10, 10, 10)
            .add(rdbNumber)
            .add(42, 42, 42)
            .add(rdbName))
         .add(jPanel4Layout.createSequentialGroup()
            .addContainerGap()
            .add(jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
               .add(jPanel4Layout.createSequentialGroup()
                  .add(numberPane)
                  .addPreferredGap(LayoutStyle.RELATED)
                  .add(namePane, GroupLayout.PREFERRED_SIZE, 258, GroupLayout.PREFERRED_SIZE))
               .add(jLabel8, GroupLayout.PREFERRED_SIZE, 265, GroupLayout.PREFERRED_SIZE))
            .addContainerGap())
      );
      jPanel4Layout.setVerticalGroup(
         jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
         .add(jPanel4Layout.createSequentialGroup()
            .add(jLabel8, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jPanel4Layout.createParallelGroup(GroupLayout.BASELINE)
               .add(rdbNumber)
               .add(rdbName))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jPanel4Layout.createParallelGroup(GroupLayout.LEADING)
               .add(numberPane, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
               .add(namePane, GroupLayout.PREFERRED_SIZE, 163, GroupLayout.PREFERRED_SIZE))
            .addContainerGap())
      );

      GroupLayout layout = new GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.LEADING)
         .add(layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.TRAILING)
               .add(GroupLayout.LEADING, layout.createSequentialGroup()
                  .addContainerGap()
                  .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                     .add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                  .addPreferredGap(LayoutStyle.RELATED)
                  .add(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
               .add(layout.createSequentialGroup()
                  .add(btnCancel)
                  .add(24, 24, 24)
                  .add(btnOK, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)))
            .addContainerGap())
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.LEADING)
         .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
               .add(layout.createSequentialGroup()
                  .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(LayoutStyle.RELATED)
                  .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(LayoutStyle.RELATED)
                  .add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
               .add(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
               .add(btnOK)
               .add(btnCancel))
            .addContainerGap())
      );
   }

   /**
    * Clears the number from the field and from the shared options, marks it unconfirmed and
    * unlocks Submit, the code field and the code OK button. A new number must then go through
    * Submit and the code check again.
    */
   private void btnRemoveMobileActionPerformed(ActionEvent evt) {
      txtMobile.setText("");
      options.setMobilenumber(null);
      codeconfirmed = false;
      toggleControls(false);
   }

   /**
    * Passing true locks the number as confirmed, leaving only Remove enabled. Passing false does
    * the reverse, so Remove is disabled while the number field, code field, Submit and code OK are
    * usable.
    */
   private void toggleControls(boolean b) {
      btnRemoveMobile.setEnabled(b);
      btnPinOK.setEnabled(!b);
      btnSubmit.setEnabled(!b);
      txtMobile.setEditable(!b);
      txtPin.setEnabled(!b);
   }

   /**
    * The steps only take effect if nothing throws. A failed validation or server check leaves
    * codeconfirmed and the controls as they were and shows the error text.
    */
   private void btnPinOKActionPerformed(ActionEvent evt) {
try{
      String number = txtMobile.getText();
      String code = txtPin.getText();
      Validator.checkContactNumber(number);
      // The server check uses the credentials already held in the shared options, not the text now
      // in the username and password fields. The number is whatever the field holds, normally the
      // form Submit wrote back.
      ServerScripts.checkCode(options.getUsername(), options.getPassword(), number, code);
      // The code is kept in the shared options because the main OK handler copies it from there
      // when the number is saved.
      options.setCode(code);
      toggleControls(true);
      codeconfirmed = true;
      txtPin.setText("");
      msgBox.showMessageDialog(this, "Congratulations! Messages that you send will now appear to come from your mobile number.", "", msgBox.INFORMATION_MESSAGE);
   } catch (CBFException ex) {
      msgBox.showMessageDialog(this, ex.getError(), "Error", msgBox.ERROR_MESSAGE);
   }
   }

   /**
    * Checks the typed number, rewrites it in international form and asks the server to text a code
    * to it. Nothing is stored in the options here.
    */
   private void btnSubmitActionPerformed(ActionEvent evt) {
      try {
         String number = txtMobile.getText();
         // Validation runs on the raw input before the prefix is rewritten.
         Validator.checkContactNumber(number);
         // With a stored country code of 44, the input 0044712345 loses its 00 and becomes
         // 44712345. The input 0712345 has its single 0 replaced, also giving 44712345, while
         // 44712345 is left as it is. The country code comes from the shared options, not from the
         // field on screen.
         if (number.startsWith("00"))
            number = number.substring(2);
         else if (number.startsWith("0"))
            number = options.getCountrycode() + number.substring(1);
         // Writes the rewritten form back so that the code check and the final OK use the same
         // number the code was sent to.
         txtMobile.setText(number);
         ServerScripts.sendCode(options.getUsername(), options.getPassword(), number);
         msgBox.showMessageDialog(this, "A code has been sent to the mobile number you entered, and should be received shortly.", "Code Sent", msgBox.INFORMATION_MESSAGE);
      } catch (CBFException ex) {
         msgBox.showMessageDialog(this, ex.getError(), "Error", msgBox.ERROR_MESSAGE);
      }
   }

   /**
    * Exits only while no login has been saved. Otherwise the default close just hides the dialog.
    */
   private void formWindowClosing(WindowEvent evt) {
      if (nologin) System.exit(0);
   }

   /**
    * Builds a fresh Options object from the fields so that the shared one is changed only after
    * every check and the save have passed.
    */
   private void btnOKActionPerformed(ActionEvent evt) {
      try {
         Options op = new Options();
         OptionsHandler handler = new OptionsHandler();
         // An empty or non-numeric country code throws NumberFormatException here, before any
         // server call, and the dialog stays open.
         int code = Integer.parseInt(txtCountryCode.getText());
         op.setCountrycode(code);
         op.setUsername(txtUserName.getText());
         op.setPassword(new String(txtPassword.getPassword()));
         // The login is checked against the server with the typed credentials, and op is passed
         // along too. An UNAUTHORISED failure is reported below as a bad username or password.
         ServerScripts.userLogin(op.getUsername(), op.getPassword(), op);
         op.setDelreceipts(chkReceipts.isSelected());
         // The number is saved only when its radio button is selected and a code has been
         // confirmed. In every other case the name field is validated and saved, even if the name
         // pane is hidden, and any mobile number is dropped.
         if (rdbName.isSelected() || !codeconfirmed) {
            String nm = txtName.getText();
            Validator.checkName(nm);
            op.setName(nm);
            op.setMobilenumber(null);
         } else {
            String nm = txtMobile.getText();
            Validator.checkContactNumber(nm);
            op.setMobilenumber(nm);
            // The code comes from the shared options, where the code OK button stored it, because
            // op was built from scratch.
            op.setCode(options.getCode());
            op.setName(null);
            txtName.setText(null);
         }
         handler.setOptions(op);
         // Once the name is saved, this clears the mobile field, removes the number from the shared
         // options, resets the confirmed flag and unlocks the number controls. The null event is
         // never read.
         if (op.getMobilenumber() == null) btnRemoveMobileActionPerformed(null);
         // copy the saved values into the shared options object
         options.setCountrycode(op.getCountrycode());
         options.setUsername(op.getUsername());
         options.setPassword(op.getPassword());
         options.setDelreceipts(op.getDelreceipts());
         options.setName(op.getName());
         // The code is not copied here because the shared options already hold it from the code OK
         // button.
         options.setMobilenumber(op.getMobilenumber());
         // After a successful save, Cancel and closing the window only hide the dialog instead of
         // exiting.
         if (nologin) nologin = false;
         this.setVisible(false);
      } catch (NumberFormatException ex) {
         msgBox.showMessageDialog(this, "Invalid country code.", "Error.", msgBox.ERROR_MESSAGE);
      } catch (CBFException ex) {
         String errmsg = ex.getError();
         // The server's own text for an authorisation failure is replaced with a plain message
         // about the login details.
         if (ex.getErrorCode() == CBFException.ECODE.UNAUTHORISED) errmsg = "Invalid username or password.";
         msgBox.showMessageDialog(this, errmsg, "Error", msgBox.ERROR_MESSAGE);
      } catch (Exception ex) {
         msgBox.showMessageDialog(this, ex.getMessage(), "Error", msgBox.ERROR_MESSAGE);
      }
   }

   /**
    * Discards the edits in the fields without saving. Before any login has been saved, the program
    * exits instead.
    */
   private void btnCancelActionPerformed(ActionEvent evt) {
      if (nologin) System.exit(0);
      this.setVisible(false);
   }

   /**
    * Both radio handlers only swap the visible pane. The choice is read again when OK is pressed.
    */
   private void rdbNameActionPerformed(ActionEvent evt) {
      togglePane();
   }

   private void rdbNumberActionPerformed(ActionEvent evt) {
      togglePane();
   }

    // Variables declaration
   private JButton btnCancel;
   private JButton btnOK;
   private JButton btnPinOK;
   private JButton btnRemoveMobile;
   private JButton btnSubmit;
   private ButtonGroup buttonGroup1;
   private JCheckBox chkReceipts;
   private JLabel jLabel1;
   private JLabel jLabel10;
   private JLabel jLabel11;
   private JLabel jLabel2;
   private JLabel jLabel3;
   private JLabel jLabel4;
   private JLabel jLabel5;
   private JLabel jLabel6;
   private JLabel jLabel7;
   private JLabel jLabel8;
   private JLabel jLabel9;
   private JPanel jPanel1;
   private JPanel jPanel2;
   private JPanel jPanel3;
   private JPanel jPanel4;
   /**
    * Kept as an instance, but showMessageDialog is static, so every message is shown through the
    * static call with this dialog as parent.
    */
   private JOptionPane msgBox;
   private JLayeredPane namePane;
   private JLayeredPane numberPane;
   private JRadioButton rdbName;
   private JRadioButton rdbNumber;
   private JTextField txtCountryCode;
   private JTextField txtMobile;
   private JTextField txtName;
   private JPasswordField txtPassword;
   private JTextField txtPin;
   private JTextField txtUserName;
   // End of variables declaration

}
