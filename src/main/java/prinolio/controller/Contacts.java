/*
 * Keeps a list of contacts, each a name and a number, in an XML file and presents them as a
 * two-column Swing table model. The constructor parses the file. Every add, update or delete finds
 * its contact with a case-insensitive XPath match on Name, edits the DOM, writes the whole
 * document back to the same path and parses it again. Each parse rebuilds the name-keyed map and
 * the row array, then tells table listeners the data changed. Lookups read the live DOM, while the
 * map and rows are snapshots from the last parse.
 */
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

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Object that holds all system contacts.
 */
public class Contacts extends AbstractTableModel {

    /**
     * Holds all contacts.
     */
    private HashMap<String, Contact> contactsMap;
    /**
     * Contact document builder factory.
     */
    private DocumentBuilderFactory builderFactory;
    /**
     * Contact document builder.
     */
    private DocumentBuilder builder;
    /**
     * Contact document.
     */
    private Document contactdoc;
    /**
     * Contact document's url.
     */
    private String docurl;
    /**
     * XPath
     */
    private XPath xpath;
    /**
     * A factory and a transformer made from it with no stylesheet, which copies its source to its
     * result unchanged.
     */
    private TransformerFactory xformFactory;
    private Transformer idTransform;

    /**
     * Creates a instance of all contacts of a document.
     */
    public Contacts(String url) throws ParserConfigurationException, TransformerConfigurationException, CBFException {
        // docurl is used as a plain file path, both for parsing in refreshContacts and for writing
        // in saveContacts.
        docurl = url;
        builderFactory = DocumentBuilderFactory.newInstance();
        // With validation on, the parser checks the file against the DTD it declares.
        builderFactory.setValidating(true);
        // Turns off expansion of external general entities; setFeature throws
        // ParserConfigurationException if the parser lacks this feature.
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder = builderFactory.newDocumentBuilder();
        xpath = XPathFactory.newInstance().newXPath();
        xformFactory = TransformerFactory.newInstance();
        idTransform = xformFactory.newTransformer();
        // Loading comes last so the parser and XPath already exist; a missing or unparsable file
        // makes the constructor throw CBFException.
        refreshContacts();
    }

    /**
     * Quotes a value as an XPath string literal.
     */
    private static String xpathLiteral(String value) {
        // XPath 1.0 literals have no escape character, so the quote kind the value lacks is used
        // as the delimiter.
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // With both quote kinds present, the value is split at each apostrophe and rejoined by
        // concat: a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Lowercases every letter, char for char, as translate() does on the document side of the
     * lookups with the arguments from caseArgs.
     */
    private static String fold(String value) {
        StringBuilder folded = new StringBuilder(value);
        for (int i = 0; i < folded.length(); i++) {
            // Character.toLowerCase on single chars keeps the length, so each char lines up with
            // the capital that caseArgs builds at the same index.
            folded.setCharAt(i, Character.toLowerCase(folded.charAt(i)));
        }
        return folded.toString();
    }

    /**
     * The translate() arguments that turn the capital of each letter of fold(value) into that
     * letter, so a Name matches fold(value) whatever the case of its letters.
     */
    private static String caseArgs(String value) {
        String folded = fold(value);
        StringBuilder capitals = new StringBuilder(folded);
        for (int i = 0; i < capitals.length(); i++) {
            // Example: for Ann this gives translate(Name,'ANN','ann'); translate uses the first
            // mapping of a repeated N, and a stored ANN or aNn becomes ann and matches, while AnnE
            // stays annE because E is not in the from-list.
            capitals.setCharAt(i, Character.toUpperCase(capitals.charAt(i)));
        }
        return xpathLiteral(capitals.toString()) + "," + xpathLiteral(folded);
    }

    /**
     * Get an individual contact via the name.
     *
     * @param name
     * @return outputted contact
     */
    public Contact getContact(String name) {
        Contact contact = new Contact();
        // Both sides fold the letters of name, so matching ignores case for every letter.
        String expr = "/Contacts/Contact[translate(Name," + caseArgs(name) + ") =" + xpathLiteral(fold(name)) + "]";
        try {
            // XPathConstants.NODE gives the first matching Contact in document order, or null when
            // none match.
            Node cnode = (Node) xpath.evaluate(expr, contactdoc, XPathConstants.NODE);
            if (cnode != null) {
                NodeList list = cnode.getChildNodes();
                int listlen = list.getLength();
                for (int i = 0; i < listlen; i++) {
                    Node n = list.item(i);
                    // Only element children are read; the whitespace text between them is skipped.
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        String nname = n.getNodeName();
                        if (nname.equals("Name")) {
                            try {
                                // An empty Name element has no first child, so getFirstChild() is
                                // null and this throws; that, or any exception from setName, makes
                                // the whole lookup return null.
                                contact.setName(n.getFirstChild().getNodeValue());
                            } catch (Exception ex) {
                                CBFUtils.log.severe(ex.getMessage());
                                return null;
                            }

                        } else if (nname.equals("Number")) {
                            try {
                                contact.setNumber(n.getFirstChild().getNodeValue());
                            } catch (Exception ex) {
                                CBFUtils.log.severe(ex.getMessage());
                                return null;
                            }
                        }

                    }
                }
                // A field with no matching element keeps whatever a new Contact holds by default.
                return contact;
            } else {
                return null;
            }
        } catch (XPathExpressionException ex) {
            CBFUtils.log.severe(ex.getMessage());
            ex.printStackTrace();
        }
        // Reached only after an XPath error.
        return null;
    }

