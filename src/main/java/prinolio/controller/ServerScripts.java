/*
 * Talks to a remote SMS service through HTTP GET requests. Each static method builds a query URL
 * with URL-encoded credentials, sets a read timeout on the connection, and reads only the first
 * response line. That line becomes a return value, an update to the objects passed in, or a
 * CBFException with an ECODE. checkIncomingMessage splits one line into incoming messages for the
 * Inbox and delivery reports for the History, and sendCode and checkCode carry out a PIN-code
 * exchange. The shared static fields pinrequest, pinrequesttime, lastSent and lastAssigned feed
 * updateCheckTimeInterval, which sets CHECKINTERVAL from how long ago a PIN was last requested.
 */
package prinolio.controller;

import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import prinolio.CBFException;
import prinolio.CBFException.ECODE;
import prinolio.CBFUtils;
import prinolio.model.Message;
import prinolio.model.Options;
import prinolio.view.MainFrame;
import prinolio.view.NotifyWindow;

public class ServerScripts{
    /**
     * LOGINURL and PINURL end with '?', so their callers append parameters directly. BALANCEURL
     * and DRURL do not, so their callers start with "?UN=".
     */
    private static final String LOGINURL = "http://winsmsserver.textwave.example/cgi-bin/desktopsms/authenticate.cgi?";
    private static final String BALANCEURL = "http://winsmsserver.textwave.example/cgi-bin/desktopsms/balance.cgi";
    private static final String DRURL = "http://sms1.textwave.example:9001/ClientDR/ClientDR";
    private static final String PINURL = "http://winsmsserver.textwave.example/cgi-bin/desktopsms/pin.cgi?";
    /**
     * These are field indexes within one colon-separated record of the incoming-messages reply.
     * DCS shares index 3 with STATUS and UDH shares index 6 with USRREF. Incoming messages read
     * only SOURCE and MESSAGE, and delivery reports read DESTINATION, STATUS and USRREF.
     */
    private static final int SMSSERVERID = 0;
    private static final int SOURCE = 1;
    private static final int DESTINATION = 2;
    private static final int STATUS = 3;
    private static final int DCS = 3;
    private static final int ERRCODE = 4;
    private static final int DATETIME = 5;
    private static final int USRREF = 6;
    private static final int UDH = 6;
    private static final int MESSAGE = 7;
    /**
     * Read timeout in milliseconds, applied to every connection this class opens.
     */
    private static final int TIMEOUT = 4000;
    /**
     * Polling interval in milliseconds. It keeps 60000 until updateCheckTimeInterval first runs
     * and is then always one of 10000, 30000, 60000 or 600000.
     */
    public static int CHECKINTERVAL = 60000;
    /**
     * Seconds since the epoch, set by sendCode when the server accepts a PIN request. pinrequest
     * records that this has happened at least once.
     */
    public static long pinrequesttime;
    /**
     * lastSent is the latest PIN request time, in seconds, that updateCheckTimeInterval has taken
     * in. lastAssigned says whether lastSent holds a real time yet.
     */
    public static long lastSent;
    public static boolean pinrequest = false;
    public static boolean lastAssigned;

    /**
     * These fields are static, so every new instance clears the recorded time for all users of the
     * class. pinrequest and pinrequesttime are not reset.
     */
    public ServerScripts() {
        lastSent = 0;
        lastAssigned = false;
    }

    public synchronized void updateCheckTimeInterval(){
        // lastSent takes pinrequesttime the first time, and afterwards only when pinrequesttime is
        // newer, so lastSent never moves backwards.
        if(pinrequest){
            if(lastAssigned){
                if(pinrequesttime > lastSent){
                    lastSent = pinrequesttime;
                }
            } else {
                lastAssigned = true;
                lastSent = pinrequesttime;
            }
        }
        if(lastAssigned){
            // Both times are in seconds, and the division by 60 truncates to whole minutes.
            // Example: a request 150 seconds ago gives timediff 2, which fails "< 2" and passes "<
            // 7", so the interval becomes 30000.
            long currenttime = System.currentTimeMillis()/1000;
            long timediff = (currenttime - lastSent)/60;
            // Recent PIN requests make polling faster: 10 s under 2 minutes, 30 s under 7, 60 s
            // under 15, and 10 minutes after that.
            if(timediff < 2) {
                CHECKINTERVAL = 10000;
            }else if(timediff < 7){
                CHECKINTERVAL = 30000;
            }else if(timediff < 15){
                CHECKINTERVAL = 60000;
            }else {
                CHECKINTERVAL = 600000;
            }
        }else{
            // If no PIN request has ever been recorded, the slowest interval is used.
            CHECKINTERVAL = 600000;
        }
    }

