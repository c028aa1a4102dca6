/*
 * Modal dialog that shows the contacts held by a Contacts object, which also serves as the table's
 * model. From it the user adds, edits and deletes contacts, or picks up to ten of them as message
 * recipients. Add and Edit both open the same small modal prompt, InputPrompt. The prompt's title
 * tells the OK handler whether to add or update, and oldname carries the edited contact's original
 * name from Edit to OK. Send To joins the selected names with commas into MainFrame.replyto and
 * hides the dialog. Cells are read by model column, 0 for the name and 1 for the number, converted
 * to their current view position.
 */
package prinolio.view;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import prinolio.CBFException;
import prinolio.CBFUtils;
import prinolio.controller.Contacts;
import prinolio.model.Contact;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ContactDialog extends javax.swing.JDialog {
    /**
     * Every add, update and delete goes through this object, and initComponents installs it as the
     * table's model.
     */
    private Contacts contacts;
    /**
     * The contact's name as it was when Edit opened the prompt. updateContact uses it as the key,
     * so renaming a contact in the prompt still finds the right entry.
     */
    private String oldname;

    public ContactDialog(Contacts pContacts) {
        contacts=pContacts;
        // contacts must be assigned before this call, because initComponents passes it to
        // tblContact.setModel.
        initComponents();
        // With sorting on, selected row indexes are view indexes. JTable.getValueAt also takes
        // view indexes, so the reads below convert only the columns, which the user can drag.
        tblContact.setAutoCreateRowSorter(true);
    }

    /**
     * Builds both dialogs: the reusable InputPrompt, with name and number fields, and this dialog,
     * with the table, the Add/Edit/Delete row and a toolbar holding Send To and OK.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        InputPrompt = new JDialog();
        jPanel2 = new JPanel();
        txtName = new JTextField();
        txtNumber = new JTextField();
        btnCancel = new JButton();
        btnOK = new JButton();
        msgBox = new JOptionPane();
        jPanel1 = new JPanel();
        btnDelete = new JButton();
        btnEdit = new JButton();
        btnAdd = new JButton();
        jScrollPane2 = new JScrollPane();
        tblContact = new JTable();
        jToolBar1 = new JToolBar();
        jButton1 = new JButton();
        jSeparator1 = new JSeparator();
        tbbtnOK = new JButton();

        // The empty title is replaced by btnAddActionPerformed or btnEditActionPerformed before
        // each showing; btnOKActionPerformed compares against those exact titles.
        InputPrompt.setTitle("");
        InputPrompt.setBounds(new Rectangle(0, 0, 281, 212));
        InputPrompt.setLocationByPlatform(true);
        // Because the prompt is modal, setVisible(true) in Add and Edit blocks until OK or Cancel
        // hides it again.
        InputPrompt.setModal(true);
        InputPrompt.setResizable(false);
        InputPrompt.setLocationRelativeTo(this);
        txtName.setBorder(BorderFactory.createTitledBorder("Name"));

        txtNumber.setBorder(BorderFactory.createTitledBorder("Telephone Number"));

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOK.setText("OK");
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        // The prompt stacks the name field, then the number field, then Cancel and OK aligned to
        // the right; both fields start at 241 pixels and stretch with the panel.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(txtName, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
                    .add(txtNumber, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                        .add(btnCancel)
                        .add(14, 14, 14)
                        .add(btnOK, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(txtName, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
                .add(14, 14, 14)
                .add(txtNumber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, 26, Short.MAX_VALUE)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnOK)
                    .add(btnCancel))
                .addContainerGap())
        );

        GroupLayout InputPromptLayout = new GroupLayout(InputPrompt.getContentPane());
        InputPrompt.getContentPane().setLayout(InputPromptLayout);
        InputPromptLayout.setHorizontalGroup(
            InputPromptLayout.createParallelGroup(GroupLayout.LEADING)
            .add(InputPromptLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        InputPromptLayout.setVerticalGroup(
            InputPromptLayout.createParallelGroup(GroupLayout.LEADING)
            .add(InputPromptLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        setTitle("Manage Contacts");
        // The zero size set here is raised by the 353 x 448 minimum size on the next lines, since
        // a window smaller than its minimum size is enlarged to it.
        setBounds(new Rectangle(0, 0, 0, 0));
        setFocusCycleRoot(false);
        setMinimumSize(new Dimension(353, 448));
        // Modal, so the code that shows this dialog gets control back only after Send To or OK
        // hides it.
        setModal(true);
        setResizable(false);
        jPanel1.setBorder(BorderFactory.createTitledBorder("Contacts:"));
        jPanel1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jPanel1MouseClicked(evt);
            }
        });

        btnDelete.setText("Delete");
        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });

        btnEdit.setText("Edit");
        btnEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });

        btnAdd.setText("Add");
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });

        // The table reads its rows and columns directly from the Contacts object, with no copy in
        // between.
        tblContact.setModel(contacts);

        tblContact.setShowHorizontalLines(false);
        tblContact.setShowVerticalLines(false);
        jScrollPane2.setViewportView(tblContact);




        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        jToolBar1.setBorderPainted(false);
        // The icon is loaded from the classpath at this path, so the image must be packaged with
        // the classes for the dialog to build.
        jButton1.setIcon(new ImageIcon(getClass().getResource("/prinolio/resources/sendFlash_icon.png"))); // NOI18N
        jButton1.setText("Send To");
        jButton1.setFocusable(false);
        jButton1.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton1);

        jSeparator1.setOrientation(SwingConstants.VERTICAL);
        jSeparator1.setMinimumSize(new Dimension(10, 10));
        jToolBar1.add(jSeparator1);

        tbbtnOK.setIcon(new ImageIcon(getClass().getResource("/prinolio/resources/world.png"))); // NOI18N
        tbbtnOK.setText("OK");
        tbbtnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tbbtnOKActionPerformed(evt);
            }
        });
        jToolBar1.add(tbbtnOK);

        // Main panel layout: the scrollable table is on top at 308 pixels high, then the Add, Edit
        // and Delete buttons side by side, then the 25-pixel toolbar.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, jScrollPane2, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                        .add(jToolBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(jPanel1Layout.createSequentialGroup()
                            .add(btnAdd, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.RELATED)
                            .add(btnEdit, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.RELATED)
                            .add(btnDelete, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, 308, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnAdd)
                    .add(btnEdit)
                    .add(btnDelete))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jToolBar1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .add(59, 59, 59))
        );

        // The content pane holds only jPanel1, at its preferred width and 398 pixels high.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, 398, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }//GEN-END:initComponents

    /**
     * Handles Send To. It turns the selected rows into a comma-separated list of names for the
     * main window and then closes this dialog.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        // The indexes are view rows in ascending order, which getValueAt takes directly.
        int names[] = tblContact.getSelectedRows();
        // An empty selection and a selection of more than ten rows each only show a notice, and
        // the dialog stays open.
        if (names.length < 1) {
            msgBox.showMessageDialog(this, "Please select a contact first. Maximum 10.", "", msgBox.INFORMATION_MESSAGE);
        } else if (names.length > 10) {
            msgBox.showMessageDialog(this, "Only 10 contacts can be selected for sending message.", "", msgBox.INFORMATION_MESSAGE);
        } else {
            // The first name is added without a comma and each later one with a leading comma, so
            // selecting "Ann" and "Bob" gives "Ann,Bob".
            StringBuffer sb = new StringBuffer();
            sb.append(tblContact.getValueAt(names[0], tblContact.convertColumnIndexToView(0)));
            for (int i = 1; i < names.length; i++) {
                sb.append("," + tblContact.getValueAt(names[i], tblContact.convertColumnIndexToView(0)));
            }
            // The result is handed over through a static field on MainFrame, and then hiding the
            // dialog returns control to the code that showed it.
            MainFrame.replyto = sb.toString();
            this.setVisible(false);
        }
    }

    private void btnEditActionPerformed(ActionEvent evt) {
        InputPrompt.setTitle("Edit Contact");
        // getSelectedRow gives the lowest selected view row, or -1 when nothing is selected; with
        // several rows selected, only the first is edited.
        int i = tblContact.getSelectedRow();
        if (i >= 0) {
            txtName.setText((String) tblContact.getValueAt(i, tblContact.convertColumnIndexToView(0)));
            // Captured before the prompt opens, so it holds the name as stored rather than
            // whatever the user types.
            oldname=txtName.getText();
            txtNumber.setText((String) tblContact.getValueAt(i, tblContact.convertColumnIndexToView(1)));
            InputPrompt.setVisible(true);
        } else {
            msgBox.showMessageDialog(this, "Please select a contact first.", "", msgBox.INFORMATION_MESSAGE);
        }
    }

    /**
     * Hides the prompt without saving. The text left in the fields is cleared by the next Add or
     * overwritten by the next Edit.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        InputPrompt.setVisible(false);
    }

    private void btnOKActionPerformed(ActionEvent evt) {
        try {
            // The Contact constructor validates the name and then the number and throws
            // CBFException on a bad value, so nothing reaches contacts unless both pass. The
            // stored number is the normalised one, which may differ from what was typed.
            Contact contact = new Contact(txtName.getText(), txtNumber.getText());
            // The branch is chosen by the prompt title, so these strings must match the ones set
            // in btnAddActionPerformed and btnEditActionPerformed exactly.
            if (InputPrompt.getTitle().equals("Add Contact")) {
                contacts.addContact(contact);
            } else if (InputPrompt.getTitle().equals("Edit Contact")) {
                contacts.updateContact(oldname, contact);
            }

            // The prompt is hidden only on success. If validation or storage fails, it stays open
            // with the user's input so it can be corrected.
            this.InputPrompt.setVisible(false);
        } catch (CBFException ex) {
            // The error is shown over the prompt and also written to the log.
            msgBox.showMessageDialog(InputPrompt, ex.getMessage(), "Error", msgBox.ERROR_MESSAGE);
            CBFUtils.log.severe(ex.getMessage());
        }
    }

    private void btnDeleteActionPerformed(ActionEvent evt) {
        // As in Edit, only the lowest selected view row is used.
        int i = tblContact.getSelectedRow();
        if (i >= 0) {
            try {
                int answer = msgBox.showConfirmDialog(this, "Are you sure you want to delete selcted contact?", "Confirm Delete", msgBox.YES_NO_OPTION, msgBox.WARNING_MESSAGE);
                // Only an explicit Yes deletes; No or closing the confirmation leaves the contact
                // in place.
                if (answer == msgBox.YES_OPTION) {
                    // Contacts are removed by the name read from the name column, so the name
                    // serves as the key.
                    contacts.deleteContact((String) tblContact.getValueAt(i, tblContact.convertColumnIndexToView(0)));
                }
            } catch (CBFException ex) {
                // Failures are reported and logged the same way as failures in OK.
                msgBox.showMessageDialog(InputPrompt, ex.getMessage(), "Error", msgBox.ERROR_MESSAGE);
                CBFUtils.log.severe(ex.getMessage());
            }
        } else {
            msgBox.showMessageDialog(this, "Please select a contact first.", "", msgBox.INFORMATION_MESSAGE);
        }
    }

    private void jPanel1MouseClicked(MouseEvent evt) {
    }

    /**
     * Closes the dialog without changing MainFrame.replyto.
     */
    private void tbbtnOKActionPerformed(ActionEvent evt) {
        this.setVisible(false);
    }

    private void btnAddActionPerformed(ActionEvent evt) {
        // The title is set before the prompt opens, so OK takes the add path. The fields are
        // cleared so that values from an earlier Edit don't carry over.
        InputPrompt.setTitle("Add Contact");
        txtName.setText("");
        txtNumber.setText("");
        InputPrompt.setVisible(true);
    }

    //<editor-fold defaultstate="collapsed" desc="Window Components">
    private JDialog InputPrompt;
    private JButton btnAdd;
    private JButton btnCancel;
    private JButton btnDelete;
    private JButton btnEdit;
    private JButton btnOK;
    private JButton jButton1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JToolBar jToolBar1;
    /**
     * showMessageDialog and showConfirmDialog are static methods of JOptionPane, so calling them
     * through this instance uses none of its state.
     */
    private JOptionPane msgBox;
    private JButton tbbtnOK;
    private JTable tblContact;
    private JTextField txtName;
    private JTextField txtNumber;
    //</editor-fold>

}
