package prinolio.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Small undecorated popup near the bottom right of the screen that tells of an incoming message or
 * a delivery receipt. It closes by itself after a few seconds or on a click.
 */
public class NotifyWindow extends JWindow {

    private static final int SHOWTIME = 6000;

    /**
     * Shows the popup with title and text; receipt picks the heading of a delivery receipt rather
     * than that of a message.
     */
    public void setVisible(final boolean visible, final String title, final String text, final boolean receipt) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (!visible) {
                    dispose();
                    return;
                }
                JLabel heading = new JLabel(receipt ? title : "Message from " + title);
                JTextArea body = new JTextArea(text, 3, 22);
                body.setEditable(false);
                body.setLineWrap(true);
                body.setWrapStyleWord(true);
                JPanel panel = new JPanel(new BorderLayout(4, 4));
                panel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color.GRAY),
                        BorderFactory.createEmptyBorder(6, 6, 6, 6)));
                panel.add(heading, BorderLayout.NORTH);
                panel.add(new JScrollPane(body), BorderLayout.CENTER);
                setContentPane(panel);
                MouseAdapter close = new MouseAdapter() {
                    public void mouseClicked(MouseEvent evt) {
                        dispose();
                    }
                };
                panel.addMouseListener(close);
                body.addMouseListener(close);
                setAlwaysOnTop(true);
                pack();
                Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
                setLocation(screen.x + screen.width - getWidth() - 10, screen.y + screen.height - getHeight() - 10);
                NotifyWindow.super.setVisible(true);
                Timer timer = new Timer(SHOWTIME, evt -> dispose());
                timer.setRepeats(false);
                timer.start();
            }
        });
    }
}
