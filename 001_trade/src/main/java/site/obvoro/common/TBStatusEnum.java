package site.obvoro.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** Status of a bill, stored as its ordinal in Status_: 0 draft, 1 in force, 2 sent for approval, 3 void. */
public enum TBStatusEnum {
    /**
     * Status_ stores the ordinal, so inserting or reordering constants changes the meaning of
     * stored bills.
     */
    未生效, 已生效, 已送签, 已作废;

    /** Ordinal (as text) to name, in order, for the status choices of the search forms. */
    public static final Map<String, String> statusMap = new LinkedHashMap<>();

    static {
        // Keys run "0" to "3" in declaration order, which is the order the choices are shown.
        for (TBStatusEnum item : values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
    }

}
