package cn.cerc.db.redis;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the framework's Redis (outside code): a Redis connection from JedisFactory for hash commands (close it
 * after use), and static get/set of plain values.
 */
public class Redis implements AutoCloseable {
    private final Jedis jedis;

    public Redis() {
        this.jedis = JedisFactory.getJedis();
    }

    public static String getValue(String key) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            return jedis.get(key);
        }
    }

    /** Sets the value with a life of the given seconds. */
    public static void setValue(String key, String value, long expires) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, expires, value);
        }
    }

    public Set<String> hkeys(String key) {
        return jedis.hkeys(key);
    }

    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    public Map<String, String> hgetAll(String key) {
        return jedis.hgetAll(key);
    }

    public long hset(String key, String field, String value) {
        return jedis.hset(key, field, value);
    }

    public long hdel(String key, String... fields) {
        return jedis.hdel(key, fields);
    }

    public long expire(String key, long seconds) {
        return jedis.expire(key, seconds);
    }

    @Override
    public void close() {
        jedis.close();
    }

}
