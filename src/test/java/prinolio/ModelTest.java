/*
 * Checks the rules the screens depend on without opening them. It covers options saved and loaded
 * with their country code, contact validation and case-blind uniqueness, each data model writing
 * only to its own file, errors for missing files, history lookups and receipts, and the errors
 * ServerScripts gives for gateway answers. Every test starts from freshly reset data, and expect
 * compares the text a CBFException carries.
 */
package prinolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import prinolio.controller.Contacts;
import prinolio.controller.History;
import prinolio.controller.Inbox;
import prinolio.controller.OptionsHandler;
import prinolio.controller.ServerScripts;
import prinolio.model.Contact;
import prinolio.model.Message;
import prinolio.model.Options;
import prinolio.model.SentMessage;

/**
 * The rules the screens rest on: options, contacts, history and the gateway's error answers.
 */
public class ModelTest {

    @Before
    public void freshData() throws Exception {
        TestSupport.resetHome();
    }

    /**
     * Only a CBFException is caught, so the AssertionError from fail and any other exception
     * escape and fail the test. The check is on getError, not getMessage.
     */
    private static void expect(String message, ThrowingRunnable action) throws Exception {
        try {
            action.run();
            fail("expected: " + message);
        } catch (CBFException ex) {
            assertEquals(message, ex.getError());
        }
    }