    /**
     * Login web service
     *
     */
    public static boolean userLogin(String username,String password,Options options) throws CBFException{
        // The query carries UN, P and a fixed V=1.0. Every value is URL-encoded, so spaces or '&'
        // in a password cannot break the query.
        StringBuffer requesturl = new StringBuffer();
        boolean update = false;
        BufferedReader in = null;
        try{
            requesturl.append(LOGINURL);
            requesturl.append("UN=");                                                   //Adding username
            requesturl.append(URLEncoder.encode(username, "UTF-8"));
            requesturl.append("&P=");                                                   //Adding password
            requesturl.append(URLEncoder.encode(password, "UTF-8"));
            requesturl.append("&V="+URLEncoder.encode("1.0", "UTF-8"));                 //adding version number
        }catch(UnsupportedEncodingException ex){
            throw new CBFException("UNSUPPORTED ENCODING.",ECODE.INTERNAL_ERROR);
        }
        try{
            URL host = new URL(requesturl.toString());
            URLConnection httpcon = host.openConnection();
            httpcon.setReadTimeout(TIMEOUT);
            in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
            String inputline;
            // Only the first line counts. If there is no line at all, update stays false and
            // options is left unchanged.
            if((inputline=in.readLine())!=null){
                // Any first line that does not start with "OK " is thrown as UNAUTHORISED, with
                // the server's line as the message.
                if(!(inputline.substring(0, 3)).equals("OK ")){
                    throw new CBFException(inputline, ECODE.UNAUTHORISED);
                }
                // The text after "OK " is split on double quotes, so odd indexes hold quoted
                // values. Example: "home" "x" "help"true splits to ["", "home", " ", "x", " ",
                // "help", "true"], giving cbfHome "home", supportUrl "help" and update true.
                String[] reply = inputline.substring(3).split("\"");
                options.setCbfHome(reply[1]);
                options.setSupportUrl(reply[5]);
                // parseBoolean gives true only when reply[6] is "true" in any letter case, and
                // false for anything else.
                update = Boolean.parseBoolean(reply[6]);
            }
        }catch(MalformedURLException ex){
            throw new CBFException("Internal connection error. Please contact Textwave support."
                ,ECODE.INTERNAL_ERROR);
        }catch(IOException ex){
            throw new CBFException("Connection error. Please check system internet connection."
                ,ECODE.CONNECTION_BROKEN);
        }finally{
            if(in!=null){
                try{in.close();}catch(IOException ex){}
            }
        }
        return update;
    }

    /**
     * Get user balance web service
     *
     */

