package site.obvoro.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.admin.entity.UserInfoEntity;

/**
 * Users as pages and services name them, read from the user table s_userinfo. A user code starts
 * with the number of its company, so a code alone finds the user. A built list keeps the users it
 * has read.
 */
public class UserList {
    /**
     * Missing users are kept as empty Optionals, so each code hits the table at most once per
     * list.
     */
    private final Map<String, Optional<UserInfoEntity.Index_UserCode>> items = new HashMap<>();

    public static UserList build() {
        return new UserList();
    }

    /** The user of this code, empty when there is none. */
    public Optional<UserInfoEntity.Index_UserCode> get(String userCode) {
        // Empty codes are neither queried nor stored in the list.
        if (Utils.isEmpty(userCode))
            return Optional.empty();
        return items.computeIfAbsent(userCode, UserList::read);
    }

    /** Name of the user of this code; the code itself when no such user exists, empty for an empty code. */
    public static String getName(String userCode) {
        if (Utils.isEmpty(userCode))
            return "";
        // This static lookup skips any list's stored users and queries on every call.
        return read(userCode).map(UserInfoEntity::getName_).orElse(userCode);
    }

    private static Optional<UserInfoEntity.Index_UserCode> read(String userCode) {
        MysqlQuery query = new MysqlQuery(new Handle());
        query.add("select * from %s", UserInfoEntity.TABLE);
        query.add("where Code_=%s", SqlWhere.quote(userCode));
        // Only the first matching row is used if a code repeats.
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            return Optional.empty();
        return Optional.of(query.current().asEntity(UserInfoEntity.Index_UserCode.class));
    }

}
