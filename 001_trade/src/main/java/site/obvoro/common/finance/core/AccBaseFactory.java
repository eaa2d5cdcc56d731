package site.obvoro.common.finance.core;

import cn.cerc.db.core.IHandle;

/** The chart of accounts a company books to. */
public class AccBaseFactory {

    /** The chart of the signed-in company: every company uses the standard chart. */
    public static AccBaseImpl get(IHandle handle) {
        // Returns a new chart on each call, the same one for every company.
        return new AccBaseImpl();
    }

}
