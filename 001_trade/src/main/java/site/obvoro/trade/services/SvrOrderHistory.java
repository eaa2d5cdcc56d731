/*
 * Returns the action history of one e-commerce order, keyed by ManageNo_, newest first. Each
 * output row holds the time as text, the acting user's display name, the action and its remark.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;

@Component
@Scope("prototype")
public class SvrOrderHistory extends CustomService {

    /**
     * 电商订单（管理编号 ManageNo_）的操作历程，时间倒序
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select AppDate_,AppUser_,Action_,Remark_ from %s", "t_qimen_order_history");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("ManageNo_", headIn.getString("ManageNo_"));
        where.build();
        // The ordering is added after build() so that it follows the where clause in the SQL text.
        ds.add("order by AppDate_ desc");
        ds.openReadonly();
        while (ds.fetch()) {
            dataOut().append();
            dataOut().setValue("Time_", ds.getDatetime("AppDate_").toString());
            // AppUser_ holds a user code, and UserList turns it into a name for display.
            dataOut().setValue("UserName_", UserList.getName(ds.getString("AppUser_")));
            dataOut().setValue("Action_", ds.getString("Action_"));
            dataOut().setValue("Content_", ds.getString("Remark_"));
        }
        return true;
    }
}
