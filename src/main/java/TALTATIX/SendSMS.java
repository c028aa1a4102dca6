/*
 * Sends one message text to one or many destinations through an HTTP gateway, using account
 * details that initialise keeps in static fields. A destination list is cut into batches of
 * BATCHSENDSIZE. Each batch becomes an SMS object whose text form is added to a query string with
 * the client type, username and password. The gateway's OK line is then parsed into integer
 * statuses. Destinations reported as RETRIED_AND_FAILED are resent once, an HTTP 500 causes one
 * resend of the whole request, and other failures surface as SMSClientException.
 */
package TALTATIX;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a simple interface for sending SMS messages. To use, call initialise with the account
 * username and password and then call sendSMS. It can take an array of destinations in order to send
 * a single message to multiple recipients; these are sent in batches of BATCHSENDSIZE.
 */
public class SendSMS
{
    public static final int     INVALID_DEST	= -15;
    /**
     * This per-destination status makes the array form of sendSMS resend that destination once, in
     * a second request that holds only the batch's failed numbers.
     */
    public static final int 	RETRIED_AND_FAILED	= -20;
    /**
     * The two-argument initialise passes this default client type; any client type must be one of
     * H, S, D or M.
     */
    public static final String 	HTTP			= "H";

    /**
     * Every send shares these, and they stay null until initialise succeeds; the request builder
     * reads them directly, so initialise has to run before the first send.
     */
    private static String 	username;
    private static String 	password;
    private static String 	clientType;
    /**
     * Each request's query string is appended to this base; setURL replaces it for every later
     * send.
     */
    private static String 	hostURL = "http://sms1.cardboardfish.com:9001/HTTPSMS";

    /**
     * This is the largest number of destinations in one request, and also the step by which the
     * batch start index advances.
     */
    public static final int BATCHSENDSIZE =10;
    
    /**
     * Every member is static, so the class is never instantiated.
     */
    private SendSMS()
    {

    }

    /**
     * Nothing is checked here; a malformed value only shows up at send time as the bad server URL
     * exception.
     */
    public static void setURL(String hostURL)
    {
        SendSMS.hostURL = hostURL;
    }

    public static int initialise(String username, String password) throws SMSClientException
    {
        return initialise(username, password, HTTP);
    }

    public static int initialise(String username, String password, String clientType) throws SMSClientException
    {
        if (username == null || password == null)
            throw new SMSClientException("initialise@SendSMS: Username and password cannot be null");

        // The pattern must match the whole string, so exactly one of the four capital letters is
        // accepted; "HS" or "h" is rejected.
        if (clientType == null || !clientType.matches("[HSDM]"))
        {
            throw new SMSClientException("initialise@SendSMS: System type must be one of \"H\", \"S\", \"D\" or \"M\"");
        }
        else
        {
            // The fields are set only after both checks pass, so a rejected call leaves earlier
            // settings in place.
            setUsername(username);
            setPassword(password);
            setClientType(clientType);
        }
        
        // Success always returns 0; every failure throws instead.
        return 0;
    }

    private static void setUsername(String username)
    {
        SendSMS.username = username;
    }

    private static void setPassword(String password)
    {
        SendSMS.password = password;
    }

    private static void setClientType(String clientType)
    {
        SendSMS.clientType = clientType;
    }

    /**
     * Wraps the single destination in a one-element array and returns the first status from the
     * array form.
     */
    public static int sendSMS(String destination, String source, String message) throws SMSClientException
    {
        if (destination == null || source == null || message == null)
            throw new SMSClientException("sendSMS@SendSMS: destination, source and message must be given");

        String[] destinations = {destination};
        int[] result = sendSMS(destinations, source, message);
        return result[0];
    }

