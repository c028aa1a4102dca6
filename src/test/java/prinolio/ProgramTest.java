/*
 * Starts the whole Swing program through Main and drives it with the TestSupport helpers, which
 * find components by field name, click them, answer message boxes and wait for expected states. A
 * security manager installed once for the class records every exit status in EXITS and blocks the
 * exit. This lets a start that quits, a Cancel and the Exit menu all be checked. Later tests read
 * the MainFrame that a2 stores in frame and build on earlier data: the contacts from b, the
 * receipts turned on in f and the four sent messages that i counts.
 */
package prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static prinolio.TestSupport.answer;
import static prinolio.TestSupport.await;
import static prinolio.TestSupport.awaitHidden;
import static prinolio.TestSupport.click;
import static prinolio.TestSupport.codeSentTo;
import static prinolio.TestSupport.dataFile;
import static prinolio.TestSupport.dialog;
import static prinolio.TestSupport.field;
import static prinolio.TestSupport.ok;
import static prinolio.TestSupport.onEdt;
import static prinolio.TestSupport.run;
import static prinolio.TestSupport.showing;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import prinolio.controller.History;
import prinolio.controller.Inbox;
import prinolio.controller.OptionsHandler;
import prinolio.controller.ServerScripts;
import prinolio.model.Options;
import prinolio.view.MainFrame;
import prinolio.view.NotifyWindow;

