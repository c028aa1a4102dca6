/*
 * Shows received messages as a sortable, single-selection table whose model is the Inbox passed to
 * the constructor, with buttons to delete, clear, reply, view and close. Row handlers read cells
 * through the JTable using the view row and model column numbers converted to view positions, so
 * sorting and column moves do not change which values they get. View copies three cells into a
 * reused modal viewer; Reply stores the sender in MainFrame.replyto and hides the dialog. Delete
 * and Clear call back into the same Inbox object and show any CBFException to the user in an error
 * dialog.
 */
package prinolio.view;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import prinolio.CBFException;
import prinolio.controller.Inbox;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Holds one Inbox for its whole life; Close and Reply both hide the dialog rather than dispose it,
 * so the same instance can be shown again.
 */
public class InboxDialog extends JDialog {

    /**
     * Backs the table and receives deleteMessage and clearInbox, so every edit goes to the object
     * the table reads from.
     */
    private Inbox inbox;

    /** Creates new form InboxDialog */
    public InboxDialog(Inbox pInbox) {
        // Set before initComponents, which passes it to tblInbox.setModel; JTable rejects a null
        // model with IllegalArgumentException.
        inbox = pInbox;
        initComponents();
        // From here on the rows can be sorted by header clicks, so view row numbers no longer
        // match model rows; the handlers rely on JTable.getValueAt to translate them.
        tblInbox.setAutoCreateRowSorter(true);
        // hide the internal reference column
        TableColumn col = tblInbox.getColumn("Reference");
        col.setMaxWidth(0);
        col.setMinWidth(0);
        col.setPreferredWidth(0);
        // Collapsed rather than removed, so convertColumnIndexToView can still locate it and its
        // cells stay readable; locking resize keeps the user from dragging it back open.
        col.setResizable(false);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Secondary modal viewer, built once and refilled on each View Message click.
        dlgView = new JDialog();
        jPanel3 = new JPanel();
        txtReceived = new JTextField();
        txtFrom = new JTextField();
        jScrollPane2 = new JScrollPane();
        txtMsg = new JTextArea();
        btnCloseView = new JButton();
        // Used only to reach JOptionPane's static dialog methods; this instance is never displayed
        // itself.
        msgBox = new JOptionPane();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tblInbox = new JTable();
        jPanel2 = new JPanel();
        btnDelete = new JButton();
        btnClearInbox = new JButton();
        btnReply = new JButton();
        btnView = new JButton();
        btnClose = new JButton();

        // Starts at 391 by 358 with 333 as the height floor, and setResizable(false) below keeps
        // that size once shown.
        dlgView.setBounds(new Rectangle(0, 0, 391, 358));
        dlgView.setMinimumSize(new Dimension(391, 333));
        dlgView.setModal(true);
        dlgView.setResizable(false);
        dlgView.setLocationRelativeTo(this);

        // The From and Received fields are read-only, and their titled borders act as their
        // labels.
        txtReceived.setEditable(false);
        txtReceived.setBorder(BorderFactory.createTitledBorder("Received:"));

        txtFrom.setEditable(false);
        txtFrom.setBorder(BorderFactory.createTitledBorder("From:"));

        txtMsg.setColumns(20);
        txtMsg.setEditable(false);
        txtMsg.setLineWrap(true);
        txtMsg.setRows(5);
        txtMsg.setWrapStyleWord(true);
        // The titled border is on the text area inside the scroll pane, so it scrolls with the
        // text instead of framing the viewport.
        txtMsg.setBorder(BorderFactory.createTitledBorder("Message:"));
        jScrollPane2.setViewportView(txtMsg);

        btnCloseView.setText("Close");
        btnCloseView.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseViewActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);

        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel3Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, jScrollPane2, GroupLayout.DEFAULT_SIZE, 351, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, txtReceived, GroupLayout.DEFAULT_SIZE, 351, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, txtFrom, GroupLayout.DEFAULT_SIZE, 351, Short.MAX_VALUE)
                    .add(btnCloseView, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(txtFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(14, 14, 14)
                .add(txtReceived, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(14, 14, 14)
                .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 139, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnCloseView, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        GroupLayout dlgViewLayout = new GroupLayout(dlgView.getContentPane());
        dlgView.getContentPane().setLayout(dlgViewLayout);
        dlgViewLayout.setHorizontalGroup(dlgViewLayout.createParallelGroup(GroupLayout.LEADING)
            .add(dlgViewLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        dlgViewLayout.setVerticalGroup(dlgViewLayout.createParallelGroup(GroupLayout.LEADING)
            .add(dlgViewLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        setTitle("Inbox");
        // Modal: a caller's setVisible(true) returns only once Close or Reply hides the dialog.
        setModal(true);

        // This minimum is set on the inner panel that holds the table and buttons, not on the
        // dialog itself.
        jPanel1.setMinimumSize(new Dimension(603, 538));

        tblInbox.setModel(inbox);
        // Single selection means getSelectedRow names exactly one message, so each row handler
        // acts on one row only.
        tblInbox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(tblInbox);

        btnDelete.setText("Delete");
        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });

        btnClearInbox.setText("Clear Inbox");
        btnClearInbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearInboxActionPerformed(evt);
            }
        });

        btnReply.setText("Reply");
        btnReply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnReplyActionPerformed(evt);
            }
        });

        btnView.setText("View Message");
        btnView.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnViewActionPerformed(evt);
            }
        });

        btnClose.setText("Close");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);

        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(btnDelete, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
                .add(15, 15, 15)
                .add(btnClearInbox)
                .add(15, 15, 15)
                .add(btnReply, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, 40, Short.MAX_VALUE)
                .add(btnView, GroupLayout.PREFERRED_SIZE, 129, GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(btnClose, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(btnReply, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                    .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(btnDelete, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
                        .add(btnClearInbox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .add(btnClose, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .add(btnView, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);

        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, jScrollPane1, GroupLayout.DEFAULT_SIZE, 583, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(17, 17, 17))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Sizes the dialog from the preferred sizes of the layouts built above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnReplyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnReplyActionPerformed
        // Without a selection Reply does nothing and shows no prompt, unlike Delete and View.
        int row = tblInbox.getSelectedRow();
        if (row >= 0) {
            // Model column 1 is the sender, the same value the view dialog shows as From. It is set
            // before hiding, so it is already in place when the blocking setVisible(true) returns to the caller.
            MainFrame.replyto = (String) tblInbox.getValueAt(row, tblInbox.convertColumnIndexToView(1));
            // Passing a null event is harmless, since the close handler never reads its argument.
            btnCloseActionPerformed(null);
        }
    }//GEN-LAST:event_btnReplyActionPerformed

    /**
     * Deletes the selected message at once, with no confirmation prompt, keyed only by the value
     * in model column 3.
     */
    private void btnDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDeleteActionPerformed
        int row = tblInbox.getSelectedRow();
        if (row >= 0) {
            try {
                // Model column 3 is found at its view position, wherever the user dragged it.
                inbox.deleteMessage((String) tblInbox.getValueAt(row, tblInbox.convertColumnIndexToView(3)));
            } catch (CBFException ex) {
                // The error text goes to the user in a modal dialog, and the stack trace is
                // printed as well.
                msgBox.showMessageDialog(this, ex.getError(), "Error", msgBox.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        } else {
            // Reached only when no row is selected.
            msgBox.showMessageDialog(this,"Please select a message first.", "Message", msgBox.INFORMATION_MESSAGE);
        }
    }//GEN-LAST:event_btnDeleteActionPerformed

    private void btnClearInboxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearInboxActionPerformed
        // Any answer but Yes, including closing the prompt, leaves the inbox untouched; unlike
        // Delete, clearing asks first.
        int answer = msgBox.showConfirmDialog(this, "Are you sure you want to delete all messages in inbox?", "", msgBox.YES_NO_OPTION, msgBox.QUESTION_MESSAGE);
        if (answer == msgBox.YES_OPTION) {
            try {
                inbox.clearInbox();
            } catch (CBFException ex) {
                msgBox.showMessageDialog(this, ex.getError(), "Error", msgBox.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        }
    }//GEN-LAST:event_btnClearInboxActionPerformed

    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        // Hides instead of disposing, so the owner can show the same instance again with its model
        // and sorter intact.
        this.setVisible(false);
    }//GEN-LAST:event_btnCloseActionPerformed

    private void btnCloseViewActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseViewActionPerformed
        // Only hides the viewer; the three fields keep their text until the next View overwrites
        // them.
        dlgView.setVisible(false);
    }//GEN-LAST:event_btnCloseViewActionPerformed

    /**
     * Fills the view dialog from model columns 1, 0 and 2 as From, Received and Message. These
     * indices must follow Inbox's column order.
     */
    private void btnViewActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnViewActionPerformed
        int row = tblInbox.getSelectedRow();
        if (row >= 0) {
            // getValueAt takes the view row and a view column, so the sorter's row order and any
            // dragged columns are both accounted for when reading the three cells.
            txtFrom.setText((String) tblInbox.getValueAt(row, tblInbox.convertColumnIndexToView(1)));
            txtReceived.setText((String) tblInbox.getValueAt(row, tblInbox.convertColumnIndexToView(0)));
            txtMsg.setText((String) tblInbox.getValueAt(row, tblInbox.convertColumnIndexToView(2)));
            // Blocks until the viewer's Close button hides it, because dlgView is modal.
            dlgView.setVisible(true);
        } else {
            // Reached only when no row is selected.
            msgBox.showMessageDialog(this,"Please select a message first.", "Message", msgBox.INFORMATION_MESSAGE);
        }
    }//GEN-LAST:event_btnViewActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnClearInbox;
    private JButton btnClose;
    private JButton btnCloseView;
    private JButton btnDelete;
    private JButton btnReply;
    private JButton btnView;
    private JDialog dlgView;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JOptionPane msgBox;
    /**
     * Row and column indices passed to this table are view indices; model column numbers go
     * through convertColumnIndexToView first.
     */
    private JTable tblInbox;
    private JTextField txtFrom;
    private JTextArea txtMsg;
    private JTextField txtReceived;
    // End of variables declaration//GEN-END:variables

}
