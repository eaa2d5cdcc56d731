package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

/**
 * Stand-in for the framework's EntityOne (outside code): at most one row of an entity table (the first one found),
 * as an entity that can be read, inserted when missing, updated or deleted.
 */
public class EntityOne<T extends CustomEntity> extends EntityHome<T> {

    private EntityOne(IHandle handle, Class<T> clazz, SqlText sqlText) {
        super(handle, clazz, sqlText);
    }

    /** The row whose key fields (after the company number) hold the values. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        EntityOne<T> result = new EntityOne<>(handle, clazz, buildSql(handle, clazz, values));
        result.setKeyValues(values);
        return result;
    }

    /** The first row that the caller's conditions select. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return new EntityOne<>(handle, clazz, buildSql(handle, clazz, action));
    }

    /** The first row that the given SQL reads. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sqlText) {
        return new EntityOne<>(handle, clazz, sqlText);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isPresent() {
        return !items.isEmpty();
    }

    /** The entity, or null when there is no row. */
    public T get() {
        return items.isEmpty() ? null : items.get(0);
    }

    /** The row read from the table, or null when there is none. */
    public DataRow current() {
        return query.size() == 0 ? null : query.records().get(0);
    }

    public <X extends Throwable> T getElseThrow(Supplier<X> supplier) throws X {
        if (items.isEmpty())
            throw supplier.get();
        return items.get(0);
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<X> supplier) throws X {
        if (items.isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<X> supplier) throws X {
        if (!items.isEmpty())
            throw supplier.get();
        return this;
    }

    /** Returns the entity; when there is none, a new one (keys filled, then set by the action) is inserted first. */
    public T orElseInsert(Consumer<T> action) {
        if (!items.isEmpty())
            return items.get(0);
        T entity = newEntity();
        action.accept(entity);
        insertEntity(entity);
        return entity;
    }

    /** Changes the entity by the action and writes it back; nothing happens when there is no row. */
    public EntityOne<T> update(Consumer<T> action) {
        if (items.isEmpty())
            return this;
        T entity = items.get(0);
        action.accept(entity);
        entity.post();
        return this;
    }

    /** Writes the entity in place of the row (an insert when there is none). */
    public EntityOne<T> post(T entity) {
        entity.setEntityHome(this);
        entity.post();
        return this;
    }

    /** Deletes the row; returns the entity that was there, or null. */
    public T delete() {
        if (items.isEmpty())
            return null;
        T entity = items.get(0);
        deleteEntity(entity);
        return entity;
    }
}
