/*
 * Starts the application: initConfig prepares the storage files, createLockFile takes the lock,
 * and an existing lock makes the user confirm before MainFrame starts. Any exception in these
 * steps ends in an error dialog instead of the main window.
 */
package prinolio;

import javax.swing.JOptionPane;

import prinolio.view.MainFrame;

/**
 * Main entry point of the application.
 */
public class Main {

    public static void main(String[] args) {


        boolean running = false;

        try {
            CBFUtils.initConfig();
            try {
                CBFUtils.createLockFile();
            } catch (CBFException ex) {
                // Only ALREADY_RUNNING can be recovered from here; other lock errors go to the
                // outer handler.
                if (ex.getErrorCode() == CBFException.ECODE.ALREADY_RUNNING) {
                    running = true;
                } else {
                    throw ex;
                }
            }

            if (running) {
                int ans = JOptionPane.showConfirmDialog(null,
                        "Application already running or exited abnormally at last run. Continue?",
                        "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
 
                // Closing the dialog returns CLOSED_OPTION rather than NO_OPTION, so it carries on
                // as if Yes were chosen.
                if (ans == JOptionPane.NO_OPTION) {
                    System.exit(0);
                }
            }

            MainFrame.main(args);

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();

        }

    }
}
