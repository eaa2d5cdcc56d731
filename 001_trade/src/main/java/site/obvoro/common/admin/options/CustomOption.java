package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Base of the company's and the user's settings. Each setting is one row of its table, found by
 * its code, which is the simple name of the option class. A company setting lives in
 * s_corp_option (CorpNo_, Code_, Name_, Value_), a user setting in s_user_option (CorpNo_,
 * UserCode_, Code_, Value_). When no row is stored, the option's default applies. A switch is on
 * when its value is "on".
 */
public abstract class CustomOption {
    public static final String CORP_TABLE = "s_corp_option";
    public static final String USER_TABLE = "s_user_option";

    /** Code of the setting in its table. */
    public String getKey() {
        // Renaming an option class changes its key, and values stored under the old name are no
        // longer found.
        return this.getClass().getSimpleName();
    }

    /** Name of the setting, as the option pages show it. */
    public abstract String getTitle();

    /** Value used when nothing is stored. */
    public String getDefault() {
        return "";
    }

    /** The setting of the signed-in company (company option) or the signed-in user (user option). */
    public abstract String getValue(IHandle handle);

    /** The value of this setting for the given company. */
    public String getOtherValue(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", CORP_TABLE);
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", getKey()).build();
        query.open();
        // Only a missing row gives the default. A stored empty value is returned as it is.
        return query.eof() ? getDefault() : query.getString("Value_");
    }

    /** The value of this setting for the given user of the signed-in company. */
    public String getValue(IHandle handle, String userCode) {
        return getUserValue(handle, handle.getCorpNo(), userCode);
    }

    /** The value of this setting for the given user of the given company. */
    public String getUserValue(IHandle handle, String corpNo, String userCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", USER_TABLE);
        query.addWhere().eq("CorpNo_", corpNo).eq("UserCode_", userCode).eq("Code_", getKey()).build();
        query.open();
        // Same rule as for company settings: a stored empty value wins over the default.
        return query.eof() ? getDefault() : query.getString("Value_");
    }

    /** True when the setting is switched on. */
    protected boolean enabled(IHandle handle) {
        // Case matters: "ON", an empty value or the default "" all count as off.
        return "on".equals(getValue(handle));
    }

}
