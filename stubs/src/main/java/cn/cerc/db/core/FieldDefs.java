package cn.cerc.db.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.persistence.Transient;

/** Stand-in for the framework's FieldDefs (outside code): the ordered list of fields of a DataRow or DataSet. */
public class FieldDefs implements Iterable<FieldMeta>, Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldDefs() {
    }

    /** The fields declared by an entity class (see {@link #entityFields(Class)}). */
    public FieldDefs(Class<?> clazz) {
        for (Field field : entityFields(clazz))
            add(field.getName());
    }

    /**
     * The data fields of an entity class, superclasses first: non-static, non-transient fields that are not marked
     * {@code @Transient} and are not declared by a framework (cn.cerc) base class.
     */
    public static List<Field> entityFields(Class<?> clazz) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            if (!c.getName().startsWith("cn.cerc."))
                chain.add(0, c);
        }
        List<Field> result = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
                    continue;
                if (field.isAnnotationPresent(Transient.class) || field.isSynthetic())
                    continue;
                result.add(field);
            }
        }
        return result;
    }

    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public FieldDefs add(String... codes) {
        for (String code : codes)
            add(code);
        return this;
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public void copyTo(FieldDefs target) {
        for (String code : items.keySet())
            target.add(code);
    }

    public Stream<FieldMeta> stream() {
        return items.values().stream();
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return items.values().iterator();
    }

    @Override
    public String toString() {
        return String.join(",", items.keySet());
    }

}