    public static String getUserBalance(String username,String password) throws CBFException{
        StringBuffer requesturl = new StringBuffer();
        String balance;
        BufferedReader in = null;
        try{
            requesturl.append(BALANCEURL);
            requesturl.append("?UN="+URLEncoder.encode(username, "UTF-8"));
            requesturl.append("&P="+URLEncoder.encode(password, "UTF-8"));
        }catch(UnsupportedEncodingException ex){
            throw new CBFException("UNSUPPORTED ENCODING.", ECODE.INTERNAL_ERROR);
        }
        try{
            URL host = new URL(requesturl.toString());
            URLConnection httpcon = host.openConnection();
            httpcon.setReadTimeout(TIMEOUT);
            in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
            String inputline;
            // A missing or empty first line is reported with ECODE.NULL before any substring is
            // taken.
            if((inputline=in.readLine())==null || inputline.equals("")){
                throw new CBFException("NO RESPONSE FROM SERVER.",ECODE.NULL);
            }
            int len = inputline.length();
            // For an error reply the code starts at index 4. Example: "ERR -10" gives "-10",
            // meaning bad credentials, and any other code becomes UNKNOWN.
            if(inputline.substring(0, 3).equals("ERR")){
                String ecode = inputline.substring(4);
                if(ecode.equals("-10")){
                    throw new CBFException("Invalid Username or Password.", ECODE.UNAUTHORISED);
                }
                throw new CBFException("Internal Server Error.", ECODE.UNKNOWN);
            }
            // A non-error reply shorter than five characters is still treated as a server error.
            if(len < 5){
                throw new CBFException("Internal Server Error.", ECODE.UNKNOWN);
            }
            // Commas are removed and the balance stays text. Example: "1,234.50" is returned as
            // "1234.50".
            inputline = inputline.replace(",", "");
            balance = inputline;
        }catch(MalformedURLException ex){
            throw new CBFException("Internal connection error. Please contact Textwave support."
                ,ECODE.INTERNAL_ERROR);
        }catch(SocketTimeoutException ex){
            throw new CBFException("Server failed to respond in time.", ECODE.TIMEOUT);
        }catch(IOException ex){
            throw new CBFException("Connection error. Please check system internet connection."
                ,ECODE.CONNECTION_BROKEN);
        }finally{
            if(in!=null){
                try{in.close();}catch(IOException ex){}
            }
        }
        return balance;
    }

    /**
     * Get incoming messages web service
     *
     */

