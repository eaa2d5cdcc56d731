package site.obvoro.common.finance.cost;

import java.util.LinkedHashMap;
import java.util.Map;

import site.obvoro.common.core.TBType;

/** Choices of the cost pages. */
public class CostPageChange {

    /** The bill types that move stock and so its cost, by code, with their titles; the first choice is all. */
    public static Map<String, String> tbMap() {
        Map<String, String> items = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the all choice stays first and the bill types
        // follow in the order of the array.
        items.put("", "全部");
        TBType[] types = { TBType.AA, TBType.AB, TBType.BG, TBType.BC, TBType.AG, TBType.BE, TBType.AI,
                TBType.AD, TBType.AE, TBType.AL, TBType.AM, TBType.AO, TBType.BA, TBType.BI, TBType.BO, TBType.BR };
        for (TBType item : types)
            items.put(item.name(), item.title());
        return items;
    }

}