    /**
     * Append a single contact to the contact document
     *
     * @param contact to be appended.
     * @throws CBFException
     */
    public void addContact(Contact contact) throws CBFException {
        if (contact == null) {
            throw new CBFException("Empty contact encountered.", CBFException.ECODE.NULL);
        }
        // Same case-insensitive match as getContact, so adding Ann is refused when ANN exists.
        String expr = "/Contacts/Contact[translate(Name," + caseArgs(contact.getName()) + ") =" + xpathLiteral(fold(contact.getName())) + "]";
        try {
            Node n = (Node) xpath.evaluate(expr, contactdoc, XPathConstants.NODE);
            System.out.println(n);
            if (n != null) {
                throw new CBFException("Contact already exist.", CBFException.ECODE.DUPLICATE_VALUE);
            }
        } catch (XPathExpressionException ex) {
            // An XPath error is only logged, and the contact is then appended without the
            // duplicate check.
            CBFUtils.log.severe(ex.getMessage());
            ex.printStackTrace();
        }

        Element contacts = contactdoc.getDocumentElement();
        Element cont = contactdoc.createElement("Contact"),
                name = contactdoc.createElement("Name"),
                number = contactdoc.createElement("Number");
        // Each linefeed is appended as a clone because appending one node twice would move it
        // rather than add a second, giving a newline before and after the new Contact.
        Text linefeed = contactdoc.createTextNode("\n");
        contacts.appendChild(linefeed.cloneNode(false));

        contacts.appendChild(cont);
        cont.appendChild(name);
        cont.appendChild(number);
        name.appendChild(contactdoc.createTextNode(contact.getName()));
        number.appendChild(contactdoc.createTextNode(contact.getNumber()));
        contacts.appendChild(linefeed.cloneNode(false));
        // Writes the file and reloads the map and table rows from it.
        saveContacts();
    }

