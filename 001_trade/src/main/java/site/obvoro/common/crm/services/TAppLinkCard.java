/*
 * Decides whether a customer of the current account set may be linked: the row must exist, must
 * not be disabled, and must have a non-empty VineCorp_.
 */
package site.obvoro.common.crm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 客户帐套对接
 */
public class TAppLinkCard {

    /**
     * 客户存在、未停用且已关联帐套时，才允许与其对接
     */
    public static boolean AllowLinkToCus(IHandle handle, String cusCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_,Disable_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        if (query.eof())
            return false;
        // An unknown code returns false early; otherwise both conditions must hold.
        return !query.getBoolean("Disable_") && !"".equals(query.getString("VineCorp_"));
    }
}