    /**
     * Statuses are filled batch by batch into one array, in the same order as the input
     * destinations.
     */
    public static int[] sendSMS(String[] destinations, String source, String message) throws SMSClientException
    {
        if (destinations != null) {

            int dl = destinations.length; //Size of array.
            int[] replies = new int[dl]; //Array of replies
            // This is ceiling division: 23 destinations give (22 / 10) + 1 = 3 batches of 10, 10
            // and 3. An empty array gives (-1 / 10) + 1 = 1, because integer division truncates to
            // 0, so one batch of size zero is still sent.
            int batches = ((dl - 1)/BATCHSENDSIZE) + 1; //Total number of batches
            int base = 0; //Base reference counter

            //Batches are run below
            while(batches > 0){
                int bsize;
                //Determine size of batch. Last batch is special. All others are standardised.
                if(batches == 1) {
                    // The last batch takes whatever the full batches left, e.g. 23 - 20 = 3.
                    bsize = dl - base;
                }else{
                    bsize = BATCHSENDSIZE;
                }

                //Creates array of phonenumbers within batch
                String[] batch = new String[bsize]; //Create phone number array

                //Load up array
                for (int i = 0; i < bsize; i++) {
                    // base is the index in destinations of the batch's first element.
                    batch[i] = destinations[i + base];
                }

                //Create message
                SMS toSend = new SMS(
                                batch, //Destination
                                source, //Source
                                null, //User Data Header
                                message, // Message
                                null, //Data Coding Scheme Script
                                null, // Data Coding Scheme Reserved
                                null, //Callback
                                null, //Billing
                                null, //Status
                                null, //Email Address
                                null //URL identifier tool
                                );

                //Start sending routine
                int[] reply = sendSMS(toSend); //Attempt sending

                //Update results
                int retries = 0;
                // Copies this batch's statuses to their places in the overall result and counts
                // those that need a resend.
                for (int j = 0; j < bsize; j++) {
                    if (reply[j] == RETRIED_AND_FAILED) {
                        retries++;
                    }
                    replies[j + base] = reply[j];
                }

                //If a retries are required
                if (retries > 0) {
                    //Setup new numbers array
                    String[] retry_destinations = new String[retries];
                    for (int k = 0; k < bsize; k++) {
                        if (reply[k] == RETRIED_AND_FAILED) {
                            // retries counts down while the length stays fixed, so the failed
                            // numbers fill the array from the front in their original order. With
                            // three failures the indexes are 3-3=0, 3-2=1 and 3-1=2.
                            retry_destinations[retry_destinations.length-(retries--)] = batch[k];
                        }
                    }
                    // The same SMS object is reused with only its destinations replaced, so the
                    // source and text match the first attempt.
                    toSend.setDestination(retry_destinations);
                    // If this resend throws, the whole call throws, and the statuses already
                    // gathered for earlier batches are not returned.
                    int[] rereply = sendSMS(toSend);
                    int count = 0;
                    //Mix retry results with current batches
                    for (int l = 0; l < bsize; l++) {
                        if (reply[l] == RETRIED_AND_FAILED) {
                            // The resend's statuses are read in the order of retry_destinations,
                            // so count walks them in the same order as the failed slots are met.
                            replies[l + base] = rereply[count++];
                        }
                    }
                }
                // Advancing by the full batch size is right for every batch, because only the last
                // batch can be shorter and the loop ends after it.
                base+=BATCHSENDSIZE;
                batches--;

            }
            return replies; //Return the results

        } else {
            throw new SMSClientException("(sendSMS@SendSMS) destinations invalid or not given.");
        }

    }
    
