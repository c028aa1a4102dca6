package prinolio.controller;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import prinolio.CBFException;
import prinolio.CBFUtils;
import prinolio.model.SentMessage;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * This class models the list of all messages sent. It abstracts the underlying XML document.
 */
public class History extends AbstractTableModel {

    /**
     * This variable stores the timestamp of the last message sent.
     */
    public static Date LastSentTime;

    /**
     * This variable is a flag related to the last message sent.
     */
    public static boolean LastSentAssigned;

    /**
     * This is used to create the below mentioned builder instance.
     */
    private DocumentBuilderFactory builderFactory;

    /**
     * this builder is used to load the history xml file.
     */
    private DocumentBuilder builder;

    /**
     * This is the history document object which models the history xml file.
     */
    private Document historydoc;

    /**
     * This is a reference to the current loaded history file.
     */
    private String docurl;

    /**
     * This instance is used to retrieve information from the history using xpath expressions.
     */
    private XPath xpath;

    /**
     * This variable instance is used to transform the history document
     */
    private TransformerFactory xformFactory;

    /**
     * Initializes the default values of the history object and loads the history xml given as <b>url</b>.
     *
     * @param url the location of history file.
     * @throws ParserConfigurationException internal error.
     */
    public History(String url) throws ParserConfigurationException, TransformerConfigurationException, CBFException {
        docurl = url;
        builderFactory = DocumentBuilderFactory.newInstance();
        // The parser validates against the document's declared DTD and does not expand external
        // general entities.
        builderFactory.setValidating(true);
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder = builderFactory.newDocumentBuilder();
        xpath = XPathFactory.newInstance().newXPath();
        xformFactory = TransformerFactory.newInstance();
        // This must run last. It needs builder to parse and fills the table data used by the model
        // methods.
        refreshHistory();
    }

