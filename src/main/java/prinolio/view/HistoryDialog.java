/*
 * Shows the sent-message history as a sortable table whose model is the History passed to the
 * constructor, with buttons to view, delete, clear and close. The constructor stores that model
 * before building the widgets, then installs a row sorter and collapses several columns that stay
 * in the column model. Each row handler reads cells through the JTable, using the view row and a
 * model column number converted to its view position, so sorting and column dragging do not change
 * which values it gets. Delete and clear go back to the same History object after a confirmation
 * prompt, and their failures are logged rather than shown. Viewing opens a second modal dialog
 * that is built once and reused.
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
import javax.swing.table.TableColumn;

import prinolio.CBFException;
import prinolio.CBFUtils;
import prinolio.controller.History;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Holds one History for its whole life; there is no setter, so showing a different model takes a
 * new dialog.
 */
public class HistoryDialog extends JDialog {

    /**
     * Serves both as the table's model and as the target of deleteMessage and clearHistory, so
     * every edit goes to the same object the table reads from.
     */
    private History history;

    /** Creates new form HistoryDialog */
    public HistoryDialog(History pHistory) {
        // Must be assigned before initComponents, which hands it to tblHistory.setModel; JTable
        // rejects a null model with IllegalArgumentException.
        history = pHistory;
        initComponents();
        // Installs a TableRowSorter over the model set in initComponents, so header clicks reorder
        // the view; from here on view row numbers differ from model row numbers, and the handlers
        // rely on JTable.getValueAt to translate them.
        tblHistory.setAutoCreateRowSorter(true);
        // hide the columns that are only used internally
        String[] collist = {"Reference","Destination","DR","From", "Message"};
        for (String colname : collist) {
            TableColumn col = tblHistory.getColumn(colname);
            // The columns are collapsed rather than removed, so they stay in the column model,
            // convertColumnIndexToView still finds them, and their cells can still be read;
            // locking resize keeps users from dragging them back open.
            col.setResizable(false);
            col.setMaxWidth(0);
            col.setMinWidth(0);
            col.setPreferredWidth(0);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Used only to reach JOptionPane's static dialog methods; this instance is never shown
        // itself.
        msgBox = new JOptionPane();
        // A separate modal dialog for the full text of one message, built once here and refilled
        // on every View Message click.
        dlgView = new JDialog();
        jPanel3 = new JPanel();
        jScrollPane2 = new JScrollPane();
        txtMsg = new JTextArea();
        btnCloseView = new JButton();
        jPanel1 = new JPanel();
        btnDelete = new JButton();
        btnClearHistory = new JButton();
        btnViewMsg = new JButton();
        btnClose = new JButton();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tblHistory = new JTable();

        dlgView.setTitle("Sent Message");
        // Starts the viewer at 371 by 240, a little taller than its 223 minimum, and
        // setResizable(false) below keeps that size once shown.
        dlgView.setBounds(new Rectangle(0, 0, 371, 240));
        dlgView.setMinimumSize(new Dimension(371, 223));
        dlgView.setModal(true);
        dlgView.setResizable(false);
        dlgView.setLocationRelativeTo(this);

        jScrollPane2.setBorder(BorderFactory.createTitledBorder("Message"));

        txtMsg.setColumns(20);
        // Read-only with word wrapping, so long messages wrap at word boundaries inside the scroll
        // pane instead of scrolling sideways.
        txtMsg.setEditable(false);
        txtMsg.setLineWrap(true);
        txtMsg.setRows(5);
        txtMsg.setWrapStyleWord(true);
        txtMsg.setBorder(null);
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
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 351, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, btnCloseView, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 139, Short.MAX_VALUE)
                .add(18, 18, 18)
                .add(btnCloseView, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        GroupLayout dlgViewLayout = new GroupLayout(dlgView.getContentPane());
        dlgView.getContentPane().setLayout(dlgViewLayout);
        dlgViewLayout.setHorizontalGroup(dlgViewLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        dlgViewLayout.setVerticalGroup(dlgViewLayout.createParallelGroup(GroupLayout.LEADING)
            .add(dlgViewLayout.createSequentialGroup()
                .add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(26, Short.MAX_VALUE))
        );

        setTitle(" History");
        setFocusCycleRoot(false);
        setLocationByPlatform(true);
        setMinimumSize(new Dimension(408, 418));
        // Modal: a caller's setVisible(true) does not return until btnCloseActionPerformed hides
        // this dialog.
        setModal(true);

        btnDelete.setText("Delete");
        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });

        btnClearHistory.setText("Clear History");
        btnClearHistory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearHistoryActionPerformed(evt);
            }
        });

        btnViewMsg.setText("View Message");
        btnViewMsg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnViewMsgActionPerformed(evt);
            }
        });

        btnClose.setText("Close");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);

        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(btnDelete)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(btnClearHistory)
                .addPreferredGap(LayoutStyle.RELATED, 24, Short.MAX_VALUE)
                .add(btnViewMsg)
                .add(18, 18, 18)
                .add(btnClose)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnDelete)
                    .add(btnViewMsg)
                    .add(btnClose)
                    .add(btnClearHistory))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.setBorder(BorderFactory.createTitledBorder("History"));

        jScrollPane1.setBorder(null);

        // The table takes its rows and column names straight from history; its columns are created
        // from the model here, which is why the constructor can look them up only after
        // initComponents returns.
        tblHistory.setModel(history);
        jScrollPane1.setViewportView(tblHistory);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);

        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(10, 10, 10)
                        .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(11, 11, 11))
        );

        // Sizes the dialog from the preferred sizes of the layouts built above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnViewMsgActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnViewMsgActionPerformed
        // This table allows multiple selection, so getSelectedRow gives the lowest selected view
        // row; a result of -1 means nothing is selected, and the click is then ignored without any
        // message.
        int row = tblHistory.getSelectedRow();
        if (row != -1) {
            // Model column 7 is found at its view position, wherever the user dragged it.
            txtMsg.setText((String) tblHistory.getValueAt(row, tblHistory.convertColumnIndexToView(7)));
            // The viewer is modal, so this call blocks until its Close button hides it.
            dlgView.setVisible(true);
        }
    }//GEN-LAST:event_btnViewMsgActionPerformed

    private void btnCloseViewActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseViewActionPerformed
        dlgView.setVisible(false);
    }//GEN-LAST:event_btnCloseViewActionPerformed

    private void btnClearHistoryActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearHistoryActionPerformed
        // Only YES_OPTION clears; No, or closing the prompt with the window button, which returns
        // CLOSED_OPTION, leaves the history as it is.
        int answer = msgBox.showConfirmDialog(this, "Are you sure you want to delete all messages in history?", "Confirm Delete All", msgBox.YES_NO_OPTION, msgBox.WARNING_MESSAGE);
        if (answer == msgBox.YES_OPTION) {
            try {
                history.clearHistory();
            } catch (CBFException ex) {
                // The failure is only logged; unlike the inbox handlers, the user gets no error
                // dialog.
                CBFUtils.log.severe(ex.getError());
            }
        }
    }//GEN-LAST:event_btnClearHistoryActionPerformed

    private void btnDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDeleteActionPerformed
        // Only one message is deleted per click, the lowest selected view row, even when several
        // rows are highlighted.
        int row = tblHistory.getSelectedRow();
        String uref;
        String dest;
        if (row >= 0) {
            // The prompt is modal, so the selection read above cannot change before the cells are
            // read below.
            int answer = msgBox.showConfirmDialog(this, "Are you sure you want to delete selected message from history?", "Confirm Delete", msgBox.YES_NO_OPTION, msgBox.WARNING_MESSAGE);
            if (answer == msgBox.YES_OPTION) {
                try {
                    // Model columns 4 and 1, found at their view positions. Both values go to
                    // deleteMessage, so any change to History's column order has to be mirrored
                    // here.
                    uref = (String) tblHistory.getValueAt(row, tblHistory.convertColumnIndexToView(4));
                    dest = (String) tblHistory.getValueAt(row, tblHistory.convertColumnIndexToView(1));
                    history.deleteMessage(uref, dest);
                } catch (CBFException ex) {
                    CBFUtils.log.severe(ex.getError());
                }
            }
        } else {
            // Reached only when no row is selected.
            msgBox.showMessageDialog(this, "Please select a message first.", "", msgBox.INFORMATION_MESSAGE);
        }
    }//GEN-LAST:event_btnDeleteActionPerformed

    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        // Hides rather than disposes, so the owner can show this same instance again with its
        // model and sorter intact.
        this.setVisible(false);
    }//GEN-LAST:event_btnCloseActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnClearHistory;
    private JButton btnClose;
    private JButton btnCloseView;
    private JButton btnDelete;
    private JButton btnViewMsg;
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
    private JTable tblHistory;
    private JTextArea txtMsg;
    // End of variables declaration//GEN-END:variables
}
