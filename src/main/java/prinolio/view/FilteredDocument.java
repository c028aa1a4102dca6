package prinolio.view;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that rejects inserts which would exceed a maximum length.
 */
public class FilteredDocument extends PlainDocument {
     private int MaxLength;

    /**
     * maxlen caps the document's total length. An insert that would exceed it is refused entirely,
     * not truncated. For example, with a cap of 10 and 8 characters present, pasting 3 beeps and
     * inserts nothing.
     */
    public FilteredDocument( int maxlen ) {
        super();
        MaxLength=maxlen;
    }

    public void insertString( int offset, String text, AttributeSet attributes )
        throws BadLocationException {
        try {
            // Prior to inserting the text the resulting length
            // is tested against the maximum length.
            // If good insert, otherwise beep
            boolean bBadInsert = false;

            // get the current text to compute the resulting length
            String currText = getText( 0, getLength() );

            if ( currText.length() + text.length() > MaxLength ) 
            {
                bBadInsert = true; 
            } 
           
            // if bad insert, beep and don't insert
            if ( bBadInsert ) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        } catch ( Exception except ) {
            // Any exception thrown during the check is printed, and the insert then goes ahead
            // unchecked.
            except.printStackTrace();
        }

        // if here then insert is good, call super class method...
        super.insertString( offset, text,attributes );
    }
}
