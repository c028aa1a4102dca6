package prinolio.controller;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import prinolio.CBFException;
import prinolio.CBFUtils;
import prinolio.model.Contact;
import prinolio.model.Message;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * This class models the list of received messages. It abstracts the underlying XML document.
 */
public class Inbox extends AbstractTableModel {

    private HashMap<String, Contact> inboxMap;

    /**
     * This is used to create the below mentioned builder instance.
     */
    private DocumentBuilderFactory builderFactory;
    /**
     * this builder is used to load the inbox xml file.
     */
    private DocumentBuilder builder;

    /**
     * This is the inbox document object which models the inbox xml file.
     */
    private Document inboxdoc;

    /**
     * This is a reference to the current loaded inbox file.
     */
    private String docurl;

    /**
     * This instance is used to retrieve information from the inbox using xpath.
     */
    private XPath xpath;

    /**
     * This variable instance is used to transform the inbox document.
     */
    private TransformerFactory xformFactory;
    private Transformer idTransform;

    /**
     * Initializes the default values of the inbox object and loads the inbox xml given as <b>url</b>.
     *
     * @param url the location of inbox file.
     * @throws ParserConfigurationException internal error.
     */
    public Inbox(String url) throws ParserConfigurationException, TransformerConfigurationException, CBFException {

        docurl = url;
        builderFactory = DocumentBuilderFactory.newInstance();
        // The parser validates against the document's declared DTD and does not expand external
        // general entities.
        builderFactory.setValidating(true);
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder = builderFactory.newDocumentBuilder();
        xpath = XPathFactory.newInstance().newXPath();
        xformFactory = TransformerFactory.newInstance();
        idTransform = xformFactory.newTransformer();
        // This must run last. It needs builder to parse and fills the table data used by the model
        // methods.
        refreshInbox();
    }

