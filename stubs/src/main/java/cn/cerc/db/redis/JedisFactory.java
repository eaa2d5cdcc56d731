package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/** Stand-in for the framework's JedisFactory (outside code): Jedis connections from one pool on the Redis of the settings. */
public class JedisFactory {
    private static JedisPool pool;

    /** A connection from the pool; close it to give it back. */
    public static Jedis getJedis() {
        return getPool().getResource();
    }

    private static synchronized JedisPool getPool() {
        if (pool == null)
            pool = new JedisPool(ServerConfig.getRedisHost(), ServerConfig.getRedisPort());
        return pool;
    }

}