    /**
     * Update a single contact.
     *
     * @param name of the contact to be replaced.
     * @param contact to replace with.
     * @throws CBFException
     */
    public void updateContact(String name, Contact contact) throws CBFException {
        if (contact == null) {
            throw new CBFException("Empty contact encountered.", CBFException.ECODE.NULL);
        }
        String oldname = name,
                newname = contact.getName();

        String expr = "/Contacts/Contact[translate(Name," + caseArgs(name) + ") =" + xpathLiteral(fold(name)) + "]";
        //if names are different.
        if (!oldname.equalsIgnoreCase(newname)) {
            try {
                String exprs = "/Contacts/Contact[translate(Name," + caseArgs(newname) + ") =" + xpathLiteral(fold(newname)) + "]";
                Node n = (Node) xpath.evaluate(exprs, contactdoc, XPathConstants.NODE);
                if (n != null) {
                    throw new CBFException("Modified contact name conflict with other contact.", CBFException.ECODE.DUPLICATE_VALUE);
                }
            } catch (XPathExpressionException ex) {
                CBFUtils.log.severe(ex.getMessage());
                ex.printStackTrace();
            }

        }
        try {
            Node cont = (Node) xpath.evaluate(expr, contactdoc, XPathConstants.NODE);
            if (cont == null) {
                throw new CBFException("Contact not found.", CBFException.ECODE.NULL);
            }
            NodeList list = cont.getChildNodes();
            int listlen = list.getLength();
            Node data = null;
            for (int i = 0; i < listlen; i++) {
                data = list.item(i);
                if (data.getNodeType() == Node.ELEMENT_NODE) {
                    if (data.getNodeName().equals("Name")) {
                        Text txtname = contactdoc.createTextNode(newname);
                        // replaceChild swaps the old text node for the new one, which needs Name
                        // and Number each to have a first child, as addContact gives them.
                        data.replaceChild(txtname, data.getFirstChild());
                    } else if (data.getNodeName().equals("Number")) {
                        Text txtnumber = contactdoc.createTextNode(contact.getNumber());
                        data.replaceChild(txtnumber, data.getFirstChild());
                    }
                }
            }
            // The file is written only when the contact was found and edited.
            saveContacts();
        } catch (XPathExpressionException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delete a single contact.
     *
     * @param name
     */
    public void deleteContact(String name) throws CBFException {
        String expr = "/Contacts/Contact[translate(Name," + caseArgs(name) + ") =" + xpathLiteral(fold(name)) + "]";
        try {
            Node cont = (Node) xpath.evaluate(expr, contactdoc, XPathConstants.NODE);
            if (cont == null) {
                throw new CBFException("Contact not found.", CBFException.ECODE.NULL);
            }
            // Text nodes on both sides of the Contact, such as the linefeeds addContact inserts,
            // are removed with it: given a newline, the Contact and a newline, all three go.
            Node contacts = cont.getParentNode(),
                    linefeeds = cont.getNextSibling();
            if (linefeeds != null) {
                if (linefeeds.getNodeType() == Node.TEXT_NODE) {
                    contacts.removeChild(linefeeds);
                }
            }
            // Removing the next sibling leaves cont's previous sibling unchanged, so it can be
            // read afterwards.
            linefeeds = cont.getPreviousSibling();
            if (linefeeds != null) {
                if (linefeeds.getNodeType() == Node.TEXT_NODE) {
                    contacts.removeChild(linefeeds);
                }
            }

            contacts.removeChild(cont);
            saveContacts();
        } catch (XPathExpressionException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read all contacts from document.
     *
     * @throws CBFException
     */
    private void refreshContacts() throws CBFException {
        try {
            // Every call replaces the whole document; on an IO or parse error the old document and
            // rows stay as they were and the error is passed on.
            contactdoc = builder.parse(new File(docurl));
            // With strict error checking, later DOM edits on this document check their arguments
            // and throw DOMException on errors.
            contactdoc.setStrictErrorChecking(true);
            // refreshData calls refreshContactsMap again for the rows, so the document is walked
            // twice per load.
            contactsMap = refreshContactsMap();
            refreshData();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CBFException("Contact file cannot be accessed.", CBFException.ECODE.FILE_IO_ERROR);
        } catch (SAXException ex) {
            ex.printStackTrace();
            throw new CBFException("Contact file cannot be read.", CBFException.ECODE.XML_ERROR);
        }

    }

    /**
     * Get contactsMap.
     *
     * @return contactsMap
     */
    public HashMap<String, Contact> getContactsMap() {
        return contactsMap;
    }

    /**
     * Refresh all contacts.
     *
     * @return map of all contact values.
     */
    public HashMap<String, Contact> refreshContactsMap() {
        HashMap<String, Contact> map = null;
        try {
            map = new HashMap<String, Contact>();
            // getElementsByTagName finds Contact elements at any depth, unlike the
            // /Contacts/Contact path the edits use.
            NodeList contacts = contactdoc.getElementsByTagName("Contact");
            Node value;

            Contact contact = null;
            int contactslen = contacts.getLength(),
                    paramslen = 0;
            contactsLoop:
            for (int i = 0; i < contactslen; i++) {
                Node contactnode = contacts.item(i);
                NodeList params = contactnode.getChildNodes();
                paramslen = params.getLength();

                contact = new Contact();

                // a contact with an unreadable field is skipped
                for (int j = 0; j < paramslen; j++) {
                    value = params.item(j);
                    if (value.getNodeType() == Node.ELEMENT_NODE) {
                        String nodename = value.getNodeName();
                        if (nodename.equals("Name")) {
                            try {
                                contact.setName(value.getTextContent());
                            } catch (DOMException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                // The labelled continue drops the half-filled contact and moves on
                                // to the next Contact element.
                                continue contactsLoop;
                            } catch (CBFException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue contactsLoop;
                            }

                        } else if (nodename.equals("Number")) {
                            try {
                                contact.setNumber(value.getTextContent());
                            } catch (DOMException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue contactsLoop;
                            } catch (CBFException ex) {
                                CBFUtils.log.warning(ex.getMessage());
                                continue contactsLoop;
                            }
                        }
                    }
                }
                // Keys are lowercased names, so of Contacts whose names differ only in case the
                // first in document order wins: Ann then ANN leaves key ann holding Ann.
                if (map.get(contact.getName().toLowerCase()) == null) {
                    map.put(contact.getName().toLowerCase(), contact);
                }
            }
            CBFUtils.log.info(map.size() + "Contacts read from document");
        } catch (DOMException ex) {
            // On a DOMException the map built so far is returned.
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * Put changes back into the contact document.
     *
     * @throws CBFException
     */
    private void saveContacts() throws CBFException {
        // The document is written whole, then re-parsed so the map and rows show the file exactly
        // as written.
        CBFUtils.writeXMLFile(contactdoc, docurl);
        refreshContacts();
    }
    /**
     * Column 0 holds names and column 1 numbers, matching the indexes refreshData fills in each
     * row.
     */
    private String[] columnNames = {"Name", "Telephone Number"};
    private String[][] data;

    /**
     * Return the number of columns.
     *
     * @return number of columns.
     */
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Get an array of contact names.
     *
     * @return an array of contact names.
     */
    public String[] getContactNameList() {
        // Names come in row order, which follows HashMap iteration rather than file order.
        String[] dt = new String[data.length];
        for (int i = 0; i < dt.length; i++) {
            dt[i] = data[i][0];
        }

        return dt;
    }

    /**
     * Returns number of rows..
     *
     * @return number of rows.
     */
    @Override
    public int getRowCount() {
        return data.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public String getValueAt(int row, int col) {
        // Indexes are not checked; a row or column out of range throws
        // ArrayIndexOutOfBoundsException.
        return data[row][col];
    }

    /**
     * Refresh data shown.
     *
     * @throws CBFException
     */
    public void refreshData() throws CBFException {
        try {
            // Rows come from a freshly built map, not from contactsMap.
            Collection<Contact> allcontacts = refreshContactsMap().values();
            data = new String[allcontacts.size()][2];
            int i = 0;
            for (Contact contact : allcontacts) {
                data[i][0] = contact.getName();
                data[i][1] = contact.getNumber();
                i++;
            }
            // Tells listening tables that every row may have changed, so they re-read the row
            // count and values.
            fireTableDataChanged();
        } catch (NullPointerException nex) {
            throw new CBFException("No contacts found.", CBFException.ECODE.NULL);
        }
    }
}
