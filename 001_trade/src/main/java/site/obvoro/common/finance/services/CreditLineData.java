package site.obvoro.common.finance.services;

import cn.cerc.db.core.Datetime;

import site.obvoro.common.core.other.IBookData;

/** A change of the credit a customer uses: unpaid sales use more, returns and payments give back. */
public class CreditLineData implements IBookData {
    private String cusCode;
    /**
     * A full Datetime here, while BankData keeps only a FastDate.
     */
    private Datetime date;
    private double amount;

    public String getCusCode() {
        return cusCode;
    }

    public CreditLineData setCusCode(String cusCode) {
        this.cusCode = cusCode;
        return this;
    }

    public Datetime getDate() {
        return date;
    }

    public CreditLineData setDate(Datetime date) {
        this.date = date;
        return this;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Setters return this so a change can be built in one chain.
     */
    public CreditLineData setAmount(double amount) {
        this.amount = amount;
        return this;
    }

}
