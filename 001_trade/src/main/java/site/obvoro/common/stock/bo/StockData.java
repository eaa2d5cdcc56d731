/*
 * Carries one stock movement as IBookData. Each setter returns this so the values can be set in
 * one chained expression. StockDetailBook reads only the stock change, partCode, cwCode and date,
 * and ignores a record whose stock change is 0. The other figures are left for other IBook
 * implementations.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import site.obvoro.common.core.other.IBookData;

/**
 * 一笔库存异动：商品、仓别、日期，以及库存、进货、出货、进退、销退的数量与金额
 */
public class StockData implements IBookData {
    private String partCode;
    /**
     * Must be non-empty whenever stock is non-zero, or StockDetailBook.update throws
     * DataValidateException.
     */
    private String cwCode;
    /**
     * Also required when stock is non-zero. Its year-month decides which StockNum month the change
     * lands in.
     */
    private FastDate date;
    /**
     * All numeric fields default to 0, and only the ones that are set carry a value.
     */
    private double stock;
    private double inNum;
    /**
     * Each amount goes with the quantity declared just before it: inAmount with inNum, outAmount
     * with outNum, and so on.
     */
    private double inAmount;
    private double outNum;
    private double outAmount;
    /**
     * Return quantities are kept apart from the plain in and out quantities, each with its own
     * amount.
     */
    private double inRetNum;
    private double inRetAmount;
    private double outRetNum;
    private double outRetAmount;
    private double inUP;

    public String getPartCode() {
        return partCode;
    }

    public StockData setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public String getCwCode() {
        return cwCode;
    }

    public StockData setCwCode(String cwCode) {
        this.cwCode = cwCode;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public StockData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    /**
     * Drops the time of day through toFastDate, so movements at different times on the same day
     * share a date. A null Datetime throws NullPointerException.
     */
    public StockData setDate(Datetime date) {
        this.date = date.toFastDate();
        return this;
    }

    /** 库存数量的增减 */
    public double getStock() {
        return stock;
    }

    public StockData setStock(double stock) {
        this.stock = stock;
        return this;
    }

    public double getInNum() {
        return inNum;
    }

    public StockData setInNum(double inNum) {
        this.inNum = inNum;
        return this;
    }

    public double getInAmount() {
        return inAmount;
    }

    public StockData setInAmount(double inAmount) {
        this.inAmount = inAmount;
        return this;
    }

    public double getOutNum() {
        return outNum;
    }

    public StockData setOutNum(double outNum) {
        this.outNum = outNum;
        return this;
    }

    public double getOutAmount() {
        return outAmount;
    }

    public StockData setOutAmount(double outAmount) {
        this.outAmount = outAmount;
        return this;
    }

    public double getInRetNum() {
        return inRetNum;
    }

    public StockData setInRetNum(double inRetNum) {
        this.inRetNum = inRetNum;
        return this;
    }

    public double getInRetAmount() {
        return inRetAmount;
    }

    public StockData setInRetAmount(double inRetAmount) {
        this.inRetAmount = inRetAmount;
        return this;
    }

    public double getOutRetNum() {
        return outRetNum;
    }

    public StockData setOutRetNum(double outRetNum) {
        this.outRetNum = outRetNum;
        return this;
    }

    public double getOutRetAmount() {
        return outRetAmount;
    }

    public StockData setOutRetAmount(double outRetAmount) {
        this.outRetAmount = outRetAmount;
        return this;
    }

    /** 进货单价，用于更新商品进货价 */
    public double getInUP() {
        return inUP;
    }

    public StockData setInUP(double inUP) {
        this.inUP = inUP;
        return this;
    }
}
