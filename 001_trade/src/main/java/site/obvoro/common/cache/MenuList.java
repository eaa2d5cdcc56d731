package site.obvoro.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.admin.menus.entity.MenuInfoEntity;

/** The menus (modules and functions) of the site, read from the menu table; a created list keeps what it read. */
public class MenuList {
    /**
     * Misses are kept as empty too, so each code is queried at most once per list. Entries are
     * never refreshed.
     */
    private final Map<String, Optional<MenuInfoEntity>> items = new LinkedHashMap<>();

    public static MenuList create() {
        return new MenuList();
    }

    /** The menu of this code, empty when there is none. */
    public Optional<MenuInfoEntity> get(String code) {
        return items.computeIfAbsent(code, key -> {
            MysqlQuery query = new MysqlQuery(new Handle());
            query.add("select * from %s", SqlWhere.tableOf(MenuInfoEntity.class));
            query.add("where Code_=%s", SqlWhere.quote(key));
            // Only the first matching row is used if a code repeats.
            query.setMaximum(1);
            query.openReadonly();
            return query.eof() ? Optional.empty() : Optional.of(query.current().asEntity(MenuInfoEntity.class));
        });
    }

}
