package prinolio.view;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Document for a comma separated list of recipients. Text typed at the end completes the entry
 * after the last comma to the first name that starts with it, ignoring case, and selects the added
 * tail so that typing on replaces it. Text that starts no name stays as typed.
 */
public class AutoCompleteDocument extends PlainDocument {

    private JTextComponent field;
    private String[] names;

    public AutoCompleteDocument(JTextComponent field, String[] names, Comparator<Object> comparator) {
        this.field = field;
        this.names = names.clone();
        Arrays.sort(this.names, comparator);
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        boolean atEnd = offset == getLength();
        super.insertString(offset, text, attributes);
        if (!atEnd || text == null || text.isEmpty()) {
            return;
        }
        String all = getText(0, getLength());
        String typed = all.substring(all.lastIndexOf(',') + 1).replaceAll("^\\s+", "");
        if (typed.isEmpty()) {
            return;
        }
        for (String name : names) {
            if (name.regionMatches(true, 0, typed, 0, typed.length())) {
                int start = getLength() - typed.length();
                super.remove(start, typed.length());
                super.insertString(start, name, attributes);
                field.setCaretPosition(getLength());
                field.moveCaretPosition(start + typed.length());
                return;
            }
        }
    }
}
