/*
 * Resolves the link between the signed-in company and one supplier's own company. open first finds
 * the supplier's linked company in supinfo, then finds this company's customer code in that
 * company's cusinfo. Results stay in fields until the next open, and the static lookups can be
 * used without an instance.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 厂商与其关联帐套的对照
 */
public class MySupCorpInfo {
    private final IHandle handle;
    private String supCode = "";
    private String supCorpNo = "";
    private String cusCode = "";

    public MySupCorpInfo(IHandle handle) {
        this.handle = handle;
    }

    /**
     * 打开本帐套的厂商，取得其关联帐套以及本帐套在其中的客户代码
     */
    public void open(String supCode) {
        this.supCode = supCode;
        this.supCorpNo = getSupCorpNo(handle, handle.getCorpNo(), supCode);
        // Cleared first so that a supplier without a linked company, or a company without a
        // matching customer, leaves no code from an earlier open.
        this.cusCode = "";
        if (!"".equals(supCorpNo)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_ from %s", "cusinfo");
            query.addWhere().eq("CorpNo_", supCorpNo).eq("VineCorp_", handle.getCorpNo()).build();
            // Only the first matching customer is taken when several point back to this company.
            query.setMaximum(1);
            query.openReadonly();
            if (!query.eof())
                this.cusCode = query.getString("Code_");
        }
    }

    public String getSupCode() {
        return supCode;
    }

    public String getSupCorpNo() {
        return supCorpNo;
    }

    /**
     * 本帐套在厂商帐套中的客户代码
     */
    public String getCusCode() {
        return cusCode;
    }

    /**
     * 帐套 corpNo 中，厂商 supCode 的关联帐套
     */
    public static String getSupCorpNo(IHandle handle, String corpNo, String supCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", supCode).build();
        query.openReadonly();
        // When no supplier row matches, an empty string is returned rather than null.
        return query.eof() ? "" : query.getString("VineCorp_");
    }

    /**
     * 帐套 corpNo 中，关联到帐套 supCorpNo 的厂商代码
     */
    public static String getSupCode(IHandle handle, String corpNo, String supCorpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", corpNo).eq("VineCorp_", supCorpNo).build();
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? "" : query.getString("Code_");
    }
}
