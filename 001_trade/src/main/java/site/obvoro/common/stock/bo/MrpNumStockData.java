/*
 * Carries one change in MRP quantities for a part and warehouse on a date, as IBookData for the
 * book classes. Each setter returns this so that calls can be chained. StockDetailBook.accept
 * turns it away because it is not a StockData.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import site.obvoro.common.core.other.IBookData;

/**
 * 一笔 MRP 数量的增减：订单未交数、采购在途数、生产在制数、备货数、计划数
 */
public class MrpNumStockData implements IBookData {
    private String partCode;
    private String cwCode;
    /**
     * Null until one of the setDate overloads is called.
     */
    private FastDate date;
    /**
     * The five quantities default to 0, so any that are not set add nothing to a total.
     */
    private double ordNum;
    private double purNum;
    private double makeNum;
    private double surNum;
    private double planNum;

    public String getPartCode() {
        return partCode;
    }

    public MrpNumStockData setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public String getCwCode() {
        return cwCode;
    }

    public MrpNumStockData setCwCode(String cwCode) {
        this.cwCode = cwCode;
        return this;
    }

    public FastDate getDate() {
        return date;
    }

    public MrpNumStockData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    /**
     * Keeps only the date part through toFastDate. A null Datetime throws NullPointerException.
     */
    public MrpNumStockData setDate(Datetime date) {
        this.date = date.toFastDate();
        return this;
    }

    public double getOrdNum() {
        return ordNum;
    }

    public MrpNumStockData setOrdNum(double ordNum) {
        this.ordNum = ordNum;
        return this;
    }

    public double getPurNum() {
        return purNum;
    }

    public MrpNumStockData setPurNum(double purNum) {
        this.purNum = purNum;
        return this;
    }

    public double getMakeNum() {
        return makeNum;
    }

    public MrpNumStockData setMakeNum(double makeNum) {
        this.makeNum = makeNum;
        return this;
    }

    public double getSurNum() {
        return surNum;
    }

    public MrpNumStockData setSurNum(double surNum) {
        this.surNum = surNum;
        return this;
    }

    public double getPlanNum() {
        return planNum;
    }

    public MrpNumStockData setPlanNum(double planNum) {
        this.planNum = planNum;
        return this;
    }
}
