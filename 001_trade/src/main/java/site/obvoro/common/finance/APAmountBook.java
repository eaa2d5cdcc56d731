/*
 * Feeds APAmountData into the shared monthly balances under TB_ AP, keyed by supplier (ObjCode_)
 * and currency. In the balance the added amount counts up, the back amount counts down and the tax
 * counts not at all.
 */
package site.obvoro.common.finance;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.finance.ap.APAmountData;

/** The suppliers' payables of each month (ARAPamount, TB_ AP). */
public class APAmountBook extends ARAPAmountBook {

    @Override
    protected String tb() {
        return TBType.AP.name();
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof APAmountData;
    }

    @Override
    public void update(IBookData data) {
        APAmountData item = (APAmountData) data;
        add(item.getDate(), item.getObjCode(), item.getCurrency(), item.getAddAmount(), item.getBackAmount(),
                item.getTaxAmount());
    }

}
