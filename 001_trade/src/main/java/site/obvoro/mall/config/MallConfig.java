/*
 * Stores the user's chosen mall supplier as one row of the user options table, keyed by company,
 * user and the code MallSupCode. getSupCode reads the row's Value_. setSupCode updates that row or
 * creates it when missing.
 */
package site.obvoro.mall.config;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.options.CustomOption;

/**
 * 商城设定：用户在商城中当前选用的供应商，存于用户参数 MallSupCode
 */
public class MallConfig {
    public static final String SUP_CODE = "MallSupCode";

    /**
     * 用户当前选用的供应商代码，未选用时为空字串
     */
    public static String getSupCode(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", CustomOption.USER_TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode())
                .eq("Code_", SUP_CODE).build();
        query.openReadonly();
        // A missing row and a stored empty value both give the empty string, so callers cannot
        // tell them apart.
        return query.eof() ? "" : query.getString("Value_");
    }

    /**
     * 记下用户选用的供应商代码
     */
    public static void setSupCode(IHandle handle, String supCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", CustomOption.USER_TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode())
                .eq("Code_", SUP_CODE).build();
        // Opened writable, unlike the read above, because the row is either appended or edited.
        query.open();
        // A new row gets its key fields here. An existing row keeps its key and only Value_
        // changes below.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("UserCode_", handle.getUserCode());
            query.setValue("Code_", SUP_CODE);
        } else {
            query.edit();
        }
        query.setValue("Value_", supCode);
        query.post();
    }
}
