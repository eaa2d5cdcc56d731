/*
 * Carries one money movement for bookkeeping as a plain IBookData value: its date, the bank code
 * and the amounts in and out. Each setter returns the object, so calls can be chained.
 */
package site.obvoro.common.finance.services;

import cn.cerc.db.core.FastDate;

import site.obvoro.common.core.other.IBookData;

/** Money into or out of a bank account or the cash box (bank code 现金). */
public class BankData implements IBookData {
    private FastDate date;
    private String bankCode;
    /**
     * Both amounts default to zero, so a record that sets only inAmount moves nothing out.
     */
    private double inAmount;
    private double outAmount;

    public FastDate getDate() {
        return date;
    }

    public BankData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getBankCode() {
        return bankCode;
    }

    public BankData setBankCode(String bankCode) {
        this.bankCode = bankCode;
        return this;
    }

    public double getInAmount() {
        return inAmount;
    }

    public BankData setInAmount(double inAmount) {
        this.inAmount = inAmount;
        return this;
    }

    public double getOutAmount() {
        return outAmount;
    }

    public BankData setOutAmount(double outAmount) {
        this.outAmount = outAmount;
        return this;
    }

}
