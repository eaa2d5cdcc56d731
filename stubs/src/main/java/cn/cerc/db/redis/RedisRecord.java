package cn.cerc.db.redis;

import cn.cerc.db.core.DataRow;
import redis.clients.jedis.Jedis;

/**
 * Stand-in for the framework's RedisRecord (outside code): a record of named values kept in Redis under a key. It is
 * read when made and written back (for one hour) when closed, if it was changed.
 */
public class RedisRecord implements AutoCloseable {
    public static final long DEFAULT_EXPIRES = 3600;
    private final String key;
    private final DataRow record = new DataRow();
    private String loaded;

    public RedisRecord(String key) {
        this.key = key;
        try (Jedis jedis = JedisFactory.getJedis()) {
            String json = jedis.get(key);
            if (json != null)
                record.setJson(json);
        }
        this.loaded = record.json();
    }

    public String getKey() {
        return key;
    }

    public DataRow getRecord() {
        return record;
    }

    public RedisRecord setValue(String field, Object value) {
        record.setValue(field, value);
        return this;
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public boolean getBoolean(String field) {
        return record.getBoolean(field);
    }

    public int getInt(String field) {
        return record.getInt(field);
    }

    /** True when nothing is stored. */
    public boolean isNull() {
        return record.size() == 0;
    }

    /** Empties the record and removes it from Redis. */
    public void clear() {
        record.clear();
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        }
        loaded = record.json();
    }

    /** Writes the record back to Redis if it changed since it was read. */
    private void post() {
        String json = record.json();
        if (json.equals(loaded))
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            if (record.size() == 0)
                jedis.del(key);
            else
                jedis.setex(key, DEFAULT_EXPIRES, json);
        }
        loaded = json;
    }

    @Override
    public void close() {
        post();
    }

}
