/*
 * Carries one message's timestamp, source, reference and text. A new message is stamped with the
 * current local time as "MM-dd-yyyy HH:mm:ss" and gets a reference made from the current epoch
 * milliseconds; the setters store values exactly as given.
 */
package prinolio.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import prinolio.CBFException;

public class Message {

    private String timestamp;
    private String source;
    private String reference;
    private String msgtext;

    public Message() {
        SimpleDateFormat dtfm = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        timestamp = dtfm.format(new Date());
        // The reference is the millisecond count written in decimal, so two messages created in
        // the same millisecond share a reference.
        reference = System.currentTimeMillis() + "";
    }

    public String getTimestamp() {
        return timestamp.toString();
    }

    public void setTimestamp(String timestamp) throws CBFException {
        this.timestamp = timestamp;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) throws CBFException {
        this.source = source;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String pReference) throws CBFException {
        reference = pReference;
    }

    public String getMsgtext() {
        return msgtext;
    }

    public void setMsgtext(String msgtext) throws CBFException {
        this.msgtext = msgtext;
    }
}
