package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.IHandle;

/**
 * Stand-in for the framework's BatchCache (outside code): entities of one table found by their key values (after
 * the company number), each read from the database once and then kept for the life of the cache.
 */
public class BatchCache<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    /** The entity with the key values, when there is one. */
    public Optional<T> get(String... values) {
        String key = String.join("\u0001", values);
        Optional<T> result = items.get(key);
        if (result == null) {
            boolean blank = values.length == 0;
            for (String value : values)
                blank = blank || value == null;
            result = blank ? Optional.empty() : EntityQuery.findOne(handle, clazz, values);
            items.put(key, result);
        }
        return result;
    }

    /** The function's value for the entity with the key values, or the last key value when there is none. */
    public String getOrDefault(Function<T, String> function, String... values) {
        Optional<T> entity = get(values);
        if (entity.isPresent())
            return function.apply(entity.get());
        return values.length == 0 ? "" : values[values.length - 1];
    }
}
