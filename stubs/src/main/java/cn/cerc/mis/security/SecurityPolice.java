package cn.cerc.mis.security;

import java.util.HashSet;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Stand-in for the framework's SecurityPolice (outside code): answers whether the signed-in user holds a right,
 * read from the table t_user_rights (CorpNo_, UserCode_, Permission_, Actions_). A row gives the user the right
 * Permission_ ("*" = every right) with the actions listed in Actions_, separated by commas ("*" = every action):
 * insert, update, delete, cancel, finish, nullify, execute, output, print. "guest" needs nobody signed in,
 * "users" anybody signed in.
 */
public class SecurityPolice {
    public static final String TABLE = "t_user_rights";
    public static final String ALL = "*";

    /** True when the user may use the right at all (has a row for it). */
    public static boolean check(IHandle handle, String permission) {
        if (Utils.isEmpty(permission) || Permission.GUEST.equals(permission))
            return true;
        if (handle == null || Utils.isEmpty(handle.getUserCode()))
            return false;
        if (Permission.USERS.equals(permission))
            return true;
        return actions(handle, permission) != null;
    }

    /** True when the user may take the action (insert, update, cancel, finish, nullify...) under the right. */
    public static boolean check(IHandle handle, String permission, String action) {
        if (Utils.isEmpty(permission) || Permission.GUEST.equals(permission))
            return true;
        if (handle == null || Utils.isEmpty(handle.getUserCode()))
            return false;
        Set<String> actions = actions(handle, permission);
        if (actions == null)
            return false;
        return actions.contains(ALL) || actions.contains(action);
    }

    /** The actions the user holds under the right, or null when the user does not hold it. */
    static Set<String> actions(IHandle handle, String permission) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Permission_,Actions_ from %s", TABLE);
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode());
        where.AND().eq("Permission_", permission).or().eq("Permission_", ALL);
        where.build();
        query.openReadonly();
        if (query.size() == 0)
            return null;
        Set<String> result = new HashSet<>();
        for (DataRow row : query.records()) {
            for (String item : row.getString("Actions_").split(",")) {
                if (!item.trim().isEmpty())
                    result.add(item.trim());
            }
        }
        return result;
    }
}
