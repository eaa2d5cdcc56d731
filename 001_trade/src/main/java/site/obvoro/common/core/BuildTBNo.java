package site.obvoro.common.core;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Locker;

/**
 * Gives the next bill number: the bill type, the year and month (yyMM), the cost company code when
 * one is given, then a sequence of 5 digits, e.g. OD240200001. The last sequence used for each
 * company and prefix is kept in the table s_tbno (CorpNo_, Prefix_, MaxNo_), so numbers of a prefix
 * go up by one and start again at 1 with a new month.
 */
public class BuildTBNo {
    public static final String TABLE = "s_tbno";

    public static String CreateOfTB(IHandle handle, TBType tb) {
        return CreateOfTB(handle, tb, "");
    }

    public static String CreateOfTB(IHandle handle, TBType tb, String corpCode) {
        // The month comes from today, not from the bill date. E.g. OD with no company code gives
        // OD2402; a null corpCode counts as empty.
        String prefix = tb.name() + new Datetime().format("yyMM") + (corpCode == null ? "" : corpCode);
        String corpNo = handle.getCorpNo();
        // One lock per company and prefix, so two callers never read the same MaxNo_. When the
        // lock is not had within 5000, the call fails with the lock's message.
        try (Locker lock = new Locker(BuildTBNo.class.getSimpleName(), corpNo + "." + prefix)) {
            if (!lock.requestLock("取单号", 5000))
                throw new RuntimeException(lock.message());
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", TABLE);
            query.add("where CorpNo_=%s and Prefix_=%s", SqlWhere.quote(corpNo), SqlWhere.quote(prefix));
            query.open();
            int seq;
            // The first bill of a new prefix, and so of a new month, is number 1.
            if (query.eof()) {
                seq = 1;
                query.append();
                query.setValue("CorpNo_", corpNo);
                query.setValue("Prefix_", prefix);
            } else {
                seq = query.getInt("MaxNo_") + 1;
                query.edit();
            }
            query.setValue("MaxNo_", seq);
            query.post();
            // Pads to 5 digits, e.g. sequence 12 gives OD240200012. Beyond 99999 the number grows
            // to 6 digits.
            return prefix + String.format("%05d", seq);
        }
    }

}
