/*
 * Feeds ARAmountData into the shared monthly balances under TB_ AR, filing the customer code as
 * ObjCode_. Added amounts raise the balance, back amounts lower it, and tax is only recorded.
 */
package site.obvoro.common.finance;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.finance.ar.ARAmountData;

/** The customers' receivables of each month (ARAPamount, TB_ AR). */
public class ARAmountBook extends ARAPAmountBook {

    @Override
    protected String tb() {
        return TBType.AR.name();
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof ARAmountData;
    }

    @Override
    public void update(IBookData data) {
        ARAmountData item = (ARAmountData) data;
        add(item.getDate(), item.getCusCode(), item.getCurrency(), item.getAddAmount(), item.getBackAmount(),
                item.getTaxAmount());
    }

}
