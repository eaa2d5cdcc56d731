/*
 * Ranks the company's menus by total use, summing the per-user counts of each menu, and returns
 * the top five with their names.
 */
package site.obvoro.admin.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 菜单使用次数：s_menu_use 每个用户每个菜单一行（Code_、Name_、Num_）
 */
@Component
@Scope("prototype")
public class TAppUserMenu extends CustomService {
    public static final String TABLE = "s_menu_use";

    /**
     * 本帐套使用次数最多的 5 个菜单：菜单名称 menu_name_ 与次数 sum_
     */
    public boolean searchUseMenuTop5() {
        MysqlQuery ds = new MysqlQuery(this);
        // Rows are per user, so counts are summed per Code_; max(Name_) picks one name when rows
        // hold different names.
        ds.add("select Code_,max(Name_) as menu_name_,sum(Num_) as sum_ from %s", TABLE);
        ds.addWhere().eq("CorpNo_", getCorpNo()).build();
        ds.add("group by Code_");
        ds.add("order by sum_ desc");
        // With the descending sort this keeps the five largest sums; ties at the limit have no set
        // order.
        ds.setMaximum(5);
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
