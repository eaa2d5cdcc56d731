package site.obvoro.common.admin;

import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The site's menus and cards. A card may carry sample data (a DataSet as json in s_sys_menu), which
 * it then shows instead of the company's own figures.
 */
public class SysMenuList {
    public static final String TABLE = "s_sys_menu";

    /** The sample data of the given menu or card, if it has any. */
    public Optional<DataSet> getSampleData(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select SampleData_ from %s", TABLE);
        // Not filtered by company: every company sees the same sample data for a code.
        query.addWhere().eq("Code_", code).build();
        query.open();
        // No row, or an empty value, means the card shows the company's own figures.
        if (query.eof() || Utils.isEmpty(query.getString("SampleData_")))
            return Optional.empty();
        // The json is parsed on each call, giving a fresh DataSet the caller may change.
        return Optional.of(new DataSet().setJson(query.getString("SampleData_")));
    }

}
