package cn.cerc.mis.tools;

import cn.cerc.db.core.Datetime;

/** Stand-in for the framework's DurationSection (outside code): one part of a split period, from and to. */
public class DurationSection {
    private final Datetime dateFrom;
    private final Datetime dateTo;

    public DurationSection(Datetime dateFrom, Datetime dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Datetime getDateFrom() {
        return dateFrom;
    }

}
