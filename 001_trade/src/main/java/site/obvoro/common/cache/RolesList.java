package site.obvoro.common.cache;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.core.entity.UserRolesInfoEntity;

/** Names of the user roles, read from the roles table by role code. */
public class RolesList {

    /** Name of the role of this code; the code itself when the role is unknown. */
    public static String getName(String roleCode) {
        // An empty code gives "" here, while an unknown code gives the code back.
        if (Utils.isEmpty(roleCode))
            return "";
        MysqlQuery query = new MysqlQuery(new Handle());
        query.add("select Name_ from %s", UserRolesInfoEntity.TABLE);
        query.add("where Code_=%s", SqlWhere.quote(roleCode));
        query.setMaximum(1);
        query.openReadonly();
        // A known role is returned by its Name_ even when that name is empty.
        return query.eof() ? roleCode : query.getString("Name_");
    }

}