    /**
     * Quotes a value as an XPath string literal so that it cannot alter the expression it is placed in.
     */
    private static String xpathLiteral(String value) {
        // A null value becomes the text "null" and is matched as such.
        String s = String.valueOf(value);
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        // The value holds both quote kinds, so it is split at each single quote and rebuilt with
        // concat(). Example: a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Gets the Message object with the specified <b>reference</b>.
     *
     * @param reference the reference of the message to be retrieved.
     * @return the message detail.
     */
    public Message getMessage(String reference) {

        Message msg = new Message();
        String expr = "/Inbox/Message[Reference=" + xpathLiteral(reference) + "]";

        try {

            // Only the first Message with this reference in document order is used. The result is
            // null when none matches.
            Node cnode = (Node) xpath.evaluate(expr, inboxdoc,
                    XPathConstants.NODE);
            if (cnode == null) {
                return null;
            }

            NodeList list = cnode.getChildNodes();
            int listlen = list.getLength();

            for (int i = 0; i < listlen; i++) {

                Node value = list.item(i);

                if (value.getNodeType() == Node.ELEMENT_NODE) {

                    String nodename = value.getNodeName();
                    if (nodename.equals("TimeStamp")) {

                        // A field that cannot be read, or that the setter rejects, is logged and
                        // left unset. The message is still returned with its other fields.
                        try {
                            //Set the timestamp of this message
                            msg.setTimestamp(value.getTextContent());

                        } catch (DOMException ex) {
                            CBFUtils.log.warning(ex.getMessage());

                        } catch (CBFException ex) {
                            CBFUtils.log.warning(ex.getMessage());
                        }

                    } else if (nodename.equals("Source")) {
                        try {
                            msg.setSource(value.getTextContent());

                        } catch (DOMException ex) {
                            CBFUtils.log.warning(ex.getMessage());

                        } catch (CBFException ex) {
                            CBFUtils.log.warning(ex.getMessage());
                        }

                    } else if (nodename.equals("Reference")) {

                        try {
                            //Set the reference of this message
                            msg.setReference(value.getTextContent());

                        } catch (DOMException ex) {
                            CBFUtils.log.warning(ex.getMessage());

                        } catch (CBFException ex) {
                            CBFUtils.log.warning(ex.getMessage());
                        }

                    } else if (nodename.equals("MessageText")) {

                        try {
                            //Set the text of this message
                            msg.setMsgtext(value.getTextContent());

                        } catch (DOMException ex) {
                            CBFUtils.log.warning(ex.getMessage());

                        } catch (CBFException ex) {
                            CBFUtils.log.warning(ex.getMessage());
                        }

                    }
                }
            }

            return msg;

        } catch (XPathExpressionException ex) {
            CBFUtils.log.severe(ex.getMessage());
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Adds the properties of the Message object passed as <b>message</b>
     * into the inbox xml.
     *
     * @param message the Message object with the details of the message to be
     * added.
     */
    public void addMessage(Message message) throws CBFException {

        if (message == null) {
            throw new CBFException("Empty message encountered.", CBFException.ECODE.NULL);
        }

        // A second message with the same reference is refused with DUPLICATE_VALUE. That exception
        // is not caught by the handler below and reaches the caller.
        String expr = "/Inbox/Message[Reference=" + xpathLiteral(message.getReference()) + "]";

        try {

            Node n = (Node) xpath.evaluate(expr, inboxdoc, XPathConstants.NODE);

            if (n != null) {
                throw new CBFException("Message already exist.", CBFException.ECODE.DUPLICATE_VALUE);
            }

        } catch (XPathExpressionException ex) {
            // If the lookup itself fails, the error is only logged and the message is still added.
            CBFUtils.log.severe(ex.getMessage());
            ex.printStackTrace();
        }

        Element inbox = inboxdoc.getDocumentElement();
        Element msg = inboxdoc.createElement("Message");
        Element timestamp = inboxdoc.createElement("TimeStamp");
        Element source = inboxdoc.createElement("Source");
        Element ref = inboxdoc.createElement("Reference");
        Element msgtext = inboxdoc.createElement("MessageText");
        Text linefeed = inboxdoc.createTextNode("\n");

        // Only a leading linefeed is added here. deleteMessage removes text nodes on either side
        // of an entry.
        inbox.appendChild(linefeed.cloneNode(false));
        inbox.appendChild(msg);
        msg.appendChild(timestamp);
        msg.appendChild(source);
        msg.appendChild(ref);
        msg.appendChild(msgtext);
        timestamp.appendChild(this.inboxdoc.createTextNode(message.getTimestamp()));
        source.appendChild(this.inboxdoc.createTextNode(message.getSource()));
        ref.appendChild(this.inboxdoc.createTextNode(message.getReference()));
        msgtext.appendChild(this.inboxdoc.createTextNode(message.getMsgtext()));
        // This writes the file and reloads it, so the table shows the new row at once.
        saveInbox();
    }

    /**
     * Removes a Message with the specified <b>reference</b>.
     *
     * @param reference the reference of the message to be removed.
     */
    public void deleteMessage(String reference) throws CBFException {

        String expr = "/Inbox/Message[Reference=" + xpathLiteral(reference) + "]";

        try {
            Node msg = (Node) xpath.evaluate(expr, inboxdoc, XPathConstants.NODE);

            if (msg == null) {
                throw new CBFException("Message not found.", CBFException.ECODE.NULL);
            }

            Node inbox = msg.getParentNode();
            // The text nodes on both sides of the entry are removed so deleting it leaves no blank
            // lines behind.
            Node linefeeds = msg.getNextSibling();

            if (linefeeds != null && linefeeds.getNodeType() == Node.TEXT_NODE) {
                inbox.removeChild(linefeeds);
            }

            linefeeds = msg.getPreviousSibling();

            if (linefeeds != null && linefeeds.getNodeType() == Node.TEXT_NODE) {
                inbox.removeChild(linefeeds);
            }

            // Only the first matching entry in document order is removed.
            inbox.removeChild(msg);

            saveInbox();

        } catch (XPathExpressionException ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Removes all messages added to the document.
     */
    public void clearInbox() throws CBFException {

        File f = new File(CBFUtils.INBOX_FILE);

        // If the file cannot be deleted, the exception is thrown before anything changes, and the
        // loaded document stays as it was.
        if (f.delete() == false) {
            throw new CBFException("Inbox file cannot be cleared.", CBFException.ECODE.FILE_IO_ERROR);
        }

        try {
            // This recreates an empty inbox file and reloads it, which also empties the table.
            CBFUtils.createInboxFile();
            refreshInbox();

        } catch (IOException ex) {
            throw new CBFException("Inbox file cannot be accessed.", CBFException.ECODE.FILE_IO_ERROR);
        }
    }

    /**
     * Reloads the inbox file.
     */
    private void refreshInbox() throws CBFException {

        try {
            this.inboxdoc = builder.parse(new File(docurl));
            // The DOM checks each later edit of this document and reports errors as DOMException.
            inboxdoc.setStrictErrorChecking(true);
            refreshData(); //update the table data from the reloaded document

        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CBFException("Inbox file cannot be accessed.", CBFException.ECODE.FILE_IO_ERROR);
        } catch (SAXException ex) {
            ex.printStackTrace();
            throw new CBFException("Inbox file cannot be read.", CBFException.ECODE.XML_ERROR);
        }
    }

    /**
     * Gets a list of all the messages in the XML document in the form of a
     * hashmap whose keys are their references.
     *
     * @return a list of all Message objects exists whose content has been
     * pulled out of the inbox file.
     */
    public HashMap<String, Message> getInboxMap() {

        //create a new hashmap
        HashMap<String, Message> map = null;
        try {

            map = new HashMap<>();
            NodeList messages = inboxdoc.getElementsByTagName("Message");
            Message msg = null;

            int msglen = messages.getLength();
            int paramslen = 0;

            //for all Messages; a message with an invalid entry is skipped
            messageLoop:
            for (int i = 0; i < msglen; i++) {

                Node msgnode = messages.item(i);
                NodeList params = msgnode.getChildNodes();
                paramslen = params.getLength();
                msg = new Message();

                for (int j = 0;
                        j < paramslen;
                        j++) {

                    Node value = params.item(j);

                    //Only process nodes of ELEMENT type
                    if (value.getNodeType() == Node.ELEMENT_NODE) {

                        String nodename = value.getNodeName();

                        if (nodename.equals("TimeStamp")) {

                            try {
                                //Set the timestamp of this message
                                msg.setTimestamp(value.getTextContent());

                            } catch (DOMException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                // A DOM error or a value the setter rejects drops the whole
                                // message from the map. An element with no text child reads as
                                // an empty value.
                                continue messageLoop;

                            } catch (CBFException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue messageLoop;
                            }

                        } else if (nodename.equals("Source")) {

                            try {
                                //Set the source of this message
                                msg.setSource(value.getTextContent());

                            } catch (DOMException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue messageLoop;

                            } catch (CBFException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue messageLoop;
                            }

                        } else if (nodename.equals("Reference")) {

                            try {
                                //Set the reference of this message
                                msg.setReference(value.getTextContent());

                            } catch (DOMException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue messageLoop;

                            } catch (CBFException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue messageLoop;
                            }

                        } else if (nodename.equals("MessageText")) {

                            try {
                                //Set the messagetext of this message
                                msg.setMsgtext(value.getTextContent());

                            } catch (DOMException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue messageLoop;

                            } catch (CBFException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue messageLoop;
                            }

                        }
                    }
                }

                // Entries are keyed by reference. When several entries share one, the first in
                // document order is kept.
                if (map.get(msg.getReference()) == null) {
                    map.put(msg.getReference(), msg);
                }

            }

            CBFUtils.log.info(map.size() + " Messages read from document");


        } catch (DOMException ex) {
            ex.printStackTrace();
        }


        return map;
    }

    /**
     * Transforms the content of the inbox object into the inbox xml file.
     */
    private void saveInbox() throws CBFException {

        // This writes to the file the inbox was loaded from, then reloads so the document and
        // table agree with the disk.
        CBFUtils.writeXMLFile(inboxdoc, docurl);
        refreshInbox();
    }

    private String[] columnNames = {"Received", "From", "Message", "Reference"};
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

    /**
     * This is used to repopulate the table model object with data from the inbox file.
     */
    public void refreshData() throws CBFException {

        try {

            Collection<Message> allmessages = this.getInboxMap().values();

            // Row order follows the map's iteration order, not file order. Each row has four cells
            // matching columnNames in order.
            data = new String[allmessages.size()][4];
            int i = 0;


            for (Message msg : allmessages) {

                data[i][0] = msg.getTimestamp();
                data[i][1] = msg.getSource();
                data[i][2] = msg.getMsgtext();
                data[i][3] = msg.getReference();

                i++;
            }

            this.fireTableDataChanged();

        } catch (NullPointerException nex) {
            throw new CBFException("No contacts found.", CBFException.ECODE.NULL);
        }
    }
}
