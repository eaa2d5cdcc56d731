package site.obvoro.mis.other;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * How long a history record of the users' work is kept; append writes one record (company, user,
 * time, kind and text) to the table s_history (CorpNo_, UserCode_, Level_, Type_, Log_, AppDate_,
 * KeepDate_). KeepDate_ is the date until which the record is kept (empty for Forever).
 */
public enum HistoryLevel {
    /** Kept for one month. */
    General(1),
    /** Kept for three months. */
    Month3(3),
    /** Kept for a year. */
    Year1(12),
    /** Kept for good. */
    Forever(0);

    public static final String TABLE = "s_history";
    private final int months;

    HistoryLevel(int months) {
        this.months = months;
    }

    public void append(IHandle handle, String log) {
        append(handle, HistoryType.操作日志, log);
    }

    public void append(IHandle handle, HistoryType type, String log) {
        // One time serves as AppDate_ and as the start of KeepDate_.
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // where 1=0 opens an empty set only to get the table's fields for the insert.
        query.add("select * from %s where 1=0", TABLE);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("UserCode_", handle.getUserCode());
        // Stored by ordinal, so reordering or inserting constants changes how saved rows read.
        query.setValue("Level_", this.ordinal());
        query.setValue("Type_", type.ordinal());
        query.setValue("Log_", log);
        query.setValue("AppDate_", now);
        // Forever (0 months) leaves KeepDate_ unset; Month3 keeps a record three months from now.
        if (months > 0)
            query.setValue("KeepDate_", new Datetime(now).inc(Datetime.DateType.Month, months));
        query.post();
    }

}
