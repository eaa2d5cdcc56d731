/*
 * Holds one guard that stops an undo while a live purchase order still carries the order number
 * and any of the given parts.
 */
package site.obvoro.common.manufacture;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/**
 * 生产管理工具
 */
public class ManufactureTools {

    /**
     * 以 ordNo 为管理编号、含这些商品且未作废的采购单存在时，不允许撤销
     */
    public static void checkManageNo(IHandle handle, String ordNo, List<String> partCodes)
            throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,b.PartCode_ from %s h", "PurH");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
        // Rows with Status_ -1 are left out, so voided purchase orders do not count.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.ManageNo_", ordNo).neq("h.Status_", -1)
                .in("b.PartCode_", partCodes).build();
        query.setMaximum(1);
        query.openReadonly();
        // The message is built even when nothing matched, but it is raised only when a row exists.
        DataValidateException.stopRun(String.format("订单 %s 的商品 %s 已生成采购单 %s，不允许撤销！", ordNo,
                query.getString("PartCode_"), query.getString("TBNo_")), !query.eof());
    }
}
