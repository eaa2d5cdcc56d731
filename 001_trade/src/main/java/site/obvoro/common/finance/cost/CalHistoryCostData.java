package site.obvoro.common.finance.cost;

import cn.cerc.db.core.Datetime;

/** A day whose cost unit prices are to be computed again. */
public class CalHistoryCostData {
    private final Datetime date;

    public CalHistoryCostData(Datetime date) {
        this.date = date;
    }

    public Datetime getDate() {
        return date;
    }

    @Override
    public String toString() {
        // Only the date is shown, so a queued item reads as its day.
        return String.valueOf(date);
    }

}
