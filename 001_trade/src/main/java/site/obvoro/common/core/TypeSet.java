package site.obvoro.common.core;

import java.util.LinkedHashMap;
import java.util.Map;

import site.obvoro.common.trade.purchase.PurLogType;

/** Choice lists of the search and grid fields, keyed by the value stored. */
public class TypeSet {

    /**
     * The sources of a change of purchase and outsourcing lines (PurLog.Type_): the ordinal of
     * each PurLogType (as text) to its name, in order, so that a stored Type_ is also the index of
     * its name in the values.
     */
    public static Map<String, String> getOutChangeSource() {
        Map<String, String> items = new LinkedHashMap<>();
        // The keys "0", "1", ... follow PurLogType's order, so reordering that enum changes what
        // stored Type_ values mean.
        for (PurLogType item : PurLogType.values())
            items.put(String.valueOf(item.ordinal()), item.name());
        return items;
    }

}