    public static void checkIncomingMessage(String username,String password,Inbox inbox,History history) throws CBFException{
        CBFUtils.log.info("Checking incoming message...");
        StringBuffer requesturl = new StringBuffer();
        BufferedReader in = null;
        String strstat,strmsg = "";                         //strstat - delivery status of sent msg in string format.
        Message msg = null;
        try{
            requesturl.append(DRURL);
            requesturl.append("?UN="+URLEncoder.encode(username, "UTF-8"));
            requesturl.append("&P="+URLEncoder.encode(password, "UTF-8"));
        }catch(UnsupportedEncodingException ex){
            throw new CBFException("UNSUPPORTED ENCODING.", ECODE.INTERNAL_ERROR);
        }
        try{
            URL host = new URL(requesturl.toString());
            URLConnection httpcon = host.openConnection();
            httpcon.setReadTimeout(TIMEOUT);
            in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
            String inputline;
            // The whole batch arrives on the first line, and any further lines are ignored.
            if((inputline = in.readLine())==null || inputline.equals("")){
                throw new CBFException("NO RESPONSE FROM SERVER.",ECODE.NULL);
            }
            // The first two characters pick the case: "0#" means nothing is waiting, "ER" means an
            // error, and anything else is a batch.
            String res = inputline.substring(0,2);
            if(res.equals("0#")){           //No more incoming messages.
                return;
            }
            if(res.equals("ER")){           //Server error
                String errmsg = inputline;
                // Known error codes get readable messages, unknown ones keep the raw line, and
                // every one is thrown as SERVER_ERROR.
                if(inputline.equals("ERR -5")){
                    errmsg = "Out of credit.";
                }else if(inputline.equals("ERR -10")){
                    errmsg = "Invalid username/password.";
                }else if(inputline.equals("ERR -15")){
                    errmsg = "Invalid destination.";
                }else if(inputline.equals("ERR -20")){
                    errmsg = "Internal error. Please Retry.";
                }else if(inputline.equals("ERR -25")){
                    errmsg = "Invalid Request.";
                }
                throw new CBFException(errmsg, ECODE.SERVER_ERROR);
            }
            // data[0] is a leading field and each later element is one record. A reply with no
            // records, or with a leading field of "0", is treated as no response.
            String[] data = inputline.split("#");
            if(data == null || data.length<=1 || data[0].trim().equals("0")){
                throw new CBFException("NO RESPONSE FROM SERVER.",ECODE.NULL);
            }
            for(int i=1;i<data.length;i++){
                msg = new Message();
                // The limit of -1 keeps trailing empty fields, so an empty final field still takes
                // its index.
                String[] info = data[i].split(":", -1);
                // A first field of "-1" marks an incoming message, and any other value is treated
                // as a delivery report.
                if(info[0].equals("-1")){   //incoming message
                    msg.setSource(info[SOURCE]);
                    // The MESSAGE field holds two hex digits per byte. The decoded bytes become a
                    // String in the platform default charset.
                    msg.setMsgtext(new String(HexBin.decode(info[MESSAGE])));
                    // Failures from the inbox or the notification are only logged, so one bad
                    // record does not stop the rest of the batch.
                    try{
                        inbox.addMessage(msg);
                        new NotifyWindow().setVisible(true, msg.getSource(), msg.getMsgtext(),false);
                    }catch(CBFException ex){
                        CBFUtils.log.warning(ex.getError());
                    }
                }else{                      //Delivery report.
                    // Without a limit, split drops trailing empty fields, and the added space
                    // keeps them. Example: "1:a:b:1:0:t:" gives six fields and no USRREF, while
                    // "1:a:b:1:0:t: " gives seven, with info[6] equal to " ".
                    data[i] = data[i]+" ";
                    info = data[i].split(":");
                    int stat = Integer.parseInt(info[STATUS]);
                    msg.setSource("Delivery Receipt");
                    // Status codes 1, 2, 3, 5, 6 and 7 have names, and 4 or any other value
                    // becomes UNKNOWN. Code 7 shows the same "Failed" text as 3 but stores ERROR.
                    switch(stat){
                        case 1:         strstat = "DELIVERED";
                                        strmsg = "Message to "+info[DESTINATION]+" Delivered.";
                                        break;
                        case 2:         strstat = "BUFFERED";
                                        strmsg = "Message to "+info[DESTINATION]+" Buffered.";
                                        break;
                        case 3:         strstat = "FAILED";
                                        strmsg = "Message to "+info[DESTINATION]+" Failed.";
                                        break;
                        case 5:         strstat = "EXPIRED";
                                        strmsg = "Message to "+info[DESTINATION]+" Expired.";
                                        break;
                        case 6:         strstat = "REJECTED";
                                        strmsg = "Message to "+info[DESTINATION]+" Rejected.";
                                        break;
                        case 7:         strstat = "ERROR";
                                        strmsg = "Message to "+info[DESTINATION]+" Failed.";
                                        break;
                        default:        strstat = "UNKNOWN";
                                        strmsg = "Message to "+info[DESTINATION]+" Unknown status";
                                        break;

                    }
                    msg.setMsgtext(strmsg);
                    try {
                        // The History entry is found by its reference and destination. The final
                        // true marks the notification as a delivery report, unlike false for
                        // incoming messages.
                        history.setDRStatus(info[USRREF],info[DESTINATION],strstat);
                        new NotifyWindow().setVisible(true, msg.getSource(), msg.getMsgtext(),true);
                    } catch (CBFException ex) {
                        CBFUtils.log.warning(ex.getError());
                    }
                }
            }
        } catch(MalformedURLException ex){
            throw new CBFException("Internal connection error. Please contact Textwave support."
                ,ECODE.INTERNAL_ERROR);
        }catch(IOException ex){
            throw new CBFException("Connection error. Please check system internet connection."
                ,ECODE.CONNECTION_BROKEN);
        }finally{
            if(in!=null){
                try{in.close();}catch(IOException ex){}
            }
        }
    }

