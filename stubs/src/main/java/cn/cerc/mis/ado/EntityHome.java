package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Stand-in for the framework's entity home (outside code): the rows of one entity table read into a query, with one
 * entity object per row. Entities are written back through it: changes become updates of their rows, new entities
 * inserts, each after its onInsertPost / onUpdatePost hook.
 */
public abstract class EntityHome<T extends CustomEntity> {
    protected final IHandle handle;
    protected final Class<T> clazz;
    protected final SqlQuery query;
    protected final List<T> items = new ArrayList<>();
    private final Map<T, DataRow> rows = new IdentityHashMap<>();
    /** key fields and the values the home was opened with (filled into new entities) */
    private final Map<String, Object> keyValues = new java.util.LinkedHashMap<>();

    protected EntityHome(IHandle handle, Class<T> clazz, SqlText sqlText) {
        this.handle = handle;
        this.clazz = clazz;
        this.query = new MysqlQuery(handle);
        this.query.setSql(sqlText);
        this.query.open();
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        if (key != null && key.corpNo() && key.fields().length > 0)
            keyValues.put(key.fields()[0], handle.getCorpNo());
        for (DataRow row : query.records())
            attach(row);
    }

    /** SQL for the rows whose key fields (after the company number) hold the values. */
    protected static SqlText buildSql(IHandle handle, Class<?> clazz, Object... values) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        String[] fields = keyFields(clazz);
        if (values.length > fields.length)
            throw new RuntimeException(String.format("%s 的查询参数多于其主键字段", clazz.getSimpleName()));
        for (int i = 0; i < values.length; i++)
            where.eq(fields[i], values[i]);
        return where.build();
    }

    /** SQL for the rows that the caller's conditions select (the company number added when keyed by it). */
    protected static SqlText buildSql(IHandle handle, Class<?> clazz, Consumer<SqlWhere> action) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        action.accept(where);
        return where.build();
    }

    /** The key fields that open() values are given for: the @EntityKey fields less the company number. */
    protected static String[] keyFields(Class<?> clazz) {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        if (key == null)
            throw new RuntimeException(String.format("%s 没有定义 @EntityKey", clazz.getName()));
        String[] fields = key.fields();
        if (key.corpNo() && fields.length > 0) {
            String[] result = new String[fields.length - 1];
            System.arraycopy(fields, 1, result, 0, result.length);
            return result;
        }
        return fields;
    }

    protected void setKeyValues(Object... values) {
        String[] fields = keyFields(clazz);
        for (int i = 0; i < values.length && i < fields.length; i++)
            keyValues.put(fields[i], values[i]);
    }

    private T attach(DataRow row) {
        T entity = row.asEntity(clazz);
        entity.setEntityHome(this);
        items.add(entity);
        rows.put(entity, row);
        return entity;
    }

    /** A new entity with the key values the home was opened with, not yet written. */
    public T newEntity() {
        T entity = new DataRow().asEntity(clazz);
        DataRow keys = new DataRow();
        keyValues.forEach(keys::setValue);
        keys.saveToEntity(entity);
        entity.setEntityHome(this);
        return entity;
    }

    /** The query holding the rows. */
    public SqlQuery dataSet() {
        return query;
    }

    int findRecNo(CustomEntity entity) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == entity)
                return i + 1;
        }
        return 0;
    }

    /** Writes the entity: an update when it stands for a row of this home (or one with its UID_), else an insert. */
    @SuppressWarnings("unchecked")
    void postEntity(CustomEntity entity) {
        T item = (T) entity;
        DataRow row = rows.get(item);
        if (row == null) {
            Object uid = uidOf(item);
            if (uid != null && !"0".equals(String.valueOf(uid))) {
                for (Map.Entry<T, DataRow> entry : rows.entrySet()) {
                    if (String.valueOf(uid).equals(entry.getValue().getString("UID_"))) {
                        T old = entry.getKey();
                        int index = items.indexOf(old);
                        row = entry.getValue();
                        rows.remove(old);
                        items.set(index, item);
                        rows.put(item, row);
                        break;
                    }
                }
            }
        }
        if (row == null)
            insertEntity(item);
        else
            updateEntity(item, row);
    }

    private static Object uidOf(Object entity) {
        for (Field field : FieldDefs.entityFields(entity.getClass())) {
            if ("UID_".equalsIgnoreCase(field.getName())) {
                try {
                    field.setAccessible(true);
                    return field.get(entity);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

    protected void insertEntity(T entity) {
        entity.setEntityHome(this);
        fillCorpNo(entity);
        entity.onInsertPost(handle);
        fillDefaults(entity);
        query.append();
        DataRow row = query.current();
        row.loadFromEntity(entity);
        query.post();
        // the generated UID_ and the like go back into the entity
        row.saveToEntity(entity);
        items.add(entity);
        rows.put(entity, row);
    }

    /** Fields still null take the default of their @Describe(def). */
    private void fillDefaults(T entity) {
        for (Field field : FieldDefs.entityFields(entity.getClass())) {
            Describe describe = field.getAnnotation(Describe.class);
            if (describe == null || describe.def().isEmpty())
                continue;
            // a bit literal such as b'0' stands for its digits
            String def = describe.def().matches("b'[01]+'") ? describe.def().substring(2, describe.def().length() - 1)
                    : describe.def();
            try {
                field.setAccessible(true);
                if (field.get(entity) == null)
                    field.set(entity, DataRow.convert(def, field.getType()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    private void fillCorpNo(T entity) {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        if (key == null || !key.corpNo() || key.fields().length == 0)
            return;
        DataRow values = new DataRow().loadFromEntity(entity);
        String field = key.fields()[0];
        if (Utils.isEmpty(values.getString(field)))
            new DataRow().setValue(field, handle.getCorpNo()).saveToEntity(entity);
    }

    protected void updateEntity(T entity, DataRow row) {
        entity.onUpdatePost(handle);
        query.setRecNo(query.records().indexOf(row) + 1);
        query.edit();
        DataRow values = new DataRow().loadFromEntity(entity);
        for (String field : values.fields().names()) {
            Object value = values.getValue(field);
            Object old = row.getValue(field);
            if (value == null ? old == null : (old != null && DataRow.asString(value).equals(DataRow.asString(old))))
                continue;
            row.setValue(field, value);
        }
        query.post();
    }

    protected void deleteEntity(T entity) {
        DataRow row = rows.remove(entity);
        items.remove(entity);
        if (row == null)
            return;
        query.setRecNo(query.records().indexOf(row) + 1);
        query.delete();
    }
}
