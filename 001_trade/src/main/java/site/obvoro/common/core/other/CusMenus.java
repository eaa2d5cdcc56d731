package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The menus (optional functions) a company has ordered, kept one row per company and menu code in
 * the table s_cus_menus (CorpNo_, Code_). A function that depends on a menu is on only for the
 * companies that ordered it.
 */
public class CusMenus {
    public static final String TABLE = "s_cus_menus";

    /** True when the signed-in company ordered the menu. */
    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        // Uses the company of the handle.
        return isOrderMenu(handle, handle.getCorpNo(), menuCode);
    }

    /** True when the given company ordered the menu. */
    public static boolean isOrderMenu(IHandle handle, String corpNo, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", TABLE);
        query.add("where CorpNo_=%s and Code_=%s", SqlWhere.quote(corpNo), SqlWhere.quote(menuCode));
        // One row is enough to answer. eof means the company has not ordered the menu.
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
    }

}
