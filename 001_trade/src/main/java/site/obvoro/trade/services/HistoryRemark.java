/*
 * Appends one remark history row per call, stamped with the current account set, user and time;
 * nothing is read back or updated.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 单据（网单、零售单）的历史备注：每次修改备注时记下一笔，存于 t_oc_history_remark
 * （CorpNo_、TBNo_、Remark_、AppUser_、AppDate_）
 */
public class HistoryRemark {
    public static final String TABLE = "t_oc_history_remark";

    public static void save(IHandle handle, String tbNo, String remark) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        // "where 1=2" opens the table's columns with no rows, so append starts from an empty set.
        ds.add("where 1=2");
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("TBNo_", tbNo);
        ds.setValue("Remark_", remark);
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }
}
