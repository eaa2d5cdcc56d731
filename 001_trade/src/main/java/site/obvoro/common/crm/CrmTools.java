/*
 * Writes and removes the rows of table vipcardrecord that tie a member card to a bill, both within
 * the signed-in company.
 */
package site.obvoro.common.crm;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 会员卡消费记录
 */
public class CrmTools {

    /**
     * 登记会员卡的一笔消费记录（表 vipcardrecord）
     */
    public static void vipCardAppendRecord(IHandle handle, String cardNo, String tbNo, String cusCode, String tb,
            String remark, double amount, double worthCash, int status) {
        // A bill without a card records nothing, so callers may pass a null or empty card number.
        if (cardNo == null || "".equals(cardNo))
            return;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "vipcardrecord");
        // No existing rows are wanted; the query is opened only so that a new row can be appended
        // to it.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("CardNo_", cardNo);
        query.setValue("TBNo_", tbNo);
        query.setValue("CusCode_", cusCode);
        query.setValue("TB_", tb);
        query.setValue("Remark_", remark);
        query.setValue("Amount_", amount);
        query.setValue("WorthCash_", worthCash);
        query.setValue("Status_", status);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }

    /**
     * 删除单据 tbNo 的全部会员卡消费记录
     */
    public static void vipCardDeleteRecord(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "vipcardrecord");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        // Each delete removes the current row, so the loop ends once every record of the bill is
        // gone; a bill without records deletes nothing.
        while (!query.eof())
            query.delete();
    }
}
