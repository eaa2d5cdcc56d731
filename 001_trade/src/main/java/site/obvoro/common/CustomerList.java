package site.obvoro.common;

import java.util.Arrays;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

/**
 * Companies that get a customer-specific behaviour, each list read from a setting of this server
 * holding company numbers separated by commas.
 */
public class CustomerList {

    /** Cloud-warehouse companies of the LangWang group (setting customer.langwang.csm). */
    public static List<String> langWangCsmCorpNos() {
        // Read on every call, so the list follows the current value of the setting.
        return read("customer.langwang.csm");
    }

    /** Jewellery companies of Guangzhou (setting customer.gz.jewelry). */
    public static List<String> CustomerGZJewelryList() {
        return read("customer.gz.jewelry");
    }

    /** True when the signed-in company may save a bill of more than 500 lines (setting customer.skip500). */
    public static boolean skip500BodyVerify(IHandle handle) {
        // Matches the company number exactly after trimming.
        return read("customer.skip500").contains(handle.getCorpNo());
    }

    /**
     * A missing or empty setting gives an empty list. Blank items are dropped, e.g. " 1001, ,1002"
     * gives [1001, 1002]. The list returned cannot be modified.
     */
    static List<String> read(String key) {
        String value = ServerConfig.getProperty(key, "");
        if (value.isEmpty())
            return List.of();
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

}
