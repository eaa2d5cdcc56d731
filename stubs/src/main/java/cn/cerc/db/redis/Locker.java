package cn.cerc.db.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Stand-in for the framework's Locker (outside code): a lock in Redis on group + key, shared by every process on the
 * same Redis. requestLock waits up to the given milliseconds; close() gives the lock back. A lock not given back
 * (the process died) ends by itself after LOCK_SECONDS.
 */
public class Locker implements AutoCloseable {
    public static final int LOCK_SECONDS = 300;
    private final String group;
    private final List<String> keys = new ArrayList<>();
    private final List<String> held = new ArrayList<>();
    private final String token = UUID.randomUUID().toString();
    private String message;

    public Locker(String group, String... keys) {
        this.group = group;
        for (String key : keys)
            this.keys.add(key);
    }

    private String redisKey(String key) {
        return "lock:" + group + ":" + key;
    }

    /** Takes the lock on every key, waiting up to timeout milliseconds; false (see message()) when others hold it. */
    public boolean requestLock(String title, int timeout) {
        long end = System.currentTimeMillis() + Math.max(timeout, 0);
        try (Jedis jedis = JedisFactory.getJedis()) {
            for (String key : keys) {
                String rkey = redisKey(key);
                if (held.contains(rkey))
                    continue;
                while (true) {
                    String ok = jedis.set(rkey, token + "|" + title, SetParams.setParams().nx().ex(LOCK_SECONDS));
                    if ("OK".equals(ok)) {
                        held.add(rkey);
                        break;
                    }
                    if (System.currentTimeMillis() >= end) {
                        String other = jedis.get(rkey);
                        String by = other == null || other.indexOf('|') < 0 ? "" : other.substring(other.indexOf('|') + 1);
                        message = String.format("%s：%s 正在被其他作业（%s）处理，请稍后再试", title, key, by);
                        release(jedis);
                        return false;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        message = title + "：等待锁时被中断";
                        release(jedis);
                        return false;
                    }
                }
            }
        }
        message = null;
        return true;
    }

    public boolean lock(String title, int timeout) {
        return requestLock(title, timeout);
    }

    public String message() {
        return message;
    }

    public String getMessage() {
        return message;
    }

    private void release(Jedis jedis) {
        for (String rkey : held) {
            String value = jedis.get(rkey);
            if (value != null && value.startsWith(token + "|"))
                jedis.del(rkey);
        }
        held.clear();
    }

    @Override
    public void close() {
        if (held.isEmpty())
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            release(jedis);
        }
    }

}
