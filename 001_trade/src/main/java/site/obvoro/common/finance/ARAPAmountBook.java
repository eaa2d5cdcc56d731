package site.obvoro.common.finance;

import cn.cerc.db.core.FastDate;

/**
 * Monthly balances of receivables (TB_ AR), payables (AP) and card balances (AS) in ARAPamount,
 * one row a month for each partner (ObjCode_) and currency. AddAmount_ adds to the balance,
 * BackAmount_ and ActualAmount_ (paid) take away, AdjAmount_ adjusts, TaxAmount_ only records the
 * tax within the amounts.
 */
public abstract class ARAPAmountBook extends AmountBook {
    private static final String[] AMOUNT_FIELDS = { "AddAmount_", "BackAmount_", "TaxAmount_", "ActualAmount_", "AdjAmount_" };

    /** AR, AP or AS. */
    protected abstract String tb();

    @Override
    protected String table() {
        return FinanceTools.ARAP_AMOUNT;
    }

    @Override
    protected String[] amountFields() {
        return AMOUNT_FIELDS;
    }

    @Override
    protected int sign(String amountField) {
        switch (amountField) {
        case "AddAmount_":
        case "AdjAmount_":
            return 1;
        case "BackAmount_":
        case "ActualAmount_":
            return -1;
        default:
            // Tax is filled in its column but never moves EndAmount_. Any field not listed also
            // counts as 0.
            return 0;
        }
    }

    protected void add(FastDate date, String objCode, String currency, double addAmount, double backAmount,
            double taxAmount) {
        // The key is made of field and value pairs. TB_ comes first, so the AR, AP and AS rows of
        // one partner and currency never merge.
        Object[] keys = { "TB_", tb(), "ObjCode_", objCode, "Currency_", currency };
        String ym = date.getYearMonth();
        addAmount(ym, keys, "AddAmount_", addAmount);
        addAmount(ym, keys, "BackAmount_", backAmount);
        addAmount(ym, keys, "TaxAmount_", taxAmount);
    }

}