    /**
     * Sends a prepared SMS in one HTTP request and returns the integers parsed from the gateway's
     * first OK line.
     */
    public static int[] sendSMS(SMS message)throws SMSClientException{

        String msg = message.toString();

        // An empty text form is rejected with the missing-fields message before any connection is
        // opened.
        if(!msg.equals("")){
            URLConnection httpc = null;
            BufferedReader in = null;
            int reply[] = null;
            try{
                // Username and password are URL-encoded as UTF-8, but the message's text form is
                // appended unchanged after a literal &.
                StringBuffer request = new StringBuffer(hostURL);
                request.append("?S=");
                request.append(clientType);
                request.append("&UN=");
                request.append(URLEncoder.encode(username, StandardCharsets.UTF_8));
                request.append("&P=");
                request.append(URLEncoder.encode(password, StandardCharsets.UTF_8));
                request.append("&");
                request.append(msg);
                String req = request.toString();
                URL host = new URL(req);
                httpc = host.openConnection();
                // Only reading is limited, to 4000 ms; a longer wait ends as a
                // SocketTimeoutException, which is reported as a read timeout.
                httpc.setReadTimeout(4000);
                in = new BufferedReader(new InputStreamReader(httpc.getInputStream()));
                String inputline;
                // Lines before the first one that matches the OK pattern are skipped; a response
                // with no such line leaves reply null.
                while((inputline = in.readLine()) != null)
                {
                    //Look for the OK line carrying the status codes
                    Matcher response = Pattern.compile("OK((\\s.?[0-9]+)+)(\\sUR:.*)?").matcher(inputline);
                    //Find match
                    if(!response.matches())continue;
                    //Break into array
                    String vals[] = Pattern.compile("\\s").split(response.group(1));
                    //Setup result array
                    reply = new int[vals.length-1];
                    //Load up array
                    for(int i = 1; i < vals.length; i++){
                        try{
                            // Group 1 starts with a space, so vals[0] is empty and the codes start
                            // at index 1. For example, "OK 1 -15 2" gives the group " 1 -15 2",
                            // vals ["", "1", "-15", "2"] and reply [1, -15, 2]; an optional
                            // trailing " UR:" part stays out of group 1.
                            reply[i-1] = Integer.parseInt(vals[i]);
                        }catch(NumberFormatException e){
                            // A value that fails to parse leaves 0 in its slot.
                            System.err.println("Number problem which shouldn't happen.");
                        }
                    }
                    // Only the first OK line is used.
                    break;
                }
                in.close();
            }catch(SocketTimeoutException e){
                throw new SMSClientException("(sendSMS@SendSMS) Read timeout on server.");
            }catch(UnknownHostException e){
                throw new SMSClientException("Internal library error, " + e.getMessage());
            }catch(MalformedURLException e){
                throw new SMSClientException("Internal library error, bad server URL: " + e.getMessage());
            }catch(IOException e){

                //A connection reset after the status line is not treated as an error; that status is returned.
                String emsg = e.getMessage();
                // reply is set only after an OK line was parsed, so a reset after that point still
                // returns the parsed statuses.
                if(emsg.equals("Connection reset") && reply != null)return reply;
                else if(emsg.startsWith("Server")){
                    //Parse response, pick out error code and translate.
                    Matcher httperr = Pattern.compile("^.*code:\\s([0-9]{3}).*$").matcher(emsg);
                    // Pulls out the three-digit status that follows "code: " in the exception
                    // message; for example, "Server returned HTTP response code: 401 for URL: ..."
                    // yields 401.
                    if(httperr.matches()){
                        String code = httperr.group(1);
                        if(code.equals("400")){throw new SMSClientException("(sendSMS@SendSMS) Bad request message from server");}
                        else if(code.equals("401")){throw new SMSClientException("(sendSMS@SendSMS) Invalid username / password");}
                        else if(code.equals("402")){throw new SMSClientException("(sendSMS@SendSMS) Credit too low, payment is required");}
                        else if(code.equals("503")){throw new SMSClientException("(sendSMS@SendSMS) Destination not recognised");}
                        else if(code.equals("500")){
                            // Clearing the retry flag before the recursive call is what limits a
                            // 500 to one resend; the recursive call either returns its own result
                            // or throws.
                            if((message.retry())){
                                //Retry request once
                                message.setRetry(false);
                                return sendSMS(message);
                            }else{
                                throw new SMSClientException("(sendSMS@SendSMS) Internal server error, retry failed");
                            }
                        }
                        else{
                            throw new SMSClientException("Unhandled error:" + e.getMessage());
                        }
                    }else{
                        // A server message without a recognisable code is reported with an empty
                        // message.
                        throw new SMSClientException("");
                    }
                }
                //Throw as normal
                throw new SMSClientException(e.getMessage());
            }finally{
                // This runs on every exit path, so the reader is closed even when an exception is
                // thrown; errors from that close are ignored.
                if(in != null){
                    try{in.close();}catch(IOException e){}
                }
            }

            // The connection completed but no OK line was found.
            if(reply == null)throw new SMSClientException("(sendSMS@SendSMS) No status from server");
            return reply;
        }else{
            throw new SMSClientException("(sendSMS@SendSMS) Required field or fields missing");
        }
    }
}
