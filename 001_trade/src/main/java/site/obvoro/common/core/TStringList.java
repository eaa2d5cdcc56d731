package site.obvoro.common.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An ordered list of strings, read by index. */
public class TStringList implements Iterable<String> {
    private final List<String> items = new ArrayList<>();

    /**
     * Nulls and duplicates are kept.
     */
    public void add(String value) {
        items.add(value);
    }

    public int count() {
        return items.size();
    }

    /**
     * An index outside 0 to count()-1 throws IndexOutOfBoundsException.
     */
    public String Strings(int index) {
        return items.get(index);
    }

    /** Index of the first equal string, -1 when there is none. */
    public int indexOf(String value) {
        return items.indexOf(value);
    }

    @Override
    public Iterator<String> iterator() {
        return items.iterator();
    }

}
