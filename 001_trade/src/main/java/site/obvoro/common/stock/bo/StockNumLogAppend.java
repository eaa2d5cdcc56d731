/*
 * Appends one row to the StockNumLog table for each call, recording a document's stock movement of
 * a part in a warehouse. Each row is stamped with the handle's corporation and user and the
 * current time.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 库存异动日志（表 StockNumLog）
 */
public class StockNumLogAppend {
    private MysqlQuery query;

    /**
     * 记录单据 tbNo 对商品在某仓别的库存异动
     *
     * @param type 1 为单据生效，0 为撤销
     */
    public void append(IHandle handle, String tbNo, FastDate tbDate, String partCode, String cwCode, double num,
            int type) {
        // setMaximum(0) opens the table without loading any rows, so the query only serves as an
        // insert buffer. It is built with the first call's handle and reused on later calls, where
        // the handle only supplies the corporation and user values.
        if (query == null) {
            query = new MysqlQuery(handle);
            query.add("select * from %s", "StockNumLog");
            query.setMaximum(0);
            query.open();
        }
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TBNo_", tbNo);
        query.setValue("TBDate_", tbDate);
        query.setValue("PartCode_", partCode);
        query.setValue("CWCode_", cwCode);
        query.setValue("Num_", num);
        query.setValue("Type_", type);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
