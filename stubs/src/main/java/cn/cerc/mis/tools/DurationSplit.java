package cn.cerc.mis.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;

/**
 * Stand-in for the framework's DurationSplit (outside code): splits a period into calendar months; the first
 * part starts at the start date, the last ends at the end date.
 */
public class DurationSplit implements Iterable<DurationSection> {
    private final Datetime dateFrom;
    private final Datetime dateTo;

    public DurationSplit(Datetime dateFrom, Datetime dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    @Override
    public Iterator<DurationSection> iterator() {
        List<DurationSection> items = new ArrayList<>();
        Datetime start = dateFrom;
        while (!start.after(dateTo)) {
            Datetime end = start.toMonthEof();
            if (end.after(dateTo))
                end = dateTo;
            items.add(new DurationSection(start, end));
            start = start.toMonthBof().inc(DateType.Month, 1);
        }
        return items.iterator();
    }
}
