/*
 * Keeps monthly totals in objtypeamount by filing each ObjTypeAmountData through AmountBook:
 * accept picks out that data, and update splits it into one addAmount call per amount field, keyed
 * by category, currency and year-month.
 */
package site.obvoro.common.finance;

import site.obvoro.common.core.other.IBookData;

/**
 * The receivables of each customer category (ObjType_) and currency, each month, in
 * objtypeamount: AddAmount_ adds, BackAmount_ takes away, TaxAmount_ records the tax.
 */
public class ObjTypeAmountBook extends AmountBook {
    public static final String TABLE = "objtypeamount";
    private static final String[] AMOUNT_FIELDS = { "AddAmount_", "BackAmount_", "TaxAmount_" };

    @Override
    protected String table() {
        return TABLE;
    }

    @Override
    protected String[] amountFields() {
        return AMOUNT_FIELDS;
    }

    @Override
    protected int sign(String amountField) {
        // AddAmount_ gives +1, BackAmount_ gives -1, and TaxAmount_, like any other name, gives 0.
        return "AddAmount_".equals(amountField) ? 1 : "BackAmount_".equals(amountField) ? -1 : 0;
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof ObjTypeAmountData;
    }

    @Override
    public void update(IBookData data) {
        // The cast holds only for data that accept took, so callers check accept first; any other
        // data throws ClassCastException.
        ObjTypeAmountData item = (ObjTypeAmountData) data;
        // Name and value pairs, so one category in two currencies fills two separate keys.
        Object[] keys = { "ObjType_", item.getObjType(), "Currency_", item.getCurrency() };
        String ym = item.getDate().getYearMonth();
        addAmount(ym, keys, "AddAmount_", item.getAddAmount());
        addAmount(ym, keys, "BackAmount_", item.getBackAmount());
        addAmount(ym, keys, "TaxAmount_", item.getTaxAmount());
    }

}
