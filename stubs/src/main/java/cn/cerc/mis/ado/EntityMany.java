package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

/**
 * Stand-in for the framework's EntityMany (outside code): the rows of an entity table that share the leading key
 * values (or that the caller's conditions select), as entities to read, insert, update and delete.
 */
public class EntityMany<T extends CustomEntity> extends EntityHome<T> implements Iterable<T> {

    private EntityMany(IHandle handle, Class<T> clazz, SqlText sqlText) {
        super(handle, clazz, sqlText);
    }

    /** The rows whose leading key fields (after the company number) hold the values. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Object... values) {
        EntityMany<T> result = new EntityMany<>(handle, clazz, buildSql(handle, clazz, values));
        result.setKeyValues(values);
        return result;
    }

    /** The rows that the caller's conditions select. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return new EntityMany<>(handle, clazz, buildSql(handle, clazz, action));
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sqlText) {
        return new EntityMany<>(handle, clazz, sqlText);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isPresent() {
        return !items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    public Stream<T> stream() {
        return new ArrayList<>(items).stream();
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<X> supplier) throws X {
        if (items.isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<X> supplier) throws X {
        if (!items.isEmpty())
            throw supplier.get();
        return this;
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(items).iterator();
    }

    /** The entities by the key the function gives, in row order. */
    public <K> LinkedHashMap<K, T> map(Function<T, K> key) {
        LinkedHashMap<K, T> result = new LinkedHashMap<>();
        for (T item : items)
            result.put(key.apply(item), item);
        return result;
    }

    /** Inserts a new entity set by the action (the open() key values filled first). */
    public T insert(Consumer<T> action) {
        T entity = newEntity();
        action.accept(entity);
        insertEntity(entity);
        return entity;
    }

    /** Inserts the entities as new rows. */
    public EntityMany<T> insert(List<T> list) {
        for (T entity : list)
            insertEntity(entity);
        return this;
    }

    /** Writes the entity: an update of its row, or an insert when it is new. */
    public EntityMany<T> post(T entity) {
        entity.setEntityHome(this);
        entity.post();
        return this;
    }

    /** Changes every entity by the action and writes each back. */
    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T entity : new ArrayList<>(items)) {
            action.accept(entity);
            entity.post();
        }
        return this;
    }

    /** Deletes every row; returns how many were deleted. */
    public int deleteAll() {
        return deleteIf(item -> true);
    }

    /** Deletes the rows whose entity passes the test; returns how many were deleted. */
    public int deleteIf(Predicate<T> predicate) {
        int count = 0;
        for (T entity : new ArrayList<>(items)) {
            if (predicate.test(entity)) {
                deleteEntity(entity);
                count++;
            }
        }
        return count;
    }
}
