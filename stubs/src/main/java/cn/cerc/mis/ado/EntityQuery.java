package cn.cerc.mis.ado;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;

/** Stand-in for the framework's EntityQuery (outside code): read-only look-ups of entity tables. */
public class EntityQuery {

    /** The entity whose key fields (after the company number) hold the values. */
    public static <T extends CustomEntity> Optional<T> findOne(IHandle handle, Class<T> clazz, Object... values) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, values).get());
    }

    public static <T extends CustomEntity> Optional<T> findOne(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, action).get());
    }

    /** The entities whose leading key fields hold the values, in row order. */
    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz, Object... values) {
        Set<T> result = new LinkedHashSet<>();
        EntityMany.open(handle, clazz, values).forEach(result::add);
        return result;
    }

    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        Set<T> result = new LinkedHashSet<>();
        EntityMany.open(handle, clazz, action).forEach(result::add);
        return result;
    }

    /** The rows that the conditions select, as a data set that is not written back. */
    public static SqlQuery findDataSet(IHandle handle, Class<? extends CustomEntity> clazz, Consumer<SqlWhere> action) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        action.accept(where);
        SqlQuery query = new cn.cerc.db.mysql.MysqlQuery(handle);
        query.setSql(where.build());
        query.open();
        query.disableStorage();
        return query;
    }

    /** A cache that reads entities by key on first use. */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }
}
