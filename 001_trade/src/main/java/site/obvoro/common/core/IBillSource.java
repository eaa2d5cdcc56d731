package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import site.obvoro.common.finance.FinanceTools;

/**
 * A bill that is a source of a receivable or payable bill (BillNo_ of its header). When such a bill
 * is cancelled, the way its receivable or payable was made decides which queue undoes it: a bill
 * number of its own means it was made by hand; none, or the source bill's own number, means it was
 * made with the source bill.
 */
public interface IBillSource {

    /** Whether the bill is waiting to be turned into its finance bill (ToBill_, stored by ordinal). */
    enum ToBillTypeEnum {
        /**
         * Stored by ordinal, so 待抛转 is 0 and 已抛转 is 1. Reordering the constants changes the
         * meaning of stored values.
         */
        待抛转, 已抛转;
    }

    /** How the receivable (CR) of the sales bill tbNo was made. */
    static FinanceTools.CreateType verifyCR(IHandle handle, String billNo, String tbNo, boolean isPaid, String cusCode) {
        return createType(billNo, tbNo);
    }

    /** How the payable (CP) of the purchase bill tbNo was made. */
    static FinanceTools.CreateType verifyCP(IHandle handle, String billNo, String tbNo, boolean isPaid, String supCode) {
        return createType(billNo, tbNo);
    }

    private static FinanceTools.CreateType createType(String billNo, String tbNo) {
        // E.g. for bill BC240200001, a BillNo_ that is empty or BC240200001 gives 自动建立, while
        // CR240200003 gives 手动建立.
        if (Utils.isEmpty(billNo) || billNo.equals(tbNo))
            return FinanceTools.CreateType.自动建立;
        return FinanceTools.CreateType.手动建立;
    }

}
