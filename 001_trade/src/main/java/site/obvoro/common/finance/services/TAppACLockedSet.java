package site.obvoro.common.finance.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.entity.Aclockedset;

/**
 * The business months of the company (aclockedset): a month with business gets its row, and a
 * closed month (Locked_) takes no more changes.
 */
public class TAppACLockedSet {

    /** Stops when the month (yyyyMM) is closed. */
    public static void checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        // An empty month is never checked, so callers without a month pass.
        if (Utils.isEmpty(ym))
            return;
        var entity = EntityOne.open(handle, Aclockedset.class, ym);
        // A month with no row counts as open; only Locked_ exactly TRUE blocks, so null counts as
        // open.
        if (entity.isPresent() && Boolean.TRUE.equals(entity.get().getLocked_()))
            throw new DataValidateException(String.format("%s 月份已关账，不允许再变更该月的单据！", ym));
    }

    /** Records that the month (yyyyMM) has business: it becomes an open month of the company when it has no row yet. */
    public static void UpdateLockStatus(IHandle handle, String ym, boolean hasBusiness) {
        // Nothing is written when the month had no business or is empty.
        if (!hasBusiness || Utils.isEmpty(ym))
            return;
        // An existing row, closed or open, is left unchanged; only a missing month is inserted, as
        // open.
        EntityOne.open(handle, Aclockedset.class, ym).orElseInsert(item -> {
            // ym must be digits: "202403" becomes 202403, anything else makes Integer.valueOf
            // throw NumberFormatException.
            item.setYM_(Integer.valueOf(ym));
            item.setLocked_(false);
        });
    }

}