    /**
     * Unlike Runnable, this lets the lambdas below throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void optionsAreSavedAndReloadedWithTheirCountryCodeInForce() throws Exception {
        Options options = new Options();
        assertEquals(44, options.getCountrycode());
        // Throws, and so fails the test, if the default display name breaks the name rules.
        Validator.checkName(options.getName());
        // Also sets the static Options.defaultCountry to 49.
        options.setCountrycode(49);
        options.setUsername("alice");
        options.setDelreceipts(true);
        new OptionsHandler().setOptions(options);

        // Resetting the static first proves that the reload, not the earlier setter, puts 49 back
        // in force.
        Options.defaultCountry = 44; // as at a new start
        Options loaded = new OptionsHandler().getOptions();
        assertEquals("alice", loaded.getUsername());
        assertTrue(loaded.getDelreceipts());
        assertEquals(49, Options.defaultCountry);
        // A single leading 0 is replaced by the code in force: "0170123456" becomes "49" +
        // "170123456".
        assertEquals("49170123456", new Contact("Emil", "0170123456").getNumber());
        // A leading "00" or "+" is dropped and no code is added, so both forms give the same
        // number.
        assertEquals("33612345678", new Contact("Emil", "0033612345678").getNumber());
        assertEquals("33612345678", new Contact("Emil", "+33612345678").getNumber());
    }

    @Test
    public void contactRulesRefuseBadNamesNumbersAndDuplicates() throws Exception {
        Contacts contacts = new Contacts(CBFUtils.CONTACT_FILE);
        contacts.addContact(new Contact("Bob", "447700900222"));
        contacts.addContact(new Contact("Dan", "447700900444"));
        // Lookup ignores case, so "bob" finds Bob.
        assertEquals("447700900222", contacts.getContact("bob").getNumber());
        // Names clash ignoring case, even when the numbers differ.
        expect("Contact already exist.", () -> contacts.addContact(new Contact("BOB", "447700900333")));
        // Renaming Dan to "bob" collides with Bob, though Dan's number is unchanged.
        expect("Modified contact name conflict with other contact.", () -> contacts.updateContact("Dan", new Contact("bob", "447700900444")));
        expect("Contact not found.", () -> contacts.deleteContact("Zed"));
        expect("Contact name cannot start with a number or a +.", () -> new Contact("1Bob", "447700900222"));
        expect("Contact name cannot contain a comma.", () -> new Contact("Bob,Dan", "447700900222"));
        expect("Invalid mobile number.", () -> new Contact("Eve", "4477"));
        Contact bob = new Contact("Bob", "447700900222");
        // A refused number leaves the contact's old number in place, as the next line checks.
        expect("Invalid mobile number.", () -> bob.setNumber("4477"));
        assertEquals("447700900222", bob.getNumber());
        expect("Display name cannot be only numbers.", () -> Validator.checkName("12345"));
        // This name breaks the rule twice over: it holds spaces and is 15 characters long.
        expect("Display name must be 1 to 11 chars long, alphanumeric and _ only.", () -> Validator.checkName("Too long a name"));
    }

    @Test
    public void contactWithANonAsciiCapitalIsFoundEditedAndDeleted() throws Exception {
        Contacts contacts = new Contacts(CBFUtils.CONTACT_FILE);
        contacts.addContact(new Contact("Émile", "33612345678"));
        // Case is ignored for non-ASCII capitals too, on lookup, duplicate check, update and
        // delete.
        assertNotNull(contacts.getContact("ÉMILE"));
        assertNotNull(contacts.getContact("émile"));
        expect("Contact already exist.", () -> contacts.addContact(new Contact("émile", "33612345670")));
        contacts.updateContact("Émile", new Contact("Émilie", "33612345679"));
        assertEquals("33612345679", contacts.getContact("Émilie").getNumber());
        contacts.deleteContact("Émilie");
        assertNull(contacts.getContact("Émilie"));
    }

    @Test
    public void modelsKeepTheirChangesInTheFileTheyWereMadeOn() throws Exception {
        // The test works on copies under other names. The last two lines show that the default
        // files stay empty.
        File contactFile = new File(CBFUtils.USERHOME, "other-contacts.xml");
        File historyFile = new File(CBFUtils.USERHOME, "other-history.xml");
        Files.copy(Paths.get(CBFUtils.CONTACT_FILE), contactFile.toPath(), REPLACE_EXISTING);
        Files.copy(Paths.get(CBFUtils.HISTORY_FILE), historyFile.toPath(), REPLACE_EXISTING);
        Contacts contacts = new Contacts(contactFile.getPath());
        contacts.addContact(new Contact("Bob", "447700900222"));
        assertEquals(1, contacts.getRowCount());
        History history = new History(historyFile.getPath());
        sent(history, "101", "447700900111", "01-02-2026 10:00:00");
        assertEquals(1, history.getRowCount());
        assertEquals(0, new Contacts(CBFUtils.CONTACT_FILE).getRowCount());
        assertEquals(0, new History(CBFUtils.HISTORY_FILE).getRowCount());
    }

    @Test
    public void aMissingDataFileIsReportedAndEmptyFieldsAreReadAsEmpty() throws Exception {
        String missing = new File(CBFUtils.USERHOME, "missing.xml").getPath();
        // Each model names its own file in the error for a missing path.
        expect("Contact file cannot be accessed.", () -> new Contacts(missing));
        expect("Inbox file cannot be accessed.", () -> new Inbox(missing));
        expect("History file cannot be accessed.", () -> new History(missing));

        // The first contact has an empty Name element, yet row 0 still shows Bob.
        Files.write(Paths.get(CBFUtils.CONTACT_FILE), ("<Contacts><Contact><Name></Name><Number>447700900111</Number></Contact>"
                + "<Contact><Name>Bob</Name><Number>447700900222</Number></Contact></Contacts>").getBytes(StandardCharsets.UTF_8));
        assertEquals("Bob", new Contacts(CBFUtils.CONTACT_FILE).getValueAt(0, 0));
        Inbox inbox = new Inbox(CBFUtils.INBOX_FILE);
        Message empty = new Message();
        empty.setSource("447700900111");
        empty.setMsgtext("");
        // A message with empty text is stored, and reads back as "" rather than null.
        inbox.addMessage(empty);
        assertEquals(1, inbox.getRowCount());
        assertEquals("", inbox.getMessage(empty.getReference()).getMsgtext());
    }

    /**
     * Builds a sent message with the given reference and timestamp, using the one destination as
     * both number and name, then adds it to history.
     */
    private static void sent(History history, String reference, String destination, String timestamp) throws Exception {
        SentMessage message = new SentMessage();
        message.setReference(reference);
        message.setDestinationNum(destination);
        message.setDestinationName(destination);
        message.setSource("Tester");
        message.setMsgtext("Hi");
        message.setTimestamp(timestamp);
        history.addMessage(message);
    }

