/*
 * Runs the main window of a desktop SMS sender. It loads contacts, inbox, history and account
 * options, logs in through a shared ServerScripts object, and lets the user enter recipients and a
 * message, check the balance, and open the inbox, history, contacts and options dialogs. A
 * background thread polls for incoming messages and sleeps on the ServerScripts monitor between
 * checks; a successful send calls notify on that monitor so the next poll can start before its
 * interval ends. Sending has two steps: the button handler validates the recipients on the event
 * thread, then a SwingWorker parses the same text again, submits the message and reports the
 * result for each recipient in a modal progress dialog. Closing the window, the Exit menu item and
 * the tray Exit item all delete the lock file through CBFUtils.
 */
package prinolio.view;

import TALTATIX.SMS;
import TALTATIX.SendSMS;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import prinolio.CBFException;
import prinolio.CBFUtils;
import prinolio.Validator;
import prinolio.controller.Contacts;
import prinolio.controller.History;
import prinolio.controller.Inbox;
import prinolio.controller.OptionsHandler;
import prinolio.controller.ServerScripts;
import prinolio.model.Contact;
import prinolio.model.Message;
import prinolio.model.Options;
import prinolio.model.SentMessage;

public class MainFrame extends javax.swing.JFrame {

    /**
     * Loop condition of the polling thread. The window-closing handlers set it to false, and the
     * thread leaves its loop once its current check and wait are over. It is public and static, so
     * code outside this class can also stop the poll.
     */
    public static boolean RUNNING = true;
    public static int SLEEPTIME = 10 * 1000; // 10 seconds
    /**
     * Recipient text waiting to be copied into the To field. btnInboxActionPerformed and
     * mnuOptContactsActionPerformed read it after their dialog's setVisible returns, put it in
     * txtTo, and reset it to "" so it is applied only once.
     */
    public static String replyto = "";
    /**
     * The one ServerScripts instance, shared by the event thread and the polling thread. Besides
     * making the server calls, its monitor is what the poll thread waits on and what
     * SendMessageTask notifies. SendMessageTask also writes its lastSent and lastAssigned fields
     * after each successful send.
     */
    public static ServerScripts ss;
    /**
     * Pane used as the caller and parent component for showErrorMessage and the update prompt.
     * showErrorMessage reads this field, so it must be assigned before the first error can be
     * shown.
     */
    public JOptionPane notify;
    private Desktop desktop;
    private Contacts contacts;
    private Options options;
    private History history;
    private HistoryDialog historydialog;
    private SendMessageTask sendmsg;
    private static Inbox inbox;
    private InboxDialog inboxdialog;
    private ContactDialog contactdialog;
    private Thread checkincoming;
    /**
     * Contact names, read before initComponents runs, because initComponents builds the
     * auto-complete document for the recipient field from this array.
     */
    private String[] dict;
    /**
     * Auto-complete document behind txtTo. mnuOptContactsActionPerformed replaces it with a new
     * one, built from fresh contact names, each time the contacts dialog is used.
     */
    private AutoCompleteDocument doc;

