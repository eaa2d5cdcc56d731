package site.obvoro.common;

import cn.cerc.db.core.IHandle;

/** Checks for customers of the standard edition with their own ways of working. */
public class StdCommon {

    /** True when the signed-in company belongs to the HengWang group (setting customer.hengwang). */
    public static boolean CUSTOMER_HengWang(IHandle handle) {
        // Re-reads the setting on each call. A missing or empty setting always gives false.
        return CustomerList.read("customer.hengwang").contains(handle.getCorpNo());
    }

}
