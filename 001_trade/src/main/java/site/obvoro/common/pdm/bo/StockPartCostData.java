/*
 * Carries one run's parameters: the month to compute, an opening time, and a type that
 * QueueStockPartInit checks for 1 to choose stock import.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.Datetime;

/**
 * 一次生产成本计算的参数：计算年月、期初年月与初始化方式
 */
public class StockPartCostData {
    private String ym;
    private Datetime initTime;
    /**
     * 1 makes QueueStockPartInit import warehouse stock; any other value rebuilds the order
     * material opening balances.
     */
    private int type;

    public StockPartCostData() {
    }

    public StockPartCostData(String ym) {
        this.ym = ym;
    }

    public String getYm() {
        return ym;
    }

    /** 期初年月，计算时不早于此月 */
    public Datetime getInitTime() {
        return initTime;
    }

    public void setInitTime(Datetime initTime) {
        this.initTime = initTime;
    }

    /** 初始化方式 */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Shows the month followed by the type in parentheses, such as "(1)" after the month for a
        // stock import.
        return String.format("%s(%d)", ym, type);
    }
}