    /** Creates new form MainFrame */
    public MainFrame() {
        // The order of these steps matters. Contacts and dict must exist before initComponents,
        // which builds the auto-complete document from dict. ss must exist before the login,
        // balance and poll steps. inbox and history must exist before the poll thread starts,
        // because each check receives them. If one of the three caught exception types is thrown,
        // every later step is skipped, including the poll thread and showMainFrame, and only an
        // error dialog appears.
        try {
            this.contacts = new Contacts(CBFUtils.CONTACT_FILE);
            this.dict = this.contacts.getContactNameList();

            initComponents();

            ss = new ServerScripts();

            loadSystemTrayIcon();
            // A new layered pane is visible, so this single toggle hides the details area and sets
            // the button text to "Show Details >>" before the send dialog is first opened.
            btnToggleActionPerformed(null);

            this.notify = new JOptionPane();

            // inbox is a static field. The poll thread's anonymous class reads it directly on each
            // pass, so this assignment must happen before that thread starts.
            this.inbox = new Inbox(CBFUtils.INBOX_FILE);
            this.inboxdialog = new InboxDialog(this.inbox);
            inboxdialog.setLocationRelativeTo(this);

            // Initialise the desktop if supported
            if (Desktop.isDesktopSupported()) {
                // When the desktop is unsupported, this stays null. The two browse handlers test
                // for null and report an error instead of calling browse.
                this.desktop = Desktop.getDesktop();
            }

            try {
                // A null result is turned into an UNAUTHORISED CBFException below, so that missing
                // options take the same recovery path as an UNAUTHORISED error coming from
                // userLogin.
                this.options = new OptionsHandler().getOptions();
                //getting the options information..
                /* Basic fields first */
                if (this.options == null) {
                    throw new CBFException("NULL Options Encountered.", CBFException.ECODE.UNAUTHORISED);
                }

                // A successful login reports that a software update is available
                if (ss.userLogin(options.getUsername(), options.getPassword(), options)) {
                    // A yes answer only opens the configured home page through
                    // mnuOptCBFActionPerformed. Nothing is downloaded or installed here.
                    int ans = notify.showConfirmDialog(notify, "Software update found. Do you want to upgrade now?", "CBF Update", notify.YES_NO_OPTION);
                    if (ans == notify.YES_OPTION) {
                        mnuOptCBFActionPerformed(null);
                    }
                }
            } catch (CBFException cbx) {
                // Only UNAUTHORISED is handled here. Any other CBFException is rethrown to the
                // outer catch, which shows its error and leaves the constructor before the poll
                // thread is created.
                if (cbx.getErrorCode() != CBFException.ECODE.UNAUTHORISED) {
                    throw cbx;
                }
                //update login credentials
                mnuOptOptionsActionPerformed(null);
                // Options are read from OptionsHandler again after the options dialog call, so the
                // balance, polling and sending steps that follow use the settings as they stand
                // after that dialog.
                this.options = new OptionsHandler().getOptions();
                CBFUtils.log.log(Level.SEVERE, cbx.getMessage(), cbx);
            }

            this.contactdialog = new ContactDialog(this.contacts);
            contactdialog.setLocationRelativeTo(this);

            // Fills lblBalance once at startup. If this fails, the handler shows its own error
            // dialog and startup continues.
            btnRefreshBalanceActionPerformed(null);
            
            this.history = new History(CBFUtils.HISTORY_FILE);
            this.historydialog = new HistoryDialog(this.history);
            historydialog.setLocationRelativeTo(this);

            // Polling thread. Each pass calls checkIncomingMessage with the current values of the
            // options, inbox and history fields, then waits on the ss monitor for up to
            // CHECKINTERVAL milliseconds. A notify from SendMessageTask ends the wait early.
            // RUNNING is tested only at the top of the loop, so a close during a check still lets
            // that pass finish its wait before the thread ends.
            checkincoming = new Thread(new Runnable() {

                private NotifyWindow notifywindow;

                public void run() {
                    notifywindow = new NotifyWindow();
                    Message msg = null;
                    while (MainFrame.RUNNING) {
                        try {
                            // An error from a check does not end the loop. It is logged and shown,
                            // and the thread still waits before trying again.
                            ss.checkIncomingMessage(options.getUsername(), options.getPassword(), inbox, history);
                        } catch (Exception e) {
                            CBFUtils.log.log(Level.SEVERE, e.getMessage(), e);
                            // The dialog has to be created on the event thread. onEdt waits for
                            // it, so the poll thread stays paused until the user dismisses the
                            // error, and no further checks run meanwhile.
                            onEdt(() -> showErrorMessage(e.getMessage()));
                        } finally {
                            // An interrupt during the wait is caught and ignored below. The loop
                            // then tests RUNNING and, if it is still true, checks again straight
                            // away.
                            try {
                                // wait may only be called while holding the monitor of ss,
                                // otherwise it throws IllegalMonitorStateException.
                                // SendMessageTask takes the same lock before it calls notify.
                                synchronized (ss) {
                                    CBFUtils.log.info("Waiting on SS for " + ServerScripts.CHECKINTERVAL + "ms");
                                    ss.wait(ServerScripts.CHECKINTERVAL);
                                    CBFUtils.log.info("Wait over.");
                                }
                                // Called after each wait and outside the lock. CHECKINTERVAL is
                                // read again on the next pass, so any change made to it takes
                                // effect from the next wait.
                                ss.updateCheckTimeInterval();
                            } catch (InterruptedException ix) {
                            }
                        }
                    }
                }
            });
            // Started from the constructor before showMainFrame. main runs the constructor on the
            // event thread, so the thread begins while the frame is being shown.
            checkincoming.start();
            showMainFrame();
        } catch (TransformerConfigurationException ex) {
           CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
            this.msgBox.showMessageDialog(this, ex.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        } catch (CBFException ex) {
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
            // getError supplies the text shown to the user, while the full exception with its
            // stack goes to the log.
            this.msgBox.showMessageDialog(this, ex.getError(), "ERROR", JOptionPane.ERROR_MESSAGE);
        } catch (ParserConfigurationException ex) {
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
            this.msgBox.showMessageDialog(this, ex.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds every widget, dialog and menu and connects each event to a handler method of this
        // class. It runs inside the constructor after contacts and dict are loaded, because it
        // creates the auto-complete document from dict. It also runs before any handler can fire,
        // since the handlers read the fields assigned here. It loads no data itself.
        AboutDialog = new javax.swing.JDialog();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jButton12 = new javax.swing.JButton();
        grpNameORNumber = new javax.swing.ButtonGroup();
        msgBox = new javax.swing.JOptionPane();
        SendSMSBox = new javax.swing.JDialog();
        layerBasic = new javax.swing.JLayeredPane();
        jPanel5 = new javax.swing.JPanel();
        proStatus = new javax.swing.JProgressBar();
        lblStatus = new javax.swing.JLabel();
        btnClose = new javax.swing.JButton();
        btnToggle = new javax.swing.JButton();
        lblResult = new javax.swing.JLabel();
        layerDetails = new javax.swing.JLayeredPane();
        jScrollPane4 = new javax.swing.JScrollPane();
        txtStatus = new javax.swing.JTextArea();
        jPanel2 = new javax.swing.JPanel();
        lblBalance = new javax.swing.JLabel();
        btnRefreshBalance = new javax.swing.JButton();
        chkFlashMsg = new javax.swing.JCheckBox();
        jLabel6 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtMessage = new javax.swing.JTextArea();
        lblMessageCount = new javax.swing.JLabel();
        lblCharCount = new javax.swing.JLabel();
        txtTo = new javax.swing.JTextField();
        // The document receives the recipient field, the current name list and a comparator that
        // ignores case. It is installed on txtTo further down with setDocument.
        doc = new AutoCompleteDocument(this.txtTo,this.dict,new IgnoreCaseToStringComparator());
        btnContacts = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        btnChkIncoming = new javax.swing.JButton();
        btnClear = new javax.swing.JButton();
        btnSendMsg = new javax.swing.JButton();
        btnInbox = new javax.swing.JButton();
        jMenuBar1 = new javax.swing.JMenuBar();
        mnuFile = new javax.swing.JMenu();
        mnuMinimize = new javax.swing.JMenuItem();
        mnuOptExit = new javax.swing.JMenuItem();
        mnuTools = new javax.swing.JMenu();
        mnuOptViewHistory = new javax.swing.JMenuItem();
        mnuOptContacts = new javax.swing.JMenuItem();
        mnuOptInbox = new javax.swing.JMenuItem();
        mnuOptOptions = new javax.swing.JMenuItem();
        mnuHelp = new javax.swing.JMenu();
        mnuOptSupport = new javax.swing.JMenuItem();
        mnuOptCBF = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        mnuOptAbout = new javax.swing.JMenuItem();

        // With DISPOSE_ON_CLOSE, closing the dialog and the OK button both dispose it.
        // mnuOptAboutActionPerformed can still show it again with setVisible, because a disposed
        // window can be made displayable again.
        AboutDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        AboutDialog.setTitle("About");
        AboutDialog.setBounds(new java.awt.Rectangle(0, 0, 270, 290));
        AboutDialog.setFocusCycleRoot(false);
        // Because the dialog is modal, mnuOptAboutActionPerformed does not return until the dialog
        // is closed.
        AboutDialog.setModal(true);
        AboutDialog.setName("aboutdialog");
        AboutDialog.setResizable(false);
        AboutDialog.setLocationRelativeTo(this);

        jLabel7.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/cbf_about.png")));
        jLabel7.setFocusable(false);

        jLabel8.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/envelope_about.png")));
        jLabel8.setFocusable(false);

        jLabel9.setFont(new java.awt.Font("Arial", 1, 16));
        jLabel9.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel9.setText("CardBoardFish Desktop sender");
        jLabel9.setFocusable(false);
        jLabel9.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);

        jLabel10.setFont(new java.awt.Font("Arial", 1, 11));
        jLabel10.setText("<html><head></head><body><a href=\"http://www.cardboardfish.com\">http://www.cardboardfish.com</a></body></html>");
        jLabel10.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel10.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        // A click on the link label opens the configured home page through
        // mnuOptCBFActionPerformed. The href in the label's HTML is only displayed; a JLabel does
        // not follow links. The enter and exit handlers are empty.
        jLabel10.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel10MouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                jLabel10MouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                jLabel10MouseExited(evt);
            }
        });

        jLabel11.setText("<html>\n v1.0<P>\n © 2007 CardBoardFish, all rights reserved\n</html>");
        jLabel11.setFocusable(false);

