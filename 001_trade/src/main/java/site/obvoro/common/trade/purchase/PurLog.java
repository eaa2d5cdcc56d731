/*
 * Appends one audit row to the PurLog table for a change in a purchase line's quantity, stamped
 * with the company, the current user and the current time.
 */
package site.obvoro.common.trade.purchase;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 采购明细变动日志（表 PurLog）
 */
public class PurLog {

    /**
     * 记录采购单 tbNo 中商品数量由 oldNum 变为 newNum
     */
    public static void SavePurLog(IHandle handle, PurLogType type, String tbNo, String partCode, double oldNum,
            double newNum, String log) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PurLog");
        // setMaximum(0) opens the table with no rows loaded, so the query serves only to append
        // the new record.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TBNo_", tbNo);
        // The type is stored by its ordinal, so the PurLogType declaration order decides the
        // stored numbers.
        query.setValue("Type_", type.ordinal());
        query.setValue("PartCode_", partCode);
        query.setValue("OldNum_", oldNum);
        query.setValue("NewNum_", newNum);
        query.setValue("Log_", log);
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
    }
}
