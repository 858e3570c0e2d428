/* Stand-in for the PLM kernel API (matrix.util): the kernel's list of strings. */
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public StringList() {
    }

    public StringList(int initialCapacity) {
        super(initialCapacity);
    }

    /** A list holding the one given string. */
    public StringList(String element) {
        add(element);
    }

    public StringList(Collection<String> elements) {
        super(elements);
    }

    public static StringList create(String[] elements) {
        StringList list = new StringList(elements.length);
        for (String element : elements) {
            list.add(element);
        }
        return list;
    }

    public static StringList asList(List<String> elements) {
        return new StringList(elements);
    }

    public void addElement(String element) {
        add(element);
    }

    public String getElement(int index) {
        return get(index);
    }

    /** The elements joined with the given separator. */
    public String join(String separator) {
        return String.join(separator, this);
    }

    public List<String> toList() {
        return new ArrayList<>(this);
    }

    public String[] toStringArray() {
        return toArray(new String[0]);
    }
}
