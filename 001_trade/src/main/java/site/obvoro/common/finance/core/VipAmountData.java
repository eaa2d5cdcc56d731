/*
 * Carries one change to the stored value of a member card, naming both the customer and the card;
 * each setter returns the same object, so a change is built by chaining them.
 */
package site.obvoro.common.finance.core;

import cn.cerc.db.core.FastDate;

import site.obvoro.common.core.other.IBookData;

/** A change of the stored value of a customer's member card: top-ups add, spending takes back. */
public class VipAmountData implements IBookData {
    private String cusCode;
    /**
     * The card is named on its own, beside the customer code.
     */
    private String cardNo;
    private FastDate date;
    private String currency;
    /**
     * Top-ups and spending stay in separate fields; amounts never set read 0.0.
     */
    private double addAmount;
    /**
     * Unlike the receivable and payable changes, there is no tax amount here.
     */
    private double backAmount;

    public String getCusCode() {
        return cusCode;
    }

    public VipAmountData setCusCode(String cusCode) {
        this.cusCode = cusCode;
        return this;
    }

    public String getCardNo() {
        return cardNo;
    }

    public VipAmountData setCardNo(String cardNo) {
        this.cardNo = cardNo;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public VipAmountData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public VipAmountData setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public VipAmountData setAddAmount(double addAmount) {
        this.addAmount = addAmount;
        return this;
    }

    public double getBackAmount() {
        return backAmount;
    }

    public VipAmountData setBackAmount(double backAmount) {
        this.backAmount = backAmount;
        return this;
    }

}