    @Test
    public void historyFindsMessagesSetsReceiptsAndKeepsTheLastSentTime() throws Exception {
        History history = new History(CBFUtils.HISTORY_FILE);
        sent(history, "101", "447700900111", "01-02-2026 10:00:00");
        // Two rows share reference 101, as one send to two numbers would.
        sent(history, "101", "447700900222", "12-24-2026 18:30:00");
        sent(history, "102", "447700900333", "03-04-2026 09:15:00");

        // Looked up by reference alone, 101 returns the first row added for it.
        assertEquals("447700900111", history.getSentMessage("101").getDestinationNum());
        assertNotNull(history.findMessage("102"));
        assertNull(history.findMessage("103"));
        // A reference plus a number picks one row out of those sharing that reference.
        assertNotNull(history.findMessage("101", "447700900222"));

        // The arrays are parallel: index i of each names one receipt.
        history.setDRStatus(new String[] {"101", "102"}, new String[] {"447700900222", "447700900333"},
                new String[] {"DELIVERED", "FAILED"});
        String statuses = "";
        for (int i = 0; i < history.getRowCount(); i++) {
            statuses += history.getValueAt(i, 1) + "=" + history.getValueAt(i, 6) + " ";
        }
        // The 101 row that no receipt names keeps its initial UNKNOWN.
        assertTrue(statuses, statuses.contains("447700900111=UNKNOWN"));
        assertTrue(statuses, statuses.contains("447700900222=DELIVERED"));
        assertTrue(statuses, statuses.contains("447700900333=FAILED"));
        // A reference absent from history is an error, not ignored.
        expect("Sent message not found in history.", () -> history.setDRStatus("103", "447700900111", "DELIVERED"));

        history.updateLastSentTime();
        assertTrue(History.LastSentAssigned);
        // Timestamps are month-day-year, the order of the parse pattern, and the latest of the
        // three, the second row's, becomes LastSentTime.
        assertEquals(new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse("12-24-2026 18:30:00"), History.LastSentTime);
    }

    @Test
    public void gatewayErrorAnswersBecomeMessages() throws Exception {
        Inbox inbox = new Inbox(CBFUtils.INBOX_FILE);
        History history = new History(CBFUtils.HISTORY_FILE);
        // Each script words a login failure differently, and userLogin passes on the gateway's ERR
        // code as it came.
        expect("Invalid username/password.", () -> ServerScripts.checkIncomingMessage("alice", "wrong", inbox, history));
        expect("Invalid Username or Password.", () -> ServerScripts.getUserBalance("alice", "wrong"));
        expect("ERR -10", () -> ServerScripts.userLogin("alice", "wrong", new Options()));
        expect("Please enter correct code.", () -> ServerScripts.checkCode(TestSupport.USER, TestSupport.PASSWORD, "447700900999", "123"));
        String gateway = System.getProperty("http.proxyPort");
        // With http.proxyPort pointed at a server that answers with an empty body, checkCode
        // reports no response.
        System.setProperty("http.proxyPort", "" + TestSupport.answering(""));
        try {
            expect("NO RESPONSE FROM SERVER.", () -> ServerScripts.checkCode(TestSupport.USER, TestSupport.PASSWORD, "447700900999", "123"));
        } finally {
            // Restored in finally, so later requests reach the usual gateway.
            System.setProperty("http.proxyPort", gateway);
        }
    }
}