        jButton12.setMnemonic('O');
        jButton12.setText("OK");
        jButton12.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton12ActionPerformed(evt);
            }
        });

        // These layouts use the org.jdesktop.layout GroupLayout. The groups only place and size
        // components and carry no behavior, so editing them changes appearance only.
        org.jdesktop.layout.GroupLayout AboutDialogLayout = new org.jdesktop.layout.GroupLayout(AboutDialog.getContentPane());
        AboutDialog.getContentPane().setLayout(AboutDialogLayout);
        AboutDialogLayout.setHorizontalGroup(
            AboutDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(AboutDialogLayout.createSequentialGroup()
                .addContainerGap()
                .add(AboutDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(AboutDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                        .add(AboutDialogLayout.createSequentialGroup()
                            .add(jLabel7)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jLabel8))
                        .add(org.jdesktop.layout.GroupLayout.LEADING, AboutDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(jButton12, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 81, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jLabel9)))
                    .add(jLabel10)
                    .add(jLabel11, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 221, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(46, Short.MAX_VALUE))
        );
        AboutDialogLayout.setVerticalGroup(
            AboutDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(AboutDialogLayout.createSequentialGroup()
                .add(AboutDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(AboutDialogLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(jLabel7))
                    .add(AboutDialogLayout.createSequentialGroup()
                        .add(22, 22, 22)
                        .add(jLabel8)))
                .add(16, 16, 16)
                .add(jLabel9)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel11, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 55, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel10)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 40, Short.MAX_VALUE)
                .add(jButton12, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 32, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        SendSMSBox.setTitle("Send SMS");
        SendSMSBox.setBounds(new java.awt.Rectangle(0, 0, 310, 340));
        SendSMSBox.setFocusCycleRoot(false);
        // Because the dialog is modal, setVisible(true) on it does not return until it closes.
        // btnSendMsgActionPerformed therefore starts the worker first and shows the dialog last.
        SendSMSBox.setModal(true);
        SendSMSBox.setResizable(false);
        SendSMSBox.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                SendSMSBoxComponentShown(evt);
            }
        });
        SendSMSBox.setLocationRelativeTo(this);

        proStatus.setFocusable(false);
        // Indeterminate while a send is running. SendMessageTask ends the bar at value 100 in its
        // finally step, and sets it back to indeterminate at the start of every send.
        proStatus.setIndeterminate(true);
        proStatus.setString("");
        // The string is painted so that the worker's progress text, such as "Connecting...",
        // appears inside the bar.
        proStatus.setStringPainted(true);

        lblStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblStatus.setText("Send SMS");
        lblStatus.setFocusable(false);

        btnClose.setText("Close");
        // Close only hides the dialog. It is disabled while a send runs and re-enabled in the
        // worker's finally step, so the dialog cannot be dismissed halfway through a send.
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });

        // btnToggleActionPerformed switches this text between "Show Details >>" and "<< Hide
        // Details" to match whether layerDetails is visible.
        btnToggle.setText("Show Details >>");
        btnToggle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnToggleActionPerformed(evt);
            }
        });

        lblResult.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblResult.setFocusable(false);
        lblResult.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        org.jdesktop.layout.GroupLayout jPanel5Layout = new org.jdesktop.layout.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel5Layout.createSequentialGroup()
                        .add(21, 21, 21)
                        .add(proStatus, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 190, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 15, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel5Layout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 60, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(lblStatus, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 117, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(49, 49, 49))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, lblResult, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 226, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel5Layout.createSequentialGroup()
                        .add(btnToggle)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnClose, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 81, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(14, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .add(lblStatus, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(proStatus, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(lblResult, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 47, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnToggle, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 31, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnClose, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 33, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // A JLayeredPane has no layout manager by default, so its child panels are placed with
        // explicit bounds rather than by a layout.
        jPanel5.setBounds(10, 10, 250, 160);
        layerBasic.add(jPanel5, javax.swing.JLayeredPane.DEFAULT_LAYER);

        txtStatus.setColumns(20);
        // A read-only log of the current send. SendMessageTask replaces its text at the start of a
        // send, and done() appends "Done." at the end.
        txtStatus.setEditable(false);
        txtStatus.setRows(5);
        txtStatus.setFocusable(false);
        jScrollPane4.setViewportView(txtStatus);

        jScrollPane4.setBounds(0, 0, 280, 100);
        layerDetails.add(jScrollPane4, javax.swing.JLayeredPane.DEFAULT_LAYER);

        org.jdesktop.layout.GroupLayout SendSMSBoxLayout = new org.jdesktop.layout.GroupLayout(SendSMSBox.getContentPane());
        SendSMSBox.getContentPane().setLayout(SendSMSBoxLayout);
        SendSMSBoxLayout.setHorizontalGroup(
            SendSMSBoxLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(SendSMSBoxLayout.createSequentialGroup()
                .addContainerGap()
                .add(SendSMSBoxLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layerDetails, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layerBasic, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 271, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        SendSMSBoxLayout.setVerticalGroup(
            SendSMSBoxLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(SendSMSBoxLayout.createSequentialGroup()
                .addContainerGap()
                .add(layerBasic, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 176, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layerDetails, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 101, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(31, Short.MAX_VALUE))
        );

        // With EXIT_ON_CLOSE, the JVM exits after the windowClosing listeners have run. That is
        // why the cleanup in formWindowClosing still takes effect when the user closes the window.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("CardBoardFish Desktop Sender");
        setLocationByPlatform(true);
        setName("mainframe");
        setResizable(false);
        // The iconify handler hides the frame. After that, it is brought back through the tray
        // icon's action, which calls showMainFrame.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            public void windowIconified(java.awt.event.WindowEvent evt) {
                formWindowIconified(evt);
            }
        });

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Send SMS"));
        lblBalance.setText("Balance:");
        lblBalance.setFocusable(false);

        btnRefreshBalance.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/refresh_icon1.png")));
        btnRefreshBalance.setToolTipText("Refreshes Balance");
        btnRefreshBalance.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshBalanceActionPerformed(evt);
            }
        });

        chkFlashMsg.setText("Flash Message");
        chkFlashMsg.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkFlashMsg.setFocusPainted(false);
        chkFlashMsg.setMargin(new java.awt.Insets(0, 0, 0, 0));

        jLabel6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/cbf_crop2.png")));
        jLabel6.setFocusable(false);

        jScrollPane1.setBorder(javax.swing.BorderFactory.createTitledBorder("Message:"));
        txtMessage.setColumns(20);
        // The filtered document is constructed with 459, the same limit that lblCharCount shows as
        // the maximum number of characters.
        txtMessage.setDocument(new FilteredDocument(459));
        txtMessage.setLineWrap(true);
        txtMessage.setRows(5);
        txtMessage.setWrapStyleWord(true);
        // Caret updates drive the character and message counters, because typing, deleting and
        // setText all move the caret.
        txtMessage.addCaretListener(new javax.swing.event.CaretListener() {
            public void caretUpdate(javax.swing.event.CaretEvent evt) {
                txtMessageCaretUpdate(evt);
            }
        });
        txtMessage.addInputMethodListener(new java.awt.event.InputMethodListener() {
            public void caretPositionChanged(java.awt.event.InputMethodEvent evt) {
            }
            public void inputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
                txtMessageInputMethodTextChanged(evt);
            }
        });
        txtMessage.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                txtMessagePropertyChange(evt);
            }
        });
        txtMessage.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                txtMessageKeyTyped(evt);
            }
        });

        jScrollPane1.setViewportView(txtMessage);

        lblMessageCount.setText("Message Count:");
        lblMessageCount.setFocusable(false);

        // This starting text is the same one that txtMessageCaretUpdate writes for an empty
        // message.
        lblCharCount.setText("Characters: 0/459");
        lblCharCount.setFocusable(false);

        // This replaces the default document of the text field with the auto-complete document
        // built above.
        txtTo.setDocument(this.doc);
        txtTo.setBorder(javax.swing.BorderFactory.createTitledBorder("Recipients"));
        btnContacts.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/contacts.png")));
        btnContacts.setToolTipText("Address Book");
        btnContacts.setFocusable(false);
        btnContacts.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnContactsActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(txtTo, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnContacts, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 29, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(10, 10, 10)
                        .add(lblMessageCount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 158, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 148, Short.MAX_VALUE)
                        .add(lblCharCount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 124, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(btnContacts, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 48, Short.MAX_VALUE)
                    .add(txtTo))
                .add(17, 17, 17)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblCharCount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 20, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lblMessageCount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
        );

        btnChkIncoming.setText("Check Incoming");
        btnChkIncoming.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChkIncomingActionPerformed(evt);
            }
        });

        btnClear.setText("Clear Message");
        btnClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClearActionPerformed(evt);
            }
        });

        btnSendMsg.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/send_icon.png")));
        btnSendMsg.setText("Send Message");
        btnSendMsg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSendMsgActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(btnChkIncoming, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 128, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(17, 17, 17)
                .add(btnClear)
                .add(15, 15, 15)
                .add(btnSendMsg)
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnSendMsg, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 29, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnClear, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 29, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnChkIncoming, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 28, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
        );

        // Forces the three action buttons to the same height.
        jPanel3Layout.linkSize(new java.awt.Component[] {btnChkIncoming, btnClear, btnSendMsg}, org.jdesktop.layout.GroupLayout.VERTICAL);

        btnInbox.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/inbox_icon.png")));
        btnInbox.setToolTipText("Go to inbox");
        btnInbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnInboxActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel6)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(16, 16, 16)
                        .add(lblBalance, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 148, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnRefreshBalance, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 31, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(btnInbox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 30, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 73, Short.MAX_VALUE)
                        .add(chkFlashMsg)
                        .add(19, 19, 19))
                    .add(jPanel2Layout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(10, 10, 10)))
                .add(0, 0, 0))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(chkFlashMsg, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 29, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, lblBalance, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 29, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, btnRefreshBalance, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 29, Short.MAX_VALUE)
                            .add(btnInbox, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 29, Short.MAX_VALUE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(jLabel6))
                .addContainerGap())
        );

        mnuFile.setMnemonic('F');
        mnuFile.setText("File");
        mnuFile.setName("mnuFile");
        // The File menu's action listener calls mnuFileActionPerformed, which has an empty body.
        mnuFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFileActionPerformed(evt);
            }
        });

        mnuMinimize.setText("Minimise");
        mnuMinimize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuMinimizeActionPerformed(evt);
            }
        });

        mnuFile.add(mnuMinimize);

        mnuOptExit.setText("Exit");
        mnuOptExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOptExitActionPerformed(evt);
            }
        });

        mnuFile.add(mnuOptExit);

        jMenuBar1.add(mnuFile);

        mnuTools.setMnemonic('T');
        mnuTools.setText("Tools");
        mnuTools.setName("mnuTools");
        mnuOptViewHistory.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/history_icon.png")));
        mnuOptViewHistory.setText("View History");
        mnuOptViewHistory.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOptViewHistoryActionPerformed(evt);
            }
        });

        mnuTools.add(mnuOptViewHistory);

        mnuOptContacts.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/contacts.png")));
        mnuOptContacts.setText("Manage Contacts");
        mnuOptContacts.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOptContactsActionPerformed(evt);
            }
        });

        mnuTools.add(mnuOptContacts);

        mnuOptInbox.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/inbox_icon.png")));
        mnuOptInbox.setText("Inbox");
        mnuOptInbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOptInboxActionPerformed(evt);
            }
        });

        mnuTools.add(mnuOptInbox);

        mnuOptOptions.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/options_icon.png")));
        mnuOptOptions.setText("Options");
        mnuOptOptions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOptOptionsActionPerformed(evt);
            }
        });

        mnuTools.add(mnuOptOptions);

        jMenuBar1.add(mnuTools);

        mnuHelp.setMnemonic('H');
        mnuHelp.setText("Help");
        mnuOptSupport.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/support_icon.png")));
        mnuOptSupport.setText("Support");
        mnuOptSupport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOptSupportActionPerformed(evt);
            }
        });

        mnuHelp.add(mnuOptSupport);

        mnuOptCBF.setIcon(new javax.swing.ImageIcon(getClass().getResource("/prinolio/resources/cbfRed2.png")));
        mnuOptCBF.setText("CardBoardFish");
        mnuOptCBF.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOptCBFActionPerformed(evt);
            }
        });

        mnuHelp.add(mnuOptCBF);

        mnuHelp.add(jSeparator1);

        mnuOptAbout.setText("About");
        mnuOptAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuOptAboutActionPerformed(evt);
            }
        });

        mnuHelp.add(mnuOptAbout);

        jMenuBar1.add(mnuHelp);

        setJMenuBar(jMenuBar1);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Stops the poll loop and deletes the lock file. Failures are only logged, because the window
     * is closing anyway. With EXIT_ON_CLOSE this runs before the JVM exits.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        RUNNING = false;
        try {
            CBFUtils.deleteLockFile();
        } catch (IOException ex) {
            CBFUtils.log.severe(ex.getMessage());
        } catch (CBFException ex) {
            CBFUtils.log.severe(ex.getError());
        }
    }//GEN-LAST:event_formWindowClosing

    private void mnuMinimizeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuMinimizeActionPerformed
        // Hides the frame without disposing it. The fields and the poll thread stay alive, and
        // showMainFrame makes the frame visible again.
        setVisible(false);
    }//GEN-LAST:event_mnuMinimizeActionPerformed

    private void btnContactsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnContactsActionPerformed
        // Has the same effect as the Manage Contacts menu item, including the auto-complete
        // refresh and the replyto check.
        mnuOptContactsActionPerformed(null);
    }//GEN-LAST:event_btnContactsActionPerformed

    private void jLabel10MouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLabel10MouseExited
    }//GEN-LAST:event_jLabel10MouseExited

    private void jLabel10MouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLabel10MouseEntered
    }//GEN-LAST:event_jLabel10MouseEntered

    private void jLabel10MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLabel10MouseClicked
        // Opens the same home page as the Help menu item, using options.getCbfHome.
        mnuOptCBFActionPerformed(null);
    }//GEN-LAST:event_jLabel10MouseClicked

    private void SendSMSBoxComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_SendSMSBoxComponentShown
    }//GEN-LAST:event_SendSMSBoxComponentShown

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        // Only hides the send dialog. The status text stays until the next send replaces it.
        this.SendSMSBox.setVisible(false);
    }//GEN-LAST:event_btnCloseActionPerformed

    private void btnToggleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnToggleActionPerformed
        // Flips the visibility of the details layer and keeps the button text in step with it. The
        // constructor calls this once with null so that details start out hidden.
        if (this.layerDetails.isVisible()) {
            this.layerDetails.setVisible(false);
            this.btnToggle.setText("Show Details >>");
        } else {
            this.layerDetails.setVisible(true);
            this.btnToggle.setText("<< Hide Details");
        }
    }//GEN-LAST:event_btnToggleActionPerformed

    /**
     * The server check runs synchronously on the event thread, so the window does not repaint
     * until it returns. The wait cursor and the disabled button are undone in finally, whether or
     * not the check failed. It uses the same ss object as the poll thread.
     */
    private void btnChkIncomingActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChkIncomingActionPerformed
        try {
            setWaiting();
            this.btnChkIncoming.setEnabled(false);
            ss.checkIncomingMessage(options.getUsername(), options.getPassword(), inbox, history);
        } catch (CBFException ex) {
            setReady();
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
            showErrorMessage(ex.getError());
        } finally {
            this.btnChkIncoming.setEnabled(true);
            setReady();
        }
    }//GEN-LAST:event_btnChkIncomingActionPerformed

    private void mnuOptCBFActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOptCBFActionPerformed
        try {
            setWaiting();
            // The guard throws an IOException so that a missing Desktop and an unsupported browse
            // action are reported through the same catch as a browse call that fails.
            if (this.desktop == null || !this.desktop.isSupported(Desktop.Action.BROWSE)) throw new IOException("Web pages cannot be opened on this system.");
            // The address comes from options.getCbfHome. A malformed value raises
            // URISyntaxException, which is logged and shown to the user.
            this.desktop.browse(new URI(options.getCbfHome()));
        } catch (URISyntaxException ex) {
            showErrorMessage(ex.getMessage());
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (IOException ex) {
            showErrorMessage(ex.getMessage());
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            setReady();
        }
    }//GEN-LAST:event_mnuOptCBFActionPerformed

    private void formWindowIconified(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowIconified
        // Iconifying hides the frame entirely instead of minimising it in place.
        this.setVisible(false);
    }//GEN-LAST:event_formWindowIconified

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // Repeats the formWindowClosing steps for the case where the frame is closed by being
        // disposed.
        RUNNING = false;
        try {
            CBFUtils.deleteLockFile();
        } catch (IOException ex) {
            CBFUtils.log.severe(ex.getMessage());
        } catch (CBFException ex) {
            CBFUtils.log.severe(ex.getError());
        }
    }//GEN-LAST:event_formWindowClosed

    private void txtMessageKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtMessageKeyTyped
    }//GEN-LAST:event_txtMessageKeyTyped

    private void btnClearActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearActionPerformed
        // Clears both fields. Clearing the message also resets the counters, through the caret
        // listener.
        this.txtMessage.setText("");
        this.txtTo.setText("");
    }//GEN-LAST:event_btnClearActionPerformed

    private void mnuOptInboxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOptInboxActionPerformed
        btnInboxActionPerformed(evt);
    }//GEN-LAST:event_mnuOptInboxActionPerformed

    private void txtMessageCaretUpdate(javax.swing.event.CaretEvent evt) {//GEN-FIRST:event_txtMessageCaretUpdate
        
        // Recounts on every caret update. Lengths 1 to 160 give a count of 1, 161 to 306 give 2,
        // and 307 or more give 3. For example, 200 characters show "Characters: 200/459" and
        // "Message Count: 2", while exactly 160 stays at 1.
        String msgtxt = this.txtMessage.getText();
        if (msgtxt != null && !msgtxt.equals("")) {
            int len = msgtxt.length();
            int msgcount = 1;

            this.lblCharCount.setText("Characters: " + len + "/459");
            if (len > 160 && len < 307)
            {
                msgcount = 2;
            } else if (len > 306)
            {
                msgcount = 3;
            }
            this.lblMessageCount.setText("Message Count: " + msgcount);
        } else {
            // Empty text resets both labels to their starting values and writes an info entry to
            // the log.
            this.lblMessageCount.setText("Message Count: 1");
            this.lblCharCount.setText("Characters: 0/459");
            CBFUtils.log.info("Txt Null");
        }
        
    }//GEN-LAST:event_txtMessageCaretUpdate

    private void txtMessageInputMethodTextChanged(java.awt.event.InputMethodEvent evt) {//GEN-FIRST:event_txtMessageInputMethodTextChanged
        
    }//GEN-LAST:event_txtMessageInputMethodTextChanged

    private void txtMessagePropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_txtMessagePropertyChange
    }//GEN-LAST:event_txtMessagePropertyChange

    private void btnRefreshBalanceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRefreshBalanceActionPerformed
        try {
            setWaiting();
            this.btnRefreshBalance.setEnabled(false);
            // Fetches the balance synchronously on the event thread, using the current
            // credentials, and appends the returned value to the label as it is.
            this.lblBalance.setText("Balance: " + ss.getUserBalance(options.getUsername(), options.getPassword()));
        } catch (CBFException ex) {
            setReady();
            // On failure, the label keeps its previous balance and the error text from getError
            // appears in a dialog.
            this.msgBox.showMessageDialog(this, ex.getError(), "Error", JOptionPane.ERROR_MESSAGE);
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            this.btnRefreshBalance.setEnabled(true);
            setReady();
        }
    }//GEN-LAST:event_btnRefreshBalanceActionPerformed

    private void btnInboxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnInboxActionPerformed
        // The code below reads replyto only after setVisible returns.
        this.inboxdialog.setVisible(true);
        //confirm that there is replyto data in the dialog
        if (replyto != null && replyto != "") {
            // Copies a pending replyto into the recipients, replacing anything already typed, and
            // clears it so it is applied only once.
            this.txtTo.setText(replyto);
            replyto = "";
        }
    }//GEN-LAST:event_btnInboxActionPerformed

    private void mnuOptOptionsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOptOptionsActionPerformed
        // Builds a new options dialog around the current Options object on every call. The
        // constructor calls this method when credentials are missing or rejected, and then reads
        // the options again.
        OptionsDialog optionsdialog = new OptionsDialog(this.options);
        optionsdialog.setLocationRelativeTo(this);
        optionsdialog.setVisible(true);
    }//GEN-LAST:event_mnuOptOptionsActionPerformed

    private void mnuOptSupportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOptSupportActionPerformed
        try {
            setWaiting();
            if (this.desktop == null || !this.desktop.isSupported(Desktop.Action.BROWSE)) throw new IOException("Web pages cannot be opened on this system.");
            // The address comes from options.getSupportUrl. The guard above and both catches work
            // as in mnuOptCBFActionPerformed.
            this.desktop.browse(new URI(options.getSupportUrl()));
        } catch (IOException ex) {
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
            showErrorMessage(ex.getMessage());
        } catch (URISyntaxException ex) {
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
            showErrorMessage(ex.getMessage());
        } finally {
            setReady();
        }
    }//GEN-LAST:event_mnuOptSupportActionPerformed

    private void mnuOptAboutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOptAboutActionPerformed
        // The About dialog is modal, so this call returns only after the dialog is closed.
        this.AboutDialog.setVisible(true);
    }//GEN-LAST:event_mnuOptAboutActionPerformed

    private void jButton12ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton12ActionPerformed
        // Disposes the About dialog rather than hiding it. mnuOptAboutActionPerformed can still
        // show it again.
        this.AboutDialog.dispose();
    }//GEN-LAST:event_jButton12ActionPerformed

    private void btnSendMsgActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSendMsgActionPerformed
        // Validates the input on the event thread before a send starts. It checks that recipients
        // are present, that there are at most 10 comma-separated entries, that the message is not
        // empty, and that every entry resolves to a number. Any failure throws, is logged, appears
        // through showErrorMessage, and leaves no worker started. The numbers built here are
        // thrown away, because SendMessageTask parses txtTo again, so the two parsing loops must
        // be kept identical.
        try {
            Contact cnt = null;
            String num = txtTo.getText();
            String msg = txtMessage.getText();

            if (num == null || num.equals("")) {
                throw new Exception("Please add recipients.");
            }

            // Entries are counted on the raw split, before trimming, so "a,,b" counts as three.
            // "a,b," counts as two, because split drops trailing empty strings. Eleven entries are
            // refused.
            if (num.split(",").length > 10) {
                throw new Exception("Too many recipients. Only 10 recipients allowed at a time.");
            }

            if (msg == null || msg.equals("")) {
                throw new Exception("Please enter a message.");
            }

            // Trim names of all empty spaces
            String[] names = txtTo.getText().split(",");
            String[] nums = new String[names.length];
            HashMap<String, Contact> cmap = contacts.getContactsMap();
            for (int i = 0; i < names.length; i++) {
                // Each entry is trimmed before the test. An entry that is empty after trimming,
                // such as the middle one in "a, ,b", makes charAt(0) throw
                // StringIndexOutOfBoundsException, and the catch below shows that as the error.
                names[i] = names[i].trim();
                // An entry that starts with a digit or '+' is treated as a phone number; anything
                // else is treated as a contact name.
                if ((names[i].charAt(0) + "").matches("\\d") || names[i].charAt(0) == '+')
                {
                    nums[i] = names[i];
                    // The prefix checks run in this order. A leading "00" is dropped, so "0044123"
                    // becomes "44123". A single leading "0" is replaced by the configured country
                    // code, so with code "44", "0123" becomes "44123". A leading "+" is dropped,
                    // so "+44123" becomes "44123".
                    if (nums[i].startsWith("00"))
                    {
                        nums[i] = nums[i].substring(2);
                    } else if (nums[i].startsWith("0"))
                    {
                        nums[i] = options.getCountrycode() + nums[i].substring(1);
                    } else if (nums[i].startsWith("+"))
                    {
                        nums[i] = nums[i].substring(1);
                    }
                    // The normalised number is checked here. Anything this check throws ends the
                    // validation through the catch below.
                    Validator.checkContactNumber(nums[i]);
                    names[i] = nums[i];
                    
                } else {
                    // A name is looked up in the contacts map by its lower-cased form. A name with
                    // no entry stops the send with a "not found" message.
                    cnt = cmap.get(names[i].toLowerCase());
                    if (cnt == null) {
                        throw new Exception("Contact '" + names[i] + "' not found.");
                    }
                    nums[i] = cnt.getNumber();
                }
            }

            // Close is disabled before the worker starts, and the worker re-enables it. The worker
            // must be started before setVisible, because the modal dialog blocks this handler
            // until it closes.
            this.btnClose.setEnabled(false);
            this.sendmsg = new SendMessageTask();
            this.sendmsg.execute();
            this.SendSMSBox.setVisible(true);

        } catch (Exception e) {
            CBFUtils.log.log(Level.SEVERE, e.getMessage(), e);
            showErrorMessage(e.getMessage());
        }
    }//GEN-LAST:event_btnSendMsgActionPerformed

    private void mnuOptViewHistoryActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOptViewHistoryActionPerformed
        this.historydialog.setVisible(true);
    }//GEN-LAST:event_mnuOptViewHistoryActionPerformed

    private void mnuOptContactsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOptContactsActionPerformed
        // The Manage Contacts dialog can add or remove names, so the auto-complete list is rebuilt
        // after the setVisible call returns.
        this.contactdialog.setVisible(true);
        //refresh auto-completer, keeping the recipients typed so far
        String typed = this.txtTo.getText();
        this.doc = new AutoCompleteDocument(this.txtTo,this.contacts.getContactNameList(),new IgnoreCaseToStringComparator());
        txtTo.setDocument(this.doc);
        txtTo.setText(typed);
        //confirm that there is replyto data in the dialog
        if (replyto != null && replyto != "") {
            this.txtTo.setText(replyto);
            replyto = "";
        }
    }//GEN-LAST:event_mnuOptContactsActionPerformed

    private void mnuOptExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuOptExitActionPerformed
        try {
            // Deletes the lock file and ends the JVM at once. No window events fire, so RUNNING
            // and formWindowClosing are not involved.
            CBFUtils.deleteLockFile();
        } catch (IOException ex) {
            CBFUtils.log.severe(ex.getMessage());
        } catch (CBFException ex) {
            CBFUtils.log.severe(ex.getError());
        }
        System.exit(0);
    }//GEN-LAST:event_mnuOptExitActionPerformed

    private void mnuFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFileActionPerformed
    }//GEN-LAST:event_mnuFileActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The look and feel is set before any Swing component exists. Each failure is only logged,
        // and the default look and feel stays in place.
        try {
            // Set the cross-platform look and feel
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (InstantiationException ex) {
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (UnsupportedLookAndFeelException ex) {
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (ClassNotFoundException ex) {
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
        }
        // Builds the frame on the event thread. The constructor's own showMainFrame has already
        // made the frame visible, so setVisible here repeats that step.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new MainFrame().setVisible(true);
            }
        });
    }

    public void showErrorMessage(String msg) {
        // showMessageDialog is modal and blocks the calling thread until the user dismisses it.
        // Callers that are not on the event thread reach this method through onEdt.
        this.notify.showMessageDialog(this.notify, msg, "Error Occured", this.notify.ERROR_MESSAGE);
    }

    /**
     * Makes a change to the window on the event thread and waits for it.
     */
    private void onEdt(Runnable change) {
        try {
            // invokeAndWait blocks until the change has run on the event thread. It throws an
            // Error when called from the event thread itself, so only the poll thread and
            // SendMessageTask use this method. An interrupt, or an exception thrown by the change,
            // is logged and not passed on to the caller.
            EventQueue.invokeAndWait(change);
        } catch (InterruptedException | InvocationTargetException ex) {
            CBFUtils.log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private void loadSystemTrayIcon() {
        // Adds a tray icon with an Exit popup item, and an action that restores the frame. When
        // the tray is not supported, only a line goes to standard error.
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();

            Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/prinolio/resources/tray_icon.png"));

            ActionListener exitListener = new ActionListener() {

                // The tray Exit item deletes the lock file and ends the JVM directly, as
                // mnuOptExitActionPerformed does.
                public void actionPerformed(ActionEvent e) {
                    try {
                        CBFUtils.deleteLockFile();
                    } catch (IOException ex) {
                        CBFUtils.log.severe(ex.getMessage());
                    } catch (CBFException ex) {
                        CBFUtils.log.severe(ex.getError());
                    }
                    CBFUtils.log.info("Exiting CardBoardFish Desktop Sender....");
                    System.exit(0);
                }
            };

            PopupMenu popup = new PopupMenu();
            MenuItem defaultItem = new MenuItem("Exit");
            defaultItem.addActionListener(exitListener);
            popup.add(defaultItem);

            TrayIcon trayIcon = new TrayIcon(image, "CardBoardFish Desktop  Sender", popup);

            // The tray icon's action event brings the frame back through showMainFrame. On most
            // platforms this event comes from a double-click on the icon.
            ActionListener actionListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    showMainFrame();
                }
            };

            // Scales the image to the tray's icon size, whatever the size of the resource.
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(actionListener);

            try {
                // If the icon cannot be added, the error is logged and the application runs
                // without a tray icon.
                tray.add(trayIcon);
            } catch (AWTException e) {
                CBFUtils.log.severe("TrayIcon could not be added.");
                CBFUtils.log.log(Level.SEVERE, e.getMessage(), e);
            }

        } else {
            System.err.println("System tray is currently not supported.");
        }
    }

    private void showMainFrame() {
        // setVisible alone does not restore an iconified frame. setState(NORMAL) brings it back to
        // its normal size.
        setVisible(true);
        setState(NORMAL);
    }

    private void setWaiting() {
        // Only changes the frame's cursor. Input is not blocked, so the handlers also disable
        // their buttons where they need to.
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }

    private void setReady() {
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JDialog AboutDialog;
    private javax.swing.JDialog SendSMSBox;
    private javax.swing.JButton btnChkIncoming;
    private javax.swing.JButton btnClear;
    private javax.swing.JButton btnClose;
    private javax.swing.JButton btnContacts;
    private javax.swing.JButton btnInbox;
    private javax.swing.JButton btnRefreshBalance;
    private javax.swing.JButton btnSendMsg;
    private javax.swing.JButton btnToggle;
    private javax.swing.JCheckBox chkFlashMsg;
    private javax.swing.ButtonGroup grpNameORNumber;
    private javax.swing.JButton jButton12;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLayeredPane layerBasic;
    private javax.swing.JLayeredPane layerDetails;
    private javax.swing.JLabel lblBalance;
    private javax.swing.JLabel lblCharCount;
    private javax.swing.JLabel lblMessageCount;
    private javax.swing.JLabel lblResult;
    private javax.swing.JLabel lblStatus;
    private javax.swing.JMenu mnuFile;
    private javax.swing.JMenu mnuHelp;
    private javax.swing.JMenuItem mnuMinimize;
    private javax.swing.JMenuItem mnuOptAbout;
    private javax.swing.JMenuItem mnuOptCBF;
    private javax.swing.JMenuItem mnuOptContacts;
    private javax.swing.JMenuItem mnuOptExit;
    private javax.swing.JMenuItem mnuOptInbox;
    private javax.swing.JMenuItem mnuOptOptions;
    private javax.swing.JMenuItem mnuOptSupport;
    private javax.swing.JMenuItem mnuOptViewHistory;
    private javax.swing.JMenu mnuTools;
    /**
     * Created in initComponents. It is used for the constructor's error dialogs and for balance
     * errors, with the frame as parent.
     */
    private javax.swing.JOptionPane msgBox;
    private javax.swing.JProgressBar proStatus;
    private javax.swing.JTextArea txtMessage;
    private javax.swing.JTextArea txtStatus;
    private javax.swing.JTextField txtTo;
    // End of variables declaration//GEN-END:variables
    class SendMessageTask extends SwingWorker<Void, Void> {

        /**
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() {
            // Runs on a background thread. It parses txtTo exactly as btnSendMsgActionPerformed
            // did, builds an SMS and a SentMessage, sends through SendSMS, and turns the returned
            // int array into one line per recipient. Every change to a widget goes through onEdt.
            // The finally step always stops the progress bar and re-enables Close, and done() then
            // runs on the event thread.
            onEdt(() -> {
                MainFrame.this.txtStatus.setText("Sending SMS....");
                MainFrame.this.proStatus.setString("Creating SMS...");
            });
            Contact cnt = null;
            try {
                // The SMS object carries the request to the server. The SentMessage object records
                // what goes into the history.
                SMS sms = new SMS();
                SentMessage sentmsg = new SentMessage();
                onEdt(() -> MainFrame.this.proStatus.setIndeterminate(true));

                String[] names = txtTo.getText().split(",");
                String[] nums=new String[names.length];
                HashMap<String, Contact> cmap = contacts.getContactsMap();
                // This loop must match the validation loop in btnSendMsgActionPerformed. The same
                // checks apply, and a failure here ends the send through the catch below.
                for (int i = 0; i < names.length; i++) {
                    names[i] = names[i].trim();
                    if ((names[i].charAt(0) + "").matches("\\d") || names[i].charAt(0) == '+')
                    {
                        nums[i] = names[i];
                        if (nums[i].startsWith("00"))
                        {
                            nums[i] = nums[i].substring(2);
                        } else if (nums[i].startsWith("0"))
                        {
                            nums[i] = options.getCountrycode() + nums[i].substring(1);
                        } else if (nums[i].startsWith("+"))
                        {
                            nums[i] = nums[i].substring(1);
                        }
                        Validator.checkContactNumber(nums[i]);
                        // For a typed number, names[i] is replaced by the normalised number. A
                        // later test relies on names[i] equal to nums[i] to tell typed numbers
                        // apart from contacts.
                        names[i] = nums[i];
                    } else {
                        cnt = cmap.get(names[i].toLowerCase());
                        if (cnt == null) {
                            throw new Exception("Error: Contact '" + names[i] + "' not found.");
                        }
                        nums[i] = cnt.getNumber();
                    }
                }
                // One reference is taken per send and is shared by every recipient's history entry
                // and by the SMS user reference.
                sentmsg.setReference(history.getUniqueUserReference());
                sentmsg.setMsgtext(txtMessage.getText());

                // If a mobile number is set, it becomes the source, with source TON "1" and the
                // configured code. Otherwise the configured name is the source, with TON "5".
                // These values are passed on as they are.
                if (options.getMobilenumber() != null && !options.getMobilenumber().equals("")) {
                    sentmsg.setSource(options.getMobilenumber());
                    sms.setSourceAddrTON("1");
                    sms.setScode(options.getCode());
                } else {
                    sentmsg.setSource(options.getName());
                    sms.setSourceAddrTON("5");
                }

                // All destinations go in one SMS. The result array is read as one entry per
                // destination, in the same order as names and nums.
                sms.setDestination(nums);
                sms.setMessage(sentmsg.getMsgtext());
                sms.setSourceAddr(sentmsg.getSource());

                // DR is set to "1" only when delivery receipts are on. The history entry records
                // the same flag in both cases.
                if (options.getDelreceipts()) {
                    sms.setDR("1");
                }
                sentmsg.setDrRequest(options.getDelreceipts());

                // A checked Flash Message box sets DC to "0". An unchecked box leaves DC at
                // whatever default SMS has.
                if (chkFlashMsg.isSelected()) {
                    sms.setDC("0");
                }
                // The validity period is fixed, and the history reference is reused as the user
                // reference so that results can be matched to this send.
                sms.setValidityPeriod("1440");
                sms.setUserReference(sentmsg.getReference());
                onEdt(() -> {
                    proStatus.setString("Connecting...");
                    lblStatus.setText("Connecting...");
                    lblResult.setText("");
                });


                // Credentials are read from options again for each send, so changed options apply
                // to the next message.
                SendSMS.initialise(options.getUsername(), options.getPassword(), "D");
                SendSMS.setURL("http://sms1.cardboardfish.com:9001/HTTPSMS");


                // A blocking network call. It runs here, off the event thread, so the window stays
                // responsive while the send is in progress.
                int[] st = SendSMS.sendSMS(sms);
                StringBuffer response = new StringBuffer();
                boolean error = false;
                boolean sent = false;
                // The response starts with the current status text, "Sending SMS....", and gets
                // one line per destination.
                response.append(txtStatus.getText() + "\n");
                for (int i = 0; i < st.length; i++) {
                     // Each result is either INVALID_DEST or RETRIED_AND_FAILED, which marks an
                     // error for that recipient, or else it is shown as the reference after
                     // "Ref#". For example, three recipients that return INVALID_DEST and then two
                     // references give one "Invalid Destination" line and two "Message Sent"
                     // lines, with both sent and error true.
                     if (st[i] == SendSMS.INVALID_DEST)
                     {
                        response.append("Invalid Destination: " + names[i] + "\n");
                    error = true;
                     } else if (st[i] == SendSMS.RETRIED_AND_FAILED) {
                        response.append("Internal Server Error when sending to: " + names[i] + "\n");
                        error = true;
                    } else {
                        response.append("Message Sent to: " + names[i] + ", Ref# " + st[i] + "\n");
                        // Add the sent message to history
                        sentmsg.setDestinationNum(nums[i]);
                        // A typed number is stored as its own name. A contact is stored as "Name
                        // (number)", for example "Ann (44123)".
                        if (nums[i].equals(names[i]))
                        {
                            sentmsg.setDestinationName(nums[i]);
                        } else
                        {
                            sentmsg.setDestinationName(names[i] + " ("+nums[i]+")");
                        }


                        history.addMessage(sentmsg);
                        // lastSent is stored in whole seconds. lastAssigned is true when delivery
                        // receipts are requested, or when the mobile number starts with "447624".
                        ss.lastSent = System.currentTimeMillis() / 1000;
                        ss.lastAssigned = options.getDelreceipts();
                        if (!ss.lastAssigned) {
                            ss.lastAssigned = options.getMobilenumber() != null && options.getMobilenumber().startsWith("447624");
                        }
                        sent = true;
                        // Notify the server scripts of new message sent
                        synchronized (ss) {
                            // Under the lock on ss, the interval is recomputed and then notify
                            // wakes the poll thread, the only code in this class that waits on ss,
                            // so it checks soon after a successful send.
                            ss.updateCheckTimeInterval();
                            ss.notify();
                        }
                    }
                }
                // The StringBuffer is captured by the lambda and written to the status area on the
                // event thread.
                onEdt(() -> txtStatus.setText(response.toString()));
                System.out.println(response.toString());
                // When some recipients succeeded and some failed, the label reports a partial
                // send. When all succeeded, it reports full success. Otherwise it reports that
                // nothing was delivered, which also covers an empty result array.
                if (sent && error) {
                    onEdt(() -> lblResult.setText("Message not sent to all the receipients"));
                } else if (sent && !error) {
                    onEdt(() -> lblResult.setText("All messages sent successfully"));
                } else {
                    onEdt(() -> lblResult.setText("Error occured. No message(s) delivered"));
                }
            } catch (Exception e) {
                // Any exception, including a contact that is not found or a send failure, replaces
                // the status text with its message.
                onEdt(() -> {
                    txtStatus.setText(e.getMessage());
                    lblResult.setText("Sending Failed");
                });
                System.out.println("Error:" + e.getMessage() + " " + e.getClass());
                CBFUtils.log.log(Level.SEVERE, e.getMessage(), e);
            } finally {
                // Always runs, so the bar stops and Close is enabled again even after a failure,
                // and the modal dialog can be dismissed.
                onEdt(() -> {
                    MainFrame.this.proStatus.setIndeterminate(false);
                    MainFrame.this.proStatus.setValue(100);
                    MainFrame.this.btnClose.setEnabled(true);
                });
            }
            return null;
        }

                /**
                 * Executed in event dispatching thread
                 */
                @Override
                public void done() {
                    // done runs on the event thread after doInBackground returns, whether the send
                    // succeeded or not. It appends "Done.", updates the bar and label, and then
                    // refreshes the balance synchronously.
                    String txt = txtStatus.getText();
                    txtStatus.setText(txt + "\n" + "Done.");
                    proStatus.setString("Done");
                    lblStatus.setText("Finished");
                    btnRefreshBalanceActionPerformed(null);
                }

            }
}
