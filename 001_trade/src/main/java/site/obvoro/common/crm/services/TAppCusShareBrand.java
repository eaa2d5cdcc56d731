/*
 * Static lookups that map codes between the current account set and a linked one through the
 * VineCorp_ column. Each returns an empty string when no row matches.
 */
package site.obvoro.common.crm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 客户、厂商与关联帐套之间的代码对照
 */
public class TAppCusShareBrand {

    /**
     * 本帐套客户 cusCode 的关联帐套
     */
    public static String GetCusVineCorp(IHandle handle, String cusCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString("VineCorp_");
    }

    /**
     * 帐套 cusCorpNo 中，代表本帐套的厂商代码
     */
    public static String GetMySupCode(IHandle handle, String cusCorpNo) {
        return findCode(handle, "supinfo", cusCorpNo);
    }

    /**
     * 帐套 supCorpNo 中，代表本帐套的客户代码
     */
    public static String GetMyCusCode(IHandle handle, String supCorpNo) {
        return findCode(handle, "cusinfo", supCorpNo);
    }

    /**
     * Searches table within account set corpNo for a row whose VineCorp_ is the current account
     * set, and returns only the first row's Code_.
     */
    private static String findCode(IHandle handle, String table, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", table);
        query.addWhere().eq("CorpNo_", corpNo).eq("VineCorp_", handle.getCorpNo()).build();
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? "" : query.getString("Code_");
    }
}
