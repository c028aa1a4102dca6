package prinolio.view;

import java.util.Comparator;

/**
 * Orders objects by their toString(), ignoring case.
 */
public class IgnoreCaseToStringComparator implements Comparator<Object> {

    public int compare(Object o1, Object o2) {
        return o1.toString().compareToIgnoreCase(o2.toString());
    }
}
