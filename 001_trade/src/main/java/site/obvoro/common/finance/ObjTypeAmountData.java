/*
 * Carries one change to a customer category's receivables for ObjTypeAmountBook.update to read;
 * each setter returns the same object, so a change is built by chaining them.
 */
package site.obvoro.common.finance;

import cn.cerc.db.core.FastDate;

import site.obvoro.common.core.other.IBookData;

/** A change of the receivables of a customer category (ObjType_). */
public class ObjTypeAmountData implements IBookData {
    private String objType;
    /**
     * Only its year and month count in ObjTypeAmountBook.update: dates of the 5th and the 28th of
     * one month land in the same monthly row.
     */
    private FastDate date;
    private String currency;
    /**
     * Amounts never set stay 0.0, and ObjTypeAmountBook.update still passes each of the three on.
     */
    private double addAmount;
    private double backAmount;
    /**
     * Kept beside the other two amounts, not folded into either.
     */
    private double taxAmount;

    public String getObjType() {
        return objType;
    }

    public ObjTypeAmountData setObjType(String objType) {
        this.objType = objType;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public ObjTypeAmountData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public ObjTypeAmountData setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public ObjTypeAmountData setAddAmount(double addAmount) {
        this.addAmount = addAmount;
        return this;
    }

    public double getBackAmount() {
        return backAmount;
    }

    public ObjTypeAmountData setBackAmount(double backAmount) {
        this.backAmount = backAmount;
        return this;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public ObjTypeAmountData setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
        return this;
    }

}
