package site.obvoro.common.core.other;

import java.util.LinkedHashMap;
import java.util.Map;

/** Where an online order came from, stored by its name in OrderChannel_. */
public enum OrderChannel {
    /**
     * The constant's name is what OrderChannel_ stores and what PushMallB2C compares with.
     * Renaming a constant leaves stored orders without a channel.
     */
    OBVORO("本系统"),
    OBVORO_C_MALL("本系统商城"),
    TB("淘宝"),
    TM("天猫"),
    JD("京东"),
    PIN_DUO_DUO("拼多多");

    private final String platform;

    OrderChannel(String platform) {
        this.platform = platform;
    }

    /** Name of the platform, as the pages show it. */
    public String getPlatform() {
        return platform;
    }

    /** The channel of this name, or null when there is none. */
    public static OrderChannel get(String name) {
        for (OrderChannel item : values()) {
            // Exact, case-sensitive match on the name. A null or unknown name ends the loop and
            // gives null.
            if (item.name().equals(name))
                return item;
        }
        return null;
    }

    /** Name to platform of every channel, in order, for the choice fields. */
    public static Map<String, String> getItems() {
        Map<String, String> items = new LinkedHashMap<>();
        for (OrderChannel item : values())
            items.put(item.name(), item.platform);
        return items;
    }

}