    /**
     * Send Pin code to the given number
     *
     */
    public static void sendCode(String username,String password,String number) throws CBFException{
        StringBuffer requesturl = new StringBuffer();
        BufferedReader in = null;
        try{
            requesturl.append(PINURL);
            requesturl.append("UN="+URLEncoder.encode(username, "UTF-8"));
            requesturl.append("&P="+URLEncoder.encode(password, "UTF-8"));
            // SA carries the mobile number the code is sent to.
            requesturl.append("&SA="+URLEncoder.encode(number, "UTF-8"));
        }catch(UnsupportedEncodingException ex){
            throw new CBFException("UNSUPPORTED ENCODING.", ECODE.INTERNAL_ERROR);
        }
        try{
            URL host = new URL(requesturl.toString());
            URLConnection httpcon = host.openConnection();
            httpcon.setReadTimeout(TIMEOUT);
            in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
            String inputline;
            if((inputline=in.readLine())==null || inputline.equals("")){
                throw new CBFException("Unable to send a code to your phone."
                    + " Please check that the mobile number is correct and try again."
                    ,ECODE.UNKNOWN);
            }
            if(inputline.equals("OK")){
                //Pin code sent: recompute the polling interval and wake the checker.
                pinrequesttime = System.currentTimeMillis()/1000;
                // pinrequest stays true once set, and later successful requests only move
                // pinrequesttime forward.
                pinrequest = true;
                // notify needs the monitor of MainFrame.ss, which this block holds. The
                // synchronized updateCheckTimeInterval called on the same object re-enters that
                // lock.
                synchronized(MainFrame.ss){
                    MainFrame.ss.updateCheckTimeInterval();
                    MainFrame.ss.notify();
                }
                return;
            }
            // Only "ERR -10" gets its own credentials error, and every other reply gets the
            // generic failure text.
            if(inputline.equals("ERR -10")){
                throw new CBFException("Invalid Username or Password.", ECODE.UNAUTHORISED);
            }
            throw new CBFException("Unable to send a code to your phone."
                + " Please check that the mobile number is correct and try again."
                ,ECODE.UNKNOWN);
        }catch(MalformedURLException ex){
            throw new CBFException("Internal connection error. Please contact Textwave support."
                ,ECODE.INTERNAL_ERROR);
        }catch(IOException ex){
            throw new CBFException("Connection error. Please check system internet connection."
                ,ECODE.CONNECTION_BROKEN);
        }finally{
            if(in!=null){
                try{in.close();}catch(IOException ex){}
            }
        }
    }

    /**
     * Check Pin code entered by the user
     *
     */

    public static void checkCode(String username,String password,String number,String scode) throws CBFException{
        StringBuffer requesturl = new StringBuffer();
        BufferedReader in = null;
        try{
            requesturl.append(PINURL);
            requesturl.append("UN="+URLEncoder.encode(username, "UTF-8"));
            requesturl.append("&P="+URLEncoder.encode(password, "UTF-8"));
            requesturl.append("&SA="+URLEncoder.encode(number, "UTF-8"));
            // Uses the same endpoint as sendCode, told apart by action=CheckSCode and the entered
            // code in SC.
            requesturl.append("&action=CheckSCode");
            requesturl.append("&SC="+URLEncoder.encode(scode, "UTF-8"));
        }catch(UnsupportedEncodingException ex){
            throw new CBFException("UNSUPPORTED ENCODING.", ECODE.INTERNAL_ERROR);
        }
        try{
            URL host = new URL(requesturl.toString());
            URLConnection httpcon = host.openConnection();
            httpcon.setReadTimeout(TIMEOUT);
            in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
            String inputline;
            if((inputline=in.readLine())==null || inputline.equals("")){
                throw new CBFException("NO RESPONSE FROM SERVER.",ECODE.NULL);
            }
            // A match just returns and, unlike sendCode, leaves the polling state alone.
            if(inputline.equals("OK")){
                return;
            }
            if(inputline.equals("ERR -10")){
                throw new CBFException("Invalid Username or Password.", ECODE.UNAUTHORISED);
            }
            // "ERR -25" means the code was wrong and gives INVALID_VALUE, while any other reply is
            // UNKNOWN.
            if(inputline.equals("ERR -25")){
                throw new CBFException("Please enter correct code.", ECODE.INVALID_VALUE);
            }
            throw new CBFException("Unable to match entered code.", ECODE.UNKNOWN);
        }catch(MalformedURLException ex){
            throw new CBFException("Internal connection error. Please contact Textwave support."
                ,ECODE.INTERNAL_ERROR);
        }catch(IOException ex){
            throw new CBFException("Connection error. Please check system internet connection."
                ,ECODE.CONNECTION_BROKEN);
        }finally{
            if(in!=null){
                try{in.close();}catch(IOException ex){}
            }
        }
    }
}
