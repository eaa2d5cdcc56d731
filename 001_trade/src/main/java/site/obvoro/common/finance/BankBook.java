package site.obvoro.common.finance;

import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.finance.services.BankData;

/**
 * The balance of each bank account and of the cash box (bank code 现金), each month, in
 * bankamount: InAmount_ adds, OutAmount_ takes away.
 */
public class BankBook extends AmountBook {
    public static final String TABLE = "bankamount";
    private static final String[] AMOUNT_FIELDS = { "InAmount_", "OutAmount_" };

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
        // Every field other than InAmount_ takes away. OutAmount_ is the only other field.
        return "InAmount_".equals(amountField) ? 1 : -1;
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof BankData;
    }

    @Override
    public void update(IBookData data) {
        BankData item = (BankData) data;
        // Keyed by bank code alone, so each account or the cash box has one row a month.
        Object[] keys = { "BankCode_", item.getBankCode() };
        String ym = item.getDate().getYearMonth();
        addAmount(ym, keys, "InAmount_", item.getInAmount());
        addAmount(ym, keys, "OutAmount_", item.getOutAmount());
    }

}
