/*
 * Sets up per-user storage in a CBFSender folder under the home directory, and holds the shared
 * XML tools and file paths. initConfig must run before any file creator, because they use the
 * static builder and identity transformer it creates. It then makes the folder and the contacts,
 * inbox, history and options files, seeding each XML file with an empty root element, and records
 * their absolute paths in public static fields. writeXMLFile serialises a DOM document to a path,
 * and createLockFile and deleteLockFile manage a lock file that marks a running instance.
 */
package prinolio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CBFUtils {
    
    /**
     * log starts as the ROOT logger. initConfig switches it to the prinolio logger and turns that
     * logger off, so messages from the create methods during initConfig go through ROOT, while
     * later ones, including "Utility Initialised", are dropped.
     */
    public static Logger log =
    Logger.getLogger("ROOT");
    public static Handler fh;

    /**
     * These are read once when the class loads and are used to build every path.
     */
    public final static String LINEFEED = System.getProperty("line.separator");
    public final static String USERHOME = System.getProperty("user.home");
    public final static String FSEP = System.getProperty("file.separator");
    
    /**
     * Each is set by its matching create method and is null before that runs; the path is recorded
     * whether the file was just made or already existed.
     */
    public static String CONTACT_FILE;
    public static String INBOX_FILE;
    public static String HISTORY_FILE;
    public static String OPTIONS_FILE;
    
    /**
     * initConfig creates these. The XML create methods use builder and writeXMLFile uses
     * idTransform, so calling them first fails with a NullPointerException on the null field.
     */
    private static TransformerFactory xformFactory;
    private static Transformer idTransform;
    
    private static DocumentBuilderFactory builderFactory;
    private static DocumentBuilder builder;

    static public void initConfig() throws IOException, CBFException,
            TransformerConfigurationException, ParserConfigurationException {

        //Factory to create DocumentBuilders for reading & creating XML
        builderFactory = DocumentBuilderFactory.newInstance();
        // Validation only affects parsing; here the builder is used only to create new empty
        // documents.
        builderFactory.setValidating(true);
        builder = builderFactory.newDocumentBuilder();

        //Setup identity transformer
        xformFactory = TransformerFactory.newInstance();
        idTransform = xformFactory.newTransformer();
        // The directory comes first because createNewFile throws an IOException when the parent
        // folder is missing.
        createCBFDirectory();
        createContactFile();
        createInboxFile();
        createHistoryFile();
        createOptionsFile();
        log = Logger.getLogger("prinolio");
        Logger.getLogger("prinolio").setLevel(Level.OFF);
        log.info("Utility Initialised");
    }

    /**
     * Create the CBFSender directory in the user's home if none exists.
     *
     * @throws CBFException
     */
    static public void createCBFDirectory() throws CBFException {

        final String CBFSENDERDIR = "CBFSender";
        File cbfdir = new File(USERHOME + FSEP + CBFSENDERDIR);

        // If the path exists as a plain file, mkdir fails and the FILE_IO_ERROR is thrown.
        if (!cbfdir.exists() || !cbfdir.isDirectory()) {
            if (!cbfdir.mkdir()) {
                throw new CBFException("Required directory can't be created in your home directory",
                        CBFException.ECODE.FILE_IO_ERROR);
            }
            log.info("CBFSender Directory Created");
        }

    }

    /**
     * Method that build initial structure of 'CBFDirectory/contacts.xml'
     * if did not exist.
     *
     * @throws IOException
     */
    static public void createContactFile() throws IOException, CBFException {

        final String CBFSENDERDIR = "CBFSender";

        File contactfile = new File(USERHOME + FSEP + CBFSENDERDIR + FSEP + "contacts.xml");

        // A directory with this name makes createNewFile return false, which ends in the
        // FILE_IO_ERROR; an existing regular file is left unread and untouched.
        if (!contactfile.exists() || contactfile.isDirectory()) {
            if (!contactfile.createNewFile()) {
                throw new CBFException("Contact file can not be created",
                        CBFException.ECODE.FILE_IO_ERROR);
            }
            String fileurl = contactfile.getAbsolutePath();
            Document contactxml = builder.newDocument();
            // (1) Create <ROOT> element
            Element contacts = contactxml.createElement("Contacts");

            // (2) append it to document
            contactxml.appendChild(contacts);

            // The empty file just created is overwritten with a document that holds only an empty
            // Contacts root element.
            writeXMLFile(contactxml, fileurl);
            log.info("Contact File Created: " + fileurl);
        }
        CONTACT_FILE = contactfile.getAbsolutePath();
    }

    static public void createInboxFile() throws IOException, CBFException {

        final String CBFSENDERDIR = "CBFSender";

        File inboxfile = new File(USERHOME + FSEP + CBFSENDERDIR + FSEP + "inbox.xml");

        // Follows the same steps as the contacts file, with an Inbox root element.
        if (!inboxfile.exists() || inboxfile.isDirectory()) {
            if (!inboxfile.createNewFile()) {
                throw new CBFException("Inbox file can not be created",
                        CBFException.ECODE.FILE_IO_ERROR);
            }
            String fileurl = inboxfile.getAbsolutePath();
            Document inboxxml = builder.newDocument();
            // (1) Create <ROOT> element
            Element inbox = inboxxml.createElement("Inbox");

            // (2) append it to document
            inboxxml.appendChild(inbox);

            writeXMLFile(inboxxml, fileurl);
            log.info("Inbox File Created: " + fileurl);
        }
        INBOX_FILE = inboxfile.getAbsolutePath();
    }

    static public void createHistoryFile() throws IOException, CBFException {

        final String CBFSENDERDIR = "CBFSender";

        File historyfile = new File(USERHOME + FSEP + CBFSENDERDIR + FSEP + "history.xml");

        // Follows the same steps again, with a History root element.
        if (!historyfile.exists() || historyfile.isDirectory()) {
            if (!historyfile.createNewFile()) {
                throw new CBFException("History file can not be created",
                        CBFException.ECODE.FILE_IO_ERROR);
            }
            String fileurl = historyfile.getAbsolutePath();
            Document historyxml = builder.newDocument();
            // (1) Create <ROOT> element
            Element history = historyxml.createElement("History");

            // (2) append it to document
            historyxml.appendChild(history);

            writeXMLFile(historyxml, fileurl);
            log.info("History File Created: " + fileurl);
        }
        HISTORY_FILE = historyfile.getAbsolutePath();
    }

    static public void createOptionsFile() throws IOException, CBFException {

        final String CBFSENDERDIR = "CBFSender";

        File optionsfile = new File(USERHOME + FSEP + CBFSENDERDIR + FSEP + "cbfsender.bin");

        // Unlike the other files, this one is left empty, and no XML is written to it.
        if (!optionsfile.exists() || optionsfile.isDirectory()) {
            if (!optionsfile.createNewFile()) {
                throw new CBFException("Required settings file can not be created",
                        CBFException.ECODE.FILE_IO_ERROR);
            }
            String fileurl = optionsfile.getAbsolutePath();
            log.info("Required Settings File Created: " + fileurl);
        }
        OPTIONS_FILE = optionsfile.getAbsolutePath();
    }

    /**
     * Generic method to write XML file.
     *
     * @param xmldoc
     * @param fileurl
     * @throws CBFException
     */
    static public void writeXMLFile(Document xmldoc, String fileurl) throws CBFException {

        FileWriter fout = null;
        // The infoset parameter is set on the document's DOM configuration before the document is
        // written.
        DOMConfiguration dc = xmldoc.getDomConfig();
        dc.setParameter("infoset", Boolean.TRUE);
        try {
            // FileWriter truncates any existing file and uses the default charset; the identity
            // transform copies the DOM tree to it as is.
            fout = new FileWriter(fileurl);
            Source input =
                    new DOMSource(xmldoc);
            Result output =
                    new StreamResult(fout);
            idTransform.transform(input, output);
        } catch (TransformerException ex) {
            // Both kinds of failure are logged, printed and rethrown, with an ECODE that tells XML
            // errors apart from file errors.
            log.severe(ex.getMessage());
            ex.printStackTrace();
            throw new CBFException(ex.getMessage(), CBFException.ECODE.XML_ERROR);
        } catch (IOException ex) {
            log.severe(ex.getMessage());
            ex.printStackTrace();
            throw new CBFException(ex.getMessage(), CBFException.ECODE.FILE_IO_ERROR);
        } finally {
            // The writer is closed on every path, and a close failure is also rethrown as
            // FILE_IO_ERROR.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ex) {
                    throw new CBFException(ex.getMessage(), CBFException.ECODE.FILE_IO_ERROR);
                }
            }
        }


    }

    /**
     * Logs the three system values through log, which initConfig has turned off.
     */
    public void printConfig() {
        log.info(LINEFEED);
        log.info(USERHOME);
        log.info(FSEP);
    }
    
    
    /**
     * Creates the lock file in the CBFSender folder, so that folder must already exist.
     */
    static public void createLockFile() throws IOException, CBFException {
        
                final String CBFSENDERDIR = "CBFSender";

        File lockfile = new File(USERHOME + FSEP + CBFSENDERDIR + FSEP + "cbf.lock");
        
        // An existing regular file is reported as ALREADY_RUNNING, which Main treats as a possible
        // second instance or an earlier abnormal exit.
        if (lockfile.exists()&& ! lockfile.isDirectory()) {
                throw new CBFException("Lock file already exist",
                        CBFException.ECODE.ALREADY_RUNNING);
        }
            // This is also reached when a directory has the lock's name, since createNewFile then
            // returns false.
            if (!lockfile.createNewFile()) {
                throw new CBFException("Lock file can not be created",
                        CBFException.ECODE.FILE_IO_ERROR);
            }
            else
            {
                String fileurl = lockfile.getAbsolutePath();

            log.info("Lock File Created: " + fileurl);
            }
      
        
        
    }
    
    
    /**
     * Removes the lock file; a missing file throws with ECODE.NULL, and a failed delete throws
     * with FILE_IO_ERROR.
     */
    static public void deleteLockFile() throws IOException, CBFException {
        
                final String CBFSENDERDIR = "CBFSender";

        File lockfile = new File(USERHOME + FSEP + CBFSENDERDIR + FSEP + "cbf.lock");
        
        if (lockfile.exists()&& ! lockfile.isDirectory()) {
                String fileurl = lockfile.getAbsolutePath();
            if  (lockfile.delete())
            {
                log.info("Lock File Deleted: " + fileurl);
            }
            else
            {
                throw new CBFException("Lock file can not be deleted",
                        CBFException.ECODE.FILE_IO_ERROR); 
            }
            
            }
            
        else{
            throw new CBFException("Lock file not found",
                        CBFException.ECODE.NULL);
        }
      
        
        
    }
}
