package cn.cerc.mis.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.redis.JedisFactory;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the framework's MemoryBuffer (outside code): a small record of named values kept in Redis under
 * a key built from the buffer type and the given keys. The record is read when the buffer is made and written
 * back (with its expiry) when it is closed, if it was changed.
 */
public class MemoryBuffer implements AutoCloseable {
    /** Default life of a buffer in Redis: one hour */
    public static final long DEFAULT_EXPIRES = 3600;

    private final String key;
    private final DataRow record = new DataRow();
    private String loaded;
    private long expires = DEFAULT_EXPIRES;

    public MemoryBuffer(Enum<?> bufferType, String... keys) {
        this.key = buildKey(bufferType, keys);
        try (Jedis jedis = getJedis()) {
            this.loaded = jedis.get(key);
        }
        if (loaded != null)
            record.setJson(loaded);
        else
            loaded = record.json();
    }

    public static String buildKey(Enum<?> bufferType, String... keys) {
        StringBuilder sb = new StringBuilder();
        sb.append(bufferType.getDeclaringClass().getSimpleName()).append(".").append(bufferType.name());
        for (String item : keys)
            sb.append(".").append(item);
        return sb.toString();
    }

    /** A Redis key for the cached data of a class: class name, key name and data version. */
    public static String buildObjectKey(Class<?> clazz, String keyName, int version) {
        return String.format("%s.%s.%d", clazz.getName(), keyName, version);
    }

    private static Jedis getJedis() {
        return JedisFactory.getJedis();
    }

    public DataRow getRecord() {
        return record;
    }

    public MemoryBuffer setValue(String field, Object value) {
        record.setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return record.getValue(field);
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public boolean getBoolean(String field) {
        return record.getBoolean(field);
    }

    public FastDate getFastDate(String field) {
        return record.getFastDate(field);
    }

    public boolean hasValue(String field) {
        return record.hasValue(field);
    }

    /** True when nothing is stored in the buffer. */
    public boolean isNull() {
        return record.size() == 0;
    }

    /** Sets the life of the buffer in Redis, in seconds. */
    public MemoryBuffer setExpires(long expires) {
        this.expires = expires;
        return this;
    }

    /** Empties the buffer and removes it from Redis. */
    public void clear() {
        record.clear();
        try (Jedis jedis = getJedis()) {
            jedis.del(key);
        }
        loaded = record.json();
    }

    /** Writes the record back to Redis if it changed since it was read. */
    private void post() {
        String json = record.json();
        if (json.equals(loaded))
            return;
        try (Jedis jedis = getJedis()) {
            if (record.size() == 0)
                jedis.del(key);
            else
                jedis.setex(key, expires, json);
        }
        loaded = json;
    }

    @Override
    public void close() {
        post();
    }
}
