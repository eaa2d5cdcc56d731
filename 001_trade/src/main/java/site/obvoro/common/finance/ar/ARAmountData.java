/*
 * Carries one change to a customer's receivables, keyed by customer code; each setter returns the
 * same object, so a change is built by chaining them.
 */
package site.obvoro.common.finance.ar;

import cn.cerc.db.core.FastDate;

import site.obvoro.common.core.other.IBookData;

/** A change of a customer's receivables: sales add, returns take back. */
public class ARAmountData implements IBookData {
    private String cusCode;
    /**
     * Date and currency read null until they are set.
     */
    private FastDate date;
    private String currency;
    /**
     * Sales and returns are kept apart rather than netted; amounts never set read 0.0.
     */
    private double addAmount;
    private double backAmount;
    /**
     * Tax sits beside the two amounts and is not part of either.
     */
    private double taxAmount;

    public String getCusCode() {
        return cusCode;
    }

    public ARAmountData setCusCode(String cusCode) {
        this.cusCode = cusCode;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public ARAmountData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public ARAmountData setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public ARAmountData setAddAmount(double addAmount) {
        this.addAmount = addAmount;
        return this;
    }

    public double getBackAmount() {
        return backAmount;
    }

    public ARAmountData setBackAmount(double backAmount) {
        this.backAmount = backAmount;
        return this;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public ARAmountData setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
        return this;
    }

}