/**
 * Runs the program as a user would, from prinolio.Main against the stand-in gateway, in the order
 * of the method names: each test goes on from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramTest {

    /** Exit codes the program asked for; a security manager keeps the test JVM alive instead. */
    private static final List<Integer> EXITS = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Null until a2 finds the shown MainFrame; every later test reaches components through it.
     */
    private static MainFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        // Clears the program's home so that a1 and a2 see a first run.
        TestSupport.clearHome();
        System.setSecurityManager(new SecurityManager() {
            // An empty body allows every permission, so the manager changes nothing but exits.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Only a call that passes through Runtime.exit, as System.exit does, is recorded
                // and refused. Any other check for exit goes through.
                for (StackTraceElement caller : Thread.currentThread().getStackTrace()) {
                    if (caller.getClassName().equals("java.lang.Runtime") && caller.getMethodName().equals("exit")) {
                        EXITS.add(status);
                        // The exception makes the exit call fail in the calling thread instead of
                        // ending the JVM.
                        throw new SecurityException("exit " + status);
                    }
                }
            }
        });
    }

    @AfterClass
    public static void stop() {
        // Clears MainFrame.RUNNING, as l does to keep new frames from checking in the background,
        // then removes the manager.
        MainFrame.RUNNING = false;
        System.setSecurityManager(null);
    }

    private static void startMain() {
        // A daemon thread, so a Main still blocked in a modal dialog cannot hold the JVM open
        // after the run.
        Thread main = new Thread(() -> Main.main(new String[0]));
        main.setDaemon(true);
        main.start();
    }

    private static <T> T get(String name) {
        // The result type is inferred at the call site, so a field of another type fails with
        // ClassCastException where it is assigned.
        return field(frame, name);
    }

    private static void type(String fieldName, String text) throws Exception {
        JTextComponent target = get(fieldName);
        run(() -> target.setText(text));
    }

    /** Sends what the main window holds and gives the result box's details once done. */
    private static String send() throws Exception {
        JTextComponent status = get("txtStatus");
        // Emptying the status first keeps the wait below from matching the "Done." of a previous
        // send.
        run(() -> status.setText(""));
        click(frame, "btnSendMsg");
        JDialog box = dialog("Send SMS");
        String details = await("the send to finish", () -> status.getText().contains("Done.") ? status.getText() : null);
        // The result box's Close button is a field of the frame, so it is clicked through frame.
        click(frame, "btnClose");
        awaitHidden(box);
        return details;
    }

    private static int row(JTable table, int column, String value) throws Exception {
        // Scans view rows but reads model values, so column is a model index and moved or sorted
        // columns do not matter. The matching row is selected and its view index returned, and a
        // missing value throws AssertionError.
        return onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                if (value.equals(table.getModel().getValueAt(table.convertRowIndexToModel(i), column))) {
                    table.setRowSelectionInterval(i, i);
                    return i;
                }
            }
            throw new AssertionError(value + " not in the table");
        });
    }

    @Test
    public void a1_leftoverLockAsksWhetherToContinueAndNoExits() throws Exception {
        // A lock file left from before the start makes Main ask whether another copy is running.
        TestSupport.dataFile("").mkdirs();
        assertTrue(dataFile("cbf.lock").createNewFile());
        startMain();
        // No means quit, so exit 0 is requested and blocked.
        assertTrue(answer(JOptionPane.NO_OPTION).contains("already running"));
        await("exit", () -> EXITS.contains(0));
        ok(); // the blocked exit surfaces as an error box
        // Even this early exit leaves all four data files in place.
        for (String name : new String[] {"contacts.xml", "inbox.xml", "history.xml", "cbfsender.bin"}) {
            assertTrue(name, dataFile(name).isFile());
        }
        // The delete succeeds, so the program left in place the lock it did not make.
        assertTrue(dataFile("cbf.lock").delete());
    }

    @Test
    public void a2_firstRunAsksForTheLoginAndSavesIt() throws Exception {
        // Clears the exit code from a1, so the wait below needs a new one.
        EXITS.clear();
        startMain();
        JDialog options = dialog("Options");
        assertTrue(dataFile("cbf.lock").isFile());
        click(options, "btnCancel");
        // The blocked exit leaves the Options dialog open, so the test goes on to fill it in.
        await("exit on cancel", () -> EXITS.contains(0));

        JTextComponent user = field(options, "txtUserName");
        JTextComponent password = field(options, "txtPassword");
        run(() -> {
            user.setText(TestSupport.USER);
            password.setText("wrong");
        });
        click(options, "btnOK");
        // A wrong password is refused with a message box while the Options dialog stays up.
        assertEquals("Invalid username or password.", TestSupport.ok());
        run(() -> password.setText(TestSupport.PASSWORD));
        click(options, "btnOK");
        awaitHidden(options);

        frame = showing(MainFrame.class);
        assertEquals(TestSupport.USER, new OptionsHandler().getOptions().getUsername());
        JLabel balance = get("lblBalance");
        // The expected balance comes straight from ServerScripts, so the label must show the
        // gateway's figure.
        String credit = ServerScripts.getUserBalance(TestSupport.USER, TestSupport.PASSWORD);
        await("the balance", () -> balance.getText().equals("Balance: " + credit));
    }

    @Test
    public void b_contactsAreManagedAndSentTo() throws Exception {
        click(frame, "btnContacts");
        JDialog contacts = dialog("Manage Contacts");
        JDialog prompt = field(contacts, "InputPrompt");
        JTextComponent name = field(contacts, "txtName");
        JTextComponent number = field(contacts, "txtNumber");
        // Paired by index with errors. A leading 0 gets the code 44, a leading + is dropped, a
        // number with a space is refused, a second Carol is taken, and CAROL clashes with it
        // ignoring case.
        String[][] entries = {{"Alice", "07700900111"}, {"Bob", "+447700900222"}, {"Carol", "0044 7700900333"},
            {"Carol", "07700900444"}, {"CAROL", "07700900555"}};
        String[] errors = {null, null, "Invalid mobile number.", null, "Contact already exist."};
        for (int i = 0; i < entries.length; i++) {
            String[] entry = entries[i];
            click(contacts, "btnAdd");
            await("the add prompt", prompt::isShowing);
            run(() -> {
                name.setText(entry[0]);
                number.setText(entry[1]);
            });
            click(contacts, "btnOK");
            if (errors[i] == null) {
                awaitHidden(prompt);
            } else {
                assertEquals(errors[i], ok());
                click(contacts, "btnCancel");
                awaitHidden(prompt);
            }
        }
        JTable table = field(contacts, "tblContact");
        row(table, 0, "Alice");
        // Read before the columns move, view column 1 still holds the number, which now carries 44
        // in place of its leading 0.
        assertEquals("447700900111", onEdt(() -> table.getValueAt(table.getSelectedRow(), 1)));
        // After the move, row() still reads model column 0, so the name lookups below keep
        // matching.
        run(() -> table.moveColumn(0, 1)); // the user drags Name behind the number

        row(table, 0, "Carol");
        click(contacts, "btnEdit");
        await("the edit prompt", prompt::isShowing);
        run(() -> name.setText("Caroline"));
        click(contacts, "btnOK");
        awaitHidden(prompt);
        row(table, 0, "Caroline");
        click(contacts, "btnDelete");
        answer(JOptionPane.YES_OPTION);
        // Carol was renamed and then deleted, leaving Alice and Bob.
        assertEquals(2, (int) onEdt(table::getRowCount));

        run(() -> table.selectAll());
        click(contacts, "jButton1");
        awaitHidden(contacts);
        JTextComponent to = get("txtTo");
        // The names arrive in no fixed order, so they are compared as sets.
        await("Send To", () -> new HashSet<>(Arrays.asList(to.getText().split(","))).equals(new HashSet<>(Arrays.asList("Alice", "Bob"))));
    }

    @Test
    public void c_recipientsCompleteToContactNames() throws Exception {
        JTextComponent to = get("txtTo");
        // Pairs of typed text and expected result; text that starts no name, like the number,
        // stays as typed.
        String[][] typed = {{"al", "Alice"}, {"Alice,b", "Alice,Bob"}, {"0770", "0770"}};
        for (String[] entry : typed) {
            String text = onEdt(() -> {
                to.setText("");
                // Each key replaces the selected completed tail. "a" becomes "Alice" with "lice"
                // selected, then "l" replaces that tail, giving "Al", which completes to "Alice"
                // again.
                for (char c : entry[0].toCharArray()) {
                    to.replaceSelection("" + c);
                }
                return to.getText();
            });
            assertEquals(entry[1], text);
        }
        // Inserting "Al" at once completes it to "Alice" and leaves the added "ice" selected.
        assertEquals("ice", onEdt(() -> {
            to.setText("");
            to.replaceSelection("Al");
            return to.getSelectedText();
        }));
    }

    @Test
    public void d1_sendGoesToContactsAndNumbersAndIntoHistory() throws Exception {
        JLabel balance = get("lblBalance");
        // The label reads "Balance: <credit> credits", so the second word is the number.
        double credit = Double.parseDouble(balance.getText().split(" ")[1]);
        // One contact name and one raw number; the details show the number with 44 in place of its
        // leading 0.
        type("txtTo", "Alice, 07700900555");
        type("txtMessage", "Hello there");
        List<String> offEdt = Collections.synchronizedList(new ArrayList<String>());
        // Records any change to these three components made off the event thread; the assertion
        // after the send needs none.
        PropertyChangeListener check = e -> {
            if (!EventQueue.isDispatchThread()) {
                offEdt.add(e.getPropertyName());
            }
        };
        for (String name : new String[] {"lblResult", "lblStatus", "proStatus"}) {
            ((JComponent) get(name)).addPropertyChangeListener(check);
        }
        String details = send();
        assertTrue(offEdt.toString(), offEdt.isEmpty());
        // "(?s)" lets .* cross lines, and Alice's line must come before the number's.
        assertTrue(details, details.matches("(?s).*Message Sent to: Alice, Ref# \\d+.*Message Sent to: 447700900555, Ref# \\d+.*"));
        History history = get("history");
        assertEquals(2, history.getRowCount());
        for (int i = 0; i < 2; i++) {
            // Column 6 is the receipt status, UNKNOWN after sending, and column 5 is false while
            // receipts are off. Test g sees true there after f turns them on.
            assertEquals("UNKNOWN", history.getValueAt(i, 6));
            assertEquals("false", history.getValueAt(i, 5));
        }
        // Two recipients of this short message take 2 credits off. Locale.ROOT keeps the decimal
        // point a dot in any default locale.
        await("the balance after sending", () -> balance.getText().equals(String.format(java.util.Locale.ROOT, "Balance: %.2f credits", credit - 2)));
        JLabel result = get("lblResult");
        assertEquals("All messages sent successfully", result.getText());
    }

    @Test
    public void d2_sendRefusesBadRecipientsAndEmptyMessages() throws Exception {
        // Each row holds recipients, message and the expected refusal. Eleven numbers pass the
        // limit of ten, Zed is no contact, and 0123 is no valid number.
        String[][] cases = {{"", "Hi", "Please add recipients."},
            {"1,2,3,4,5,6,7,8,9,10,11", "Hi", "Too many recipients. Only 10 recipients allowed at a time."},
            {"Alice", "", "Please enter a message."},
            {"Zed", "Hi", "Contact 'Zed' not found."},
            {"0123", "Hi", "Invalid mobile number."}};
        for (String[] entry : cases) {
            type("txtTo", entry[0]);
            type("txtMessage", entry[1]);
            click(frame, "btnSendMsg");
            // Each refusal is a message box shown before anything is sent; ok dismisses it and
            // gives its text.
            assertEquals(entry[2], ok());
        }
    }

    @Test
    public void e_messageCounterFollowsTheTextAndClearEmptiesIt() throws Exception {
        JLabel chars = get("lblCharCount");
        JLabel count = get("lblMessageCount");
        // Pairs of length and part count. Up to 160 characters is one part, and beyond that parts
        // hold 153 each, so 306 fits in two, 307 needs three, and the cap of 459 is three parts.
        int[][] lengths = {{160, 1}, {161, 2}, {306, 2}, {307, 3}};
        for (int[] entry : lengths) {
            type("txtMessage", "x".repeat(entry[0]));
            assertEquals("Characters: " + entry[0] + "/459", onEdt(chars::getText));
            assertEquals("Message Count: " + entry[1], onEdt(count::getText));
        }
        type("txtTo", "Alice");
        click(frame, "btnClear");
        JTextComponent to = get("txtTo");
        JTextComponent message = get("txtMessage");
        await("cleared", () -> to.getText().isEmpty() && message.getText().isEmpty());
        // The counter follows the cleared text back to zero.
        assertEquals("Characters: 0/459", onEdt(chars::getText));
    }

    /** Picks a menu item, which opens a modal dialog, and gives that dialog. */
    private static JDialog openFromMenu(String item, String title) {
        click(frame, item);
        return dialog(title);
    }

    @Test
    public void f_optionsChangeSettingsAndRegisterASenderNumber() throws Exception {
        JDialog options = openFromMenu("mnuOptOptions", "Options");
        run(() -> {
            ((JTextComponent) field(options, "txtCountryCode")).setText("49");
            ((AbstractButton) field(options, "chkReceipts")).setSelected(true);
            ((AbstractButton) field(options, "rdbName")).doClick();
            ((JTextComponent) field(options, "txtName")).setText("Tester");
        });
        click(options, "btnOK");
        awaitHidden(options);
        Options saved = new OptionsHandler().getOptions();
        assertEquals(49, saved.getCountrycode());
        assertTrue(saved.getDelreceipts());
        assertEquals("Tester", saved.getName());
        // Saving also put 49 in force as the default country.
        assertEquals(49, Options.defaultCountry);

        JDialog again = openFromMenu("mnuOptOptions", "Options");
        JTextComponent mobile = field(again, "txtMobile");
        run(() -> {
            ((AbstractButton) field(again, "rdbNumber")).doClick();
            // With country code 49 in force, submitting turns the leading 0 into 49, as the next
            // checks show.
            mobile.setText("01701234567");
        });
        click(again, "btnSubmit");
        assertTrue(ok().startsWith("A code has been sent"));
        assertEquals("491701234567", onEdt(mobile::getText));
        JTextComponent pin = field(again, "txtPin");
        // Picks a pin that differs from the code sent, whichever that code is.
        run(() -> pin.setText("000000".equals(codeSentTo("491701234567")) ? "111111" : "000000"));
        click(again, "btnPinOK");
        assertEquals("Please enter correct code.", ok());
        run(() -> pin.setText(codeSentTo("491701234567")));
        click(again, "btnPinOK");
        assertTrue(ok().startsWith("Congratulations!"));
        click(again, "btnOK");
        awaitHidden(again);
        assertEquals("491701234567", new OptionsHandler().getOptions().getMobilenumber());

        // Sends to Bob, a contact since b, while the number just registered is saved in the
        // options.
        type("txtTo", "Bob");
        type("txtMessage", "From my phone");
        assertTrue(send().contains("Message Sent to: Bob, Ref#"));

        JDialog last = openFromMenu("mnuOptOptions", "Options");
        // Removing the number empties the field, and the name is filled in again before OK.
        click(last, "btnRemoveMobile");
        await("number removed", () -> ((JTextComponent) field(last, "txtMobile")).getText().isEmpty());
        run(() -> ((JTextComponent) field(last, "txtName")).setText("Tester"));
        click(last, "btnOK");
        awaitHidden(last);
        assertNull(new OptionsHandler().getOptions().getMobilenumber());

        // A number that is verified but then cancelled must not be saved.
        JDialog cancelled = openFromMenu("mnuOptOptions", "Options");
        run(() -> {
            ((AbstractButton) field(cancelled, "rdbNumber")).doClick();
            ((JTextComponent) field(cancelled, "txtMobile")).setText("491701234568");
        });
        click(cancelled, "btnSubmit");
        ok();
        run(() -> ((JTextComponent) field(cancelled, "txtPin")).setText(codeSentTo("491701234568")));
        click(cancelled, "btnPinOK");
        assertTrue(ok().startsWith("Congratulations!"));
        click(cancelled, "btnCancel");
        awaitHidden(cancelled);
        // Nor is a number that is typed without verification when OK is pressed.
        JDialog reopened = openFromMenu("mnuOptOptions", "Options");
        run(() -> {
            ((AbstractButton) field(reopened, "rdbNumber")).doClick();
            ((JTextComponent) field(reopened, "txtMobile")).setText("491709999999");
        });
        click(reopened, "btnOK");
        awaitHidden(reopened);
        assertNull(new OptionsHandler().getOptions().getMobilenumber());
    }

    @Test
    public void g_incomingTextsReachTheInboxAndReceiptsTheHistory() throws Exception {
        // Receipts have been on since f, so this send asks for one.
        type("txtTo", "Alice");
        type("txtMessage", "Receipt please");
        send();
        // Three incoming texts arrive, one of them empty, and the inbox must still keep it.
        TestSupport.phone("447700900444", "");
        TestSupport.phone("447700900222", "First text");
        TestSupport.phone("447700900333", "Second text");
        click(frame, "btnChkIncoming");
        Inbox inbox = get("inbox");
        // Arrival order is not fixed, so the texts are checked with containsAll; the empty one
        // reads as the number and a colon.
        await("the texts in the inbox", () -> inbox.getRowCount() == 3);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            texts.add(inbox.getValueAt(i, 1) + ":" + inbox.getValueAt(i, 2));
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("447700900444:", "447700900222:First text", "447700900333:Second text")));
        History history = get("history");
        await("the receipt in history", () -> {
            for (int i = 0; i < history.getRowCount(); i++) {
                // Column 7 holds the message text. The row found must show a receipt asked for in
                // column 5 and DELIVERED in column 6.
                if ("Receipt please".equals(history.getValueAt(i, 7))) {
                    return "true".equals(history.getValueAt(i, 5)) && "DELIVERED".equals(history.getValueAt(i, 6));
                }
            }
            return false;
        });
        // A NotifyWindow must be found showing after the check.
        showing(NotifyWindow.class);
    }

    @Test
    public void h_inboxViewsRepliesDeletesAndClears() throws Exception {
        JDialog inbox = openFromMenu("mnuOptInbox", "Inbox");
        JTable table = field(inbox, "tblInbox");
        // Moving the view column leaves model indexes alone, so row() still reads the sender in
        // model column 1.
        run(() -> table.moveColumn(0, 3)); // the user drags Received to the end
        int row = row(table, 1, "447700900222");
        click(inbox, "btnView");
        JDialog view = field(inbox, "dlgView");
        await("the message view", view::isShowing);
        assertEquals("447700900222", onEdt(((JTextComponent) field(inbox, "txtFrom"))::getText));
        // The received time shown in the view dialog matches model column 0 of the chosen row.
        assertEquals(onEdt(() -> table.getModel().getValueAt(table.convertRowIndexToModel(row), 0)), onEdt(((JTextComponent) field(inbox, "txtReceived"))::getText));
        assertEquals("First text", onEdt(((JTextComponent) field(inbox, "txtMsg"))::getText));
        click(inbox, "btnCloseView");
        awaitHidden(view);
        // Reply closes the inbox and puts the sender's number into the recipients field.
        click(inbox, "btnReply");
        awaitHidden(inbox);
        JTextComponent to = get("txtTo");
        await("the reply address", () -> to.getText().equals("447700900222"));

        // The button shows the same dialog again, so inbox and table still refer to it.
        click(frame, "btnInbox");
        dialog("Inbox");
        row(table, 1, "447700900333");
        // This delete takes no confirmation, unlike the one in history.
        click(inbox, "btnDelete");
        await("one deleted", () -> table.getRowCount() == 2);
        clearAllAndClose(inbox, table, "btnClearInbox");
    }

    @Test
    public void i_historyViewsDeletesAndClears() throws Exception {
        // The dialog's title starts with a space.
        JDialog history = openFromMenu("mnuOptViewHistory", " History");
        JTable table = field(history, "tblHistory");
        int rows = onEdt(table::getRowCount);
        // There have been four sends so far: two in d1, one to Bob in f and one in g.
        assertEquals(4, rows);
        run(() -> table.moveColumn(0, 7)); // the user drags Sent to the end
        row(table, 7, "From my phone");
        click(history, "btnViewMsg");
        JDialog view = dialog("Sent Message");
        assertEquals("From my phone", onEdt(((JTextComponent) field(history, "txtMsg"))::getText));
        click(history, "btnCloseView");
        awaitHidden(view);
        // Delete in history asks for a Yes first.
        click(history, "btnDelete");
        answer(JOptionPane.YES_OPTION);
        await("one deleted", () -> table.getRowCount() == rows - 1);
        clearAllAndClose(history, table, "btnClearHistory");
    }

    /** Clear all, confirmed with Yes, empties the table; Close hides the dialog. */
    private static void clearAllAndClose(JDialog dialog, JTable table, String clearButton) throws Exception {
        // Shared by h and i, which pass the name of their own clear button.
        click(dialog, clearButton);
        answer(JOptionPane.YES_OPTION);
        await("all cleared", () -> table.getRowCount() == 0);
        click(dialog, "btnClose");
        awaitHidden(dialog);
    }

    @Test
    public void j_minimiseAndIconifyHideTheWindow() throws Exception {
        click(frame, "mnuMinimize");
        await("hidden by Minimise", () -> !frame.isVisible());
        run(() -> frame.setVisible(true));
        // The iconify event alone hides the frame, and this is checked at once, without waiting.
        run(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_ICONIFIED)));
        assertFalse(frame.isVisible());
        run(() -> frame.setVisible(true));
    }

    @Test
    public void k_aboutBoxAndHelpAddresses() throws Exception {
        JDialog about = openFromMenu("mnuOptAbout", "About");
        // The About box's close button is a frame field named jButton12.
        click(frame, "jButton12");
        awaitHidden(about);
        Options options = get("options");
        // Both help addresses point at the local server on TestSupport.PORT.
        assertEquals("http://localhost:" + TestSupport.PORT + "/home", options.getCbfHome());
        assertEquals("http://localhost:" + TestSupport.PORT + "/support", options.getSupportUrl());
    }

    @Test
    public void l_laterStartsCheckTheLoginAndAnnounceUpdates() throws Exception {
        MainFrame.RUNNING = false; // no background checks from the frames made here
        java.awt.EventQueue.invokeLater(() -> new MainFrame().setVisible(true));
        // A new frame opened at this point announces an update, and answering No declines it.
        assertTrue(answer(JOptionPane.NO_OPTION).startsWith("Software update found."));

        OptionsHandler handler = new OptionsHandler();
        Options saved = handler.getOptions();
        // A saved wrong password makes the next start show the Options dialog, and cancelling it
        // leads to the login error.
        saved.setPassword("wrong");
        handler.setOptions(saved);
        java.awt.EventQueue.invokeLater(() -> new MainFrame().setVisible(true));
        JDialog options = dialog("Options");
        click(options, "btnCancel");
        awaitHidden(options);
        assertEquals("Invalid Username or Password.", ok());
        // The working password is saved back.
        saved.setPassword(TestSupport.PASSWORD);
        handler.setOptions(saved);
    }

    @Test
    public void m_exitRemovesTheLockFile() throws Exception {
        EXITS.clear();
        // The lock from a2 is still there before Exit.
        assertTrue(dataFile("cbf.lock").isFile());
        click(frame, "mnuOptExit");
        await("exit", () -> EXITS.contains(0));
        // Exit removes the lock before its exit call is blocked.
        assertFalse(dataFile("cbf.lock").exists());
    }
}