    /**
     * Quotes a value as an XPath string literal so that it cannot alter the expression it is placed in.
     */
    private static String xpathLiteral(String value) {
        // A null value becomes the text "null" and is matched as such.
        String s = String.valueOf(value);
        // A value without a single quote is wrapped in single quotes unchanged. Otherwise double
        // quotes are tried next, e.g. it's becomes "it's".
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        // The value holds both quote kinds, so it is split at each single quote and rebuilt with
        // concat(). The single quotes themselves are supplied as double-quoted pieces. Example:
        // a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Gets the SentMessage object with the specified <b>uref</b>.
     *
     * @param uref the reference of the message to be retrieved.
     * @return the message detail.
     */
    public SentMessage getSentMessage(String uref) {

        // Only TimeStamp and DestinationNumber are copied. The remaining fields keep the defaults
        // of a new SentMessage.
        SentMessage sentmessage = new SentMessage();

        try {

            Node cnode = findMessage(uref);
            if (cnode == null) {
                return null;
            }

            NodeList list = cnode.getChildNodes();
            int listlen = list.getLength();

            for (int i = 0; i < listlen; i++) {

                Node n = list.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE) {

                    String nname = n.getNodeName();

                    if (nname.equals("TimeStamp")) {
                        // An empty TimeStamp or DestinationNumber, or a value the setter rejects,
                        // makes the whole lookup return null rather than a partly filled message.
                        try {
                            //check if the required details are present in the history
                            sentmessage.setTimestamp(n.getFirstChild().getNodeValue());
                        } catch (Exception ex) {
                            CBFUtils.log.severe(ex.getMessage());
                            return null;
                        }
                    } else if (nname.equals("DestinationNumber")) {
                        try {
                            //check if the required details are present in the history
                            sentmessage.setDestinationNum(n.getFirstChild().getNodeValue());

                        } catch (Exception ex) {
                            CBFUtils.log.severe(ex.getMessage());
                            return null;
                        }
                    }

                    //TODO: Check for all elements and log each missing children as a warning. Try to recover this lost elements
                }
            }

            return sentmessage;

        } catch (Exception ex) {
            CBFUtils.log.severe(ex.getMessage());
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Adds the properties of the SentMessage object passed as <b>sentmessage</b> into the history xml.
     *
     * @param sentmessage the SentMessage object with the details of the SentMessage to be added.
     */
    public void addMessage(SentMessage sentmessage) throws CBFException {

        if (sentmessage == null) {
            throw new CBFException("Empty Message encountered.", CBFException.ECODE.NULL);
        }

        Element messages = historydoc.getDocumentElement();
        Element msg = historydoc.createElement("Message");
        Element timestamp = historydoc.createElement("TimeStamp");
        Element destnumber = historydoc.createElement("DestinationNumber");
        Element destname = historydoc.createElement("DestinationName");
        Element srcadd = historydoc.createElement("SourceAddress");
        Element uref = historydoc.createElement("UserReference");
        Element drrequest = historydoc.createElement("DeliveryReceiptRequest");
        Element drstat = historydoc.createElement("DeliveryReceiptStatus");
        Element msgtxt = historydoc.createElement("MessageText");
        Text linefeed = historydoc.createTextNode("\n");

        // A linefeed text node is placed before and after each Message so every entry sits on its
        // own line in the saved file. deleteMessage removes these neighbours again.
        messages.appendChild(linefeed.cloneNode(false));
        messages.appendChild(msg);
        msg.appendChild(timestamp);
        msg.appendChild(destnumber);
        msg.appendChild(destname);
        msg.appendChild(srcadd);
        msg.appendChild(uref);
        msg.appendChild(drrequest);
        msg.appendChild(drstat);
        msg.appendChild(msgtxt);
        timestamp.appendChild(this.historydoc.createTextNode(sentmessage.getTimestamp()));
        destnumber.appendChild(this.historydoc.createTextNode(sentmessage.getDestinationNum()));
        destname.appendChild(this.historydoc.createTextNode(sentmessage.getDestinationName()));
        srcadd.appendChild(this.historydoc.createTextNode(sentmessage.getSource()));
        uref.appendChild(this.historydoc.createTextNode(sentmessage.getReference()));
        drrequest.appendChild(this.historydoc.createTextNode(sentmessage.isDrRequest() + ""));
        drstat.appendChild(this.historydoc.createTextNode(sentmessage.getDrStatus()));
        msgtxt.appendChild(this.historydoc.createTextNode(sentmessage.getMsgtext()));
        messages.appendChild(linefeed.cloneNode(false));
        saveHistory();
    }

    /**
     * Removes a sent message with the specified <b>uref</b> and <b>dest</b>.
     *
     * @param uref the user reference of the message to be removed.
     * @param dest the destination number of the message to be removed.
     */
    public void deleteMessage(String uref, String dest) throws CBFException {

        // Both reference and destination must match. Entries with the same reference but another
        // destination are left in place.
        String expr = "/History/Message[UserReference=" + xpathLiteral(uref) + " and DestinationNumber=" + xpathLiteral(dest) + "]";

        try {

            Node cont = (Node) xpath.evaluate(expr, historydoc, XPathConstants.NODE);

            if (cont == null) {
                throw new CBFException("Message not found in history.", CBFException.ECODE.NULL);
            }

            Node history = cont.getParentNode();
            // The text nodes on both sides of the entry are removed so deleting it leaves no blank
            // lines behind. Only text-node neighbours are touched.
            Node linefeeds = cont.getNextSibling();

            if (linefeeds != null && linefeeds.getNodeType() == Node.TEXT_NODE) {
                history.removeChild(linefeeds);
            }

            linefeeds = cont.getPreviousSibling();

            if (linefeeds != null && linefeeds.getNodeType() == Node.TEXT_NODE) {
                history.removeChild(linefeeds);
            }

            // Only the first matching entry in document order is removed.
            history.removeChild(cont);
            saveHistory();

        } catch (XPathExpressionException ex) {
            throw new CBFException("Internal Error.", CBFException.ECODE.XML_ERROR);
        }
    }

    /**
     * Clears all messages sent.
     */
    public void clearHistory() throws CBFException {

        // If the file cannot be deleted, the exception is thrown before anything changes, and the
        // loaded document stays as it was.
        File f = new File(CBFUtils.HISTORY_FILE);
        if (f.delete() == false) {
            throw new CBFException("History file cannot be cleared.", CBFException.ECODE.FILE_IO_ERROR);
        }

        try {
            // This recreates an empty history file and reloads it, which also empties the table.
            CBFUtils.createHistoryFile();
            refreshHistory();
        } catch (IOException ex) {
            throw new CBFException("History file cannot be accessed.", CBFException.ECODE.FILE_IO_ERROR);
        }
    }

    /**
     * Reloads the history file.
     */
    private void refreshHistory() throws CBFException {
        try {
            this.historydoc = builder.parse(new File(docurl));
            // The DOM may skip its own error checks on later edits of this document.
            historydoc.setStrictErrorChecking(false);
            refreshData();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CBFException("History file cannot be accessed.", CBFException.ECODE.FILE_IO_ERROR);
        } catch (SAXException ex) {
            ex.printStackTrace();
            throw new CBFException("History file cannot be read.", CBFException.ECODE.XML_ERROR);
        }
    }

    /**
     * Gets a list of all the sent messages in the XML document in the form of a hashmap whose keys are
     * their user references joined with their destination numbers.
     *
     * @return a list of all SentMessage objects exists whose content has been pulled out of the history file.
     */
    public HashMap<String, SentMessage> getHistoryMap() {

        HashMap<String, SentMessage> map = null;
        try {

            map = new HashMap<>();

            NodeList sentmessages = historydoc.getElementsByTagName("Message");
            SentMessage sentmsg = null;
            int msglen = sentmessages.getLength();
            int paramslen = 0;

            messageLoop:
            for (int i = 0; i < msglen; i++) {
                Node sentmsgsnode = sentmessages.item(i);
                NodeList params = sentmsgsnode.getChildNodes();
                paramslen = params.getLength();
                sentmsg = new SentMessage();

                for (int j = 0; j < paramslen; j++) {

                    Node value = params.item(j);

                    try {

                        //Only process nodes of ELEMENT type
                        if (value.getNodeType() == Node.ELEMENT_NODE) {

                            String nodename = value.getNodeName();

                            if (nodename.equals("TimeStamp")) {
                                sentmsg.setTimestamp(value.getFirstChild().getNodeValue());

                            } else if (nodename.equals("DestinationNumber")) {
                                sentmsg.setDestinationNum(value.getFirstChild().getNodeValue());

                            } else if (nodename.equals("DestinationName")) {
                                sentmsg.setDestinationName(value.getFirstChild().getNodeValue());

                            } else if (nodename.equals("SourceAddress")) {
                                sentmsg.setSource(value.getFirstChild().getNodeValue());

                            } else if (nodename.equals("UserReference")) {
                                sentmsg.setReference(value.getFirstChild().getNodeValue());

                            } else if (nodename.equals("DeliveryReceiptRequest")) {
                                boolean dr = Boolean.parseBoolean(value.getFirstChild().getNodeValue());
                                sentmsg.setDrRequest(dr);

                            } else if (nodename.equals("DeliveryReceiptStatus")) {
                                sentmsg.setDrStatus(value.getFirstChild().getNodeValue());

                            } else if (nodename.equals("MessageText")) {
                                sentmsg.setMsgtext(value.getFirstChild().getNodeValue());
                            }
                        }
                    } catch (Exception ex) {
                        //This node contains an invalid history entry, so it is skipped
                        CBFUtils.log.warning(ex.getMessage());
                        // Any failure while reading a field drops the whole message, including an
                        // element with no text child, whose first child is null. Reading goes on
                        // with the next message.
                        continue messageLoop;
                    }
                }

                // The key is the reference, a slash and the destination number. For example,
                // "17000000000" and "+4412345" give "17000000000/+4412345". When two entries share
                // a key, the first in document order is kept.
                if (map.get(sentmsg.getReference() + "/" + sentmsg.getDestinationNum()) == null) {
                    map.put(sentmsg.getReference() + "/" + sentmsg.getDestinationNum(), sentmsg);
                }

            }

            // The count is of distinct keys, not of Message elements.
            CBFUtils.log.info(map.size() + " Sent Messages read from document");

        } catch (DOMException ex) {
            ex.printStackTrace();
        }

        return map;
    }

    /**
     * Returns a unique user reference which has not been used before.
     *
     * @return a unique user reference.
     */
    public String getUniqueUserReference() {
        //the prefix is the number of seconds since January 1st 1970, followed by a counter

        long time = System.currentTimeMillis();
        String s = (time / 1000) + "";

        // The counter runs from 0 to 99998 and is appended without padding. Example: at
        // 1700000000123 ms the candidates are 17000000000, 17000000001 and so on. The first one
        // not already used as a UserReference is returned.
        for (int i = 0; i < 99999; i++) {
            // The lookup is by reference alone, so a returned reference is unused for every
            // destination.
            if (this.findMessage(s + i) == null) {
                return s + i;
            }
        }

        // Every candidate for this second is taken, so callers receive null.
        return null;
    }

    /**
     * Finds the message with the specified user reference.
     *
     * @param uref the reference to be used to find the specified message.
     * @return the DOM node representing the message.
     */
    public Node findMessage(String uref) {

        String expr = "/History/Message[UserReference=" + xpathLiteral(uref) + "]";

        try {

            // With XPathConstants.NODE only the first match in document order is returned, or null
            // when none matches.
            return (Node) xpath.evaluate(expr, historydoc, XPathConstants.NODE);
        } catch (XPathExpressionException ex) {
            CBFUtils.log.severe(ex.getMessage());
            return null;
        }
    }

    /**
     * Finds the message with the specified user reference <b>uref</b> sent to destination number <b>dest</b>.
     *
     * @param uref the reference to be used to find the specified message.
     * @param dest the destination of the specified message
     * @return the DOM node representing the message.
     */
    public Node findMessage(String uref, String dest) {

        String expr = "/History/Message[UserReference=" + xpathLiteral(uref) + " and DestinationNumber=" + xpathLiteral(dest) + "]";

        try {

            return (Node) xpath.evaluate(expr, historydoc, XPathConstants.NODE);
        } catch (XPathExpressionException ex) {
            CBFUtils.log.severe(ex.getMessage());
            return null;
        }
    }

    /**
     * Saves the delivery status of the message with the specified <b>uref</b> and <b>number</b>.
     *
     * @param uref the reference of the message to be updated.
     * @param number the destination number of the message to be updated.
     * @param status the new DR status of the message to be updated.
     */
    public void setDRStatus(String uref, String number, String status) throws CBFException {

        String expr = "/History/Message[UserReference=" + xpathLiteral(uref) + " and DestinationNumber=" + xpathLiteral(number) + "]/DeliveryReceiptStatus";

        try {

            Node msgStat = (Node) xpath.evaluate(expr, historydoc, XPathConstants.NODE);

            if (msgStat == null) {
                throw new CBFException("Sent message not found in history.", CBFException.ECODE.NULL);
            }

            Text newstat = historydoc.createTextNode(status);
            // The element's first child, the existing status text, is replaced by the new value
            // before saving.
            msgStat.replaceChild(newstat, msgStat.getFirstChild());

            saveHistory();

        } catch (XPathExpressionException ex) {
            CBFUtils.log.severe(ex.getMessage());
        }
    }

    /**
     * This sets the delivery status of several messages. The entries at the same index of <b>uref</b>,
     * <b>nums</b> and <b>status</b> belong to the same message.
     *
     * @param uref the user references of the messages.
     * @param nums the list of message destinations.
     * @param status the new DR statuses of the messages.
     */
    public void setDRStatus(String[] uref, String[] nums, String[] status) {
        try {

            // nums and status must hold at least uref.length entries. An entry that fails is
            // logged and the remaining entries are still processed.
            for (int i = 0; i < uref.length; i++) {
                try {
                    String stat = status[i];
                    String usrref = uref[i];
                    String dest = nums[i];
                    // Each single update already saves and reloads the file.
                    setDRStatus(usrref, dest, stat);
                } catch (CBFException ex) {
                    CBFUtils.log.severe(ex.getError());
                }
            }
            // This saves once more after the loop, even when no entry matched.
            saveHistory();

        } catch (CBFException ex) {
            CBFUtils.log.severe(ex.getError());
        }
    }

    /**
     * This parses the timestamps of all sent messages in the document and keeps the newest in
     * LastSentTime.
     */
    public void updateLastSentTime() {

        NodeList timestamps = historydoc.getElementsByTagName("TimeStamp");

        DateFormat dtfm = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

        try {

            if (timestamps != null) {
                int length = timestamps.getLength();
                for (int i = 0; i < length; i++) {
                    Node timestamp = timestamps.item(i);
                    // Parsing uses the format Message writes. The first timestamp that fails to
                    // parse ends the loop, and later ones are not checked.
                    Date sent = dtfm.parse(timestamp.getFirstChild().getTextContent());
                    if (!LastSentAssigned || sent.after(LastSentTime)) {
                        LastSentTime = sent;
                        LastSentAssigned = true;
                    }
                }
            }

        } catch (DOMException ex) {
            ex.printStackTrace();

        } catch (ParseException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Transforms the content of the history object into the history xml file.
     */
    private void saveHistory() throws CBFException {

        // The file is reloaded right after writing so the document and the table rows reflect what
        // is now on disk.
        CBFUtils.writeXMLFile(historydoc, docurl);
        refreshHistory();
    }

    private String[] columnNames = {"Sent", "Destination", "To", "From", "Reference", "DR", "Delivery Receipt", "Message"};
    private String data[][];

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        // data is set only by refreshData; an object whose file could not be parsed is not built.
        return data.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public String getValueAt(int row, int col) {
        return data[row][col];
    }

    public void refreshData() throws CBFException {

        try {

            Collection<SentMessage> allmsgs = this.getHistoryMap().values();

            // Row order follows the map's iteration order, not the order of entries in the file.
            // Each row has one cell per entry of columnNames, in the same order.
            data = new String[allmsgs.size()][8];
            int i = 0;

            for (SentMessage sentmsg : allmsgs) {

                data[i][0] = sentmsg.getTimestamp();
                data[i][1] = sentmsg.getDestinationNum();
                data[i][2] = sentmsg.getDestinationName();
                data[i][3] = sentmsg.getSource();
                data[i][4] = sentmsg.getReference();
                // This cell holds the text "true" or "false".
                data[i][5] = sentmsg.isDrRequest() + "";
                data[i][6] = sentmsg.getDrStatus();
                data[i][7] = sentmsg.getMsgtext();

                i++;
            }

            this.fireTableDataChanged();

        } catch (NullPointerException nex) {
            throw new CBFException("No Message found in history.", CBFException.ECODE.NULL);
        }
    }
}
