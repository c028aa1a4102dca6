/*
 * Calls SendSMS directly, without the screens. It covers client types on initialise, sends to one
 * number and to lists, a hand-built SMS with optional fields and a bad destination, and the error
 * texts for gateway answers and broken replies. Login runs before each test, so the credentials
 * one test changes never reach the next.
 */
package TALTATIX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import prinolio.TestSupport;

/**
 * SendSMS used as a library against the stand-in gateway.
 */
public class SendSMSTest {

    @Before
    public void login() throws Exception {
        TestSupport.resetHome(); // starts the gateway
        SendSMS.initialise(TestSupport.USER, TestSupport.PASSWORD, "H");
    }

    /**
     * Makes count distinct numbers by padding the index to five digits after a fixed prefix, so
     * index 12 ends in "00012".
     */
    private static String[] numbers(int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = "4477009" + String.format("%05d", i);
        }
        return numbers;
    }

    /**
     * Passes only when sendSMS throws SMSClientException with the given text behind the
     * "(sendSMS@SendSMS) " prefix; a normal return counts as a failure.
     */
    private static void expect(String message, SMS sms) {
        try {
            SendSMS.sendSMS(sms);
            fail("expected: " + message);
        } catch (SMSClientException ex) {
            assertEquals("(sendSMS@SendSMS) " + message, ex.getMessage());
        }
    }

    @Test
    public void initialiseTakesOnlyKnownClientTypes() throws Exception {
        // Like "H" in login, each of these types is taken without an exception.
        for (String type : new String[] {"S", "D", "M"}) {
            SendSMS.initialise("u", "p", type);
        }
        try {
            SendSMS.initialise("u", "p", "X");
            fail("client type X was taken");
        } catch (SMSClientException ex) {
            assertTrue(ex.getMessage().contains("System type must be one of"));
        }
    }

    @Test
    public void sendsToOneNumberAndToManyInBatchesOfTen() throws Exception {
        assertTrue(SendSMS.sendSMS("447700900111", "Tester", "Hello") > 0);
        // Ten fills one batch exactly, twelve spills two numbers into a second batch, and twenty
        // fills two. Each case must give one distinct positive id per number.
        for (int count : new int[] {10, 12, 20}) {
            int[] replies = SendSMS.sendSMS(numbers(count), "Tester", "Hello");
            assertEquals(count, replies.length);
            HashSet<Integer> ids = new HashSet<>();
            for (int reply : replies) {
                assertTrue(reply > 0);
                ids.add(reply);
            }
            assertEquals(count, ids.size());
        }
    }

    @Test
    public void sendsAPreparedSmsAndReportsInvalidDestinations() throws Exception {
        SMS sms = new SMS();
        sms.setDestination(new String[] {"447700900111", "12"});
        sms.setSourceAddr("Tester");
        sms.setSourceAddrTON("5");
        // Non-ASCII letters and an ampersand go through the URL encoding of SMS.toString.
        sms.setMessage("Grüße & more");
        sms.setUserReference("77");
        int[] replies = SendSMS.sendSMS(sms);
        assertTrue(replies[0] > 0);
        // Replies follow destination order. The too-short number gets INVALID_DEST while the valid
        // one still gets an id.
        assertEquals(SendSMS.INVALID_DEST, replies[1]);
    }

    @Test
    public void gatewayErrorsBecomeMessages() throws Exception {
        // An empty SMS renders as "", which is reported as missing fields.
        expect("Required field or fields missing", new SMS());
        SMS sms = new SMS();
        sms.setDestination(numbers(1));
        sms.setSourceAddr("447700900999");
        sms.setMessage("Hi");
        sms.setSourceAddrTON("1");
        sms.setScode("000000");
        expect("Bad request message from server", sms);
        sms.setSourceAddrTON("5");
        sms.setDestination(numbers(200));
        sms.setMessage("x".repeat(400));
        expect("Credit too low, payment is required", sms);
        // With the same costly SMS, a wrong password is reported rather than the low credit.
        SendSMS.initialise(TestSupport.USER, "wrong");
        expect("Invalid username / password", sms);
    }

    @Test
    public void anAnswerWithoutStatusOrACutConnectionIsAnError() throws Exception {
        // Paired by index with errors. A body without a status comes first, then null, which comes
        // out as a reset connection with no prefix.
        String[] answers = {"Service busy\n", null};
        String[] errors = {"(sendSMS@SendSMS) No status from server", "Connection reset"};
        try {
            for (int i = 0; i < answers.length; i++) {
                SendSMS.setURL("http://127.0.0.1:" + TestSupport.answering(answers[i]) + "/HTTPSMS");
                try {
                    SendSMS.sendSMS("447700900111", "Tester", "Hi");
                    fail("taken as sent: " + answers[i]);
                } catch (SMSClientException ex) {
                    assertEquals(errors[i], ex.getMessage());
                }
            }
        } finally {
            // The finally block puts the usual gateway address back even when an assertion fails.
            SendSMS.setURL("http://gateway/HTTPSMS");
        }
    }
}
