/*
 * Four zone levels kept by ordinal. The class gives three views of them: routerList maps
 * router-level text to names, ordinals() maps ordinal text to names, and names() lists the names
 * in order.
 */
package site.obvoro.common.pdm.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网单代发区域等级，以序号存于 AreaLevel_；路由等级为序号减一（-1 全国、0 指定省、1 指定市、2 指定区）
 */
public enum TradeZoneEnum {
    全国, 指定省, 指定市, 指定区;

    /** 路由等级（文字）对应的名称 */
    public static final Map<String, String> routerList = new LinkedHashMap<>();

    static {
        // The router level is the ordinal minus one, so 全国 (ordinal 0) is keyed "-1" and 指定区
        // (ordinal 3) is keyed "2".
        for (TradeZoneEnum item : values())
            routerList.put(String.valueOf(item.ordinal() - 1), item.name());
    }

    /** 各等级名称，依序号排列 */
    public static String[] names() {
        TradeZoneEnum[] items = values();
        String[] result = new String[items.length];
        for (int i = 0; i < items.length; i++)
            result[i] = items[i].name();
        return result;
    }

    /** 序号（文字）对应的名称，供选单使用 */
    public static Map<String, String> ordinals() {
        // A new map is built on each call, in ordinal order.
        Map<String, String> result = new LinkedHashMap<>();
        for (TradeZoneEnum item : values())
            result.put(String.valueOf(item.ordinal()), item.name());
        return result;
    }
}
