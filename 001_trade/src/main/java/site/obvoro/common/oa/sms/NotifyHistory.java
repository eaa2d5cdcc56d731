/*
 * Writes one log row per text message sent, stamping the company, user and time from the handle.
 */
package site.obvoro.common.oa.sms;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 简讯发送记录（表 NotifyHistory）
 */
public class NotifyHistory {

    public static boolean append(IHandle handle, String name, String mobile, String text) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "NotifyHistory");
        // Zero rows are fetched; the open only readies a record set to append to.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Name_", name);
        query.setValue("Mobile_", mobile);
        query.setValue("Text_", text);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
        // Always true once the post returns.
        return true;
    }
}
