package site.obvoro.common.finance;

import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.finance.core.VipAmountData;

/** The stored value of the customers' member cards, each month (ARAPamount, TB_ AS, by customer). */
public class ASAmountBook extends ARAPAmountBook {
    /**
     * A plain code, not a TBType. It keeps member card balances apart from AR rows of the same
     * customer.
     */
    public static final String TB = "AS";

    @Override
    protected String tb() {
        return TB;
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof VipAmountData;
    }

    @Override
    public void update(IBookData data) {
        VipAmountData item = (VipAmountData) data;
        // Card balances carry no tax, so TaxAmount_ is always passed as 0.
        add(item.getDate(), item.getCusCode(), item.getCurrency(), item.getAddAmount(), item.getBackAmount(), 0);
    }

}
