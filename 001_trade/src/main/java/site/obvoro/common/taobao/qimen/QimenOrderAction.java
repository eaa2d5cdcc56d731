/*
 * Each constant writes its own name into Action_ of a new history row. appendHistory opens the
 * table, appends a blank row, fills it from the handle and the arguments, and posts it.
 */
package site.obvoro.common.taobao.qimen;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 奇门订单的作业环节，记录于奇门订单历程（表 t_qimen_order_history）
 */
public enum QimenOrderAction {
    订单创建, 订单生效, 订单发货, 订单撤销, 订单作废, 商品异常;

    /**
     * 记录奇门订单（管理编号 manageNo）的一笔历程
     */
    public void appendHistory(IHandle handle, String manageNo, String remark) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_qimen_order_history");
        // Limits the rows read to zero, so open() supplies the table's fields for append() without
        // loading existing history.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("ManageNo_", manageNo);
        // name() is what gets stored. Renaming a constant changes the text written for later rows,
        // while rows already saved keep the old text.
        query.setValue("Action_", this.name());
        query.setValue("Remark_", remark);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
