/*
 * Carries one change to a supplier's payables; each setter returns the same object, so a change is
 * built by chaining them.
 */
package site.obvoro.common.finance.ap;

import cn.cerc.db.core.FastDate;

import site.obvoro.common.core.other.IBookData;

/** A change of a supplier's payables: purchases add, returns take back. */
public class APAmountData implements IBookData {
    private String objCode;  // 供应商代码
    /**
     * Date and currency read null until they are set.
     */
    private FastDate date;
    private String currency;
    /**
     * Purchases and returns stay in separate fields rather than being netted; amounts never set
     * read 0.0.
     */
    private double addAmount;
    private double backAmount;
    /**
     * Tax is kept beside the two amounts, not inside either.
     */
    private double taxAmount;

    public String getObjCode() {
        return objCode;
    }

    public APAmountData setObjCode(String objCode) {
        this.objCode = objCode;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public APAmountData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public APAmountData setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public APAmountData setAddAmount(double addAmount) {
        this.addAmount = addAmount;
        return this;
    }

    public double getBackAmount() {
        return backAmount;
    }

    public APAmountData setBackAmount(double backAmount) {
        this.backAmount = backAmount;
        return this;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public APAmountData setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
        return this;
    }

}
