package cn.cerc.mis.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

/**
 * Stand-in for the framework's AbstractObjectQueue (outside code): a queue of objects whose consumer, execute(),
 * runs on a worker thread of this process, one object after another, in the order they were appended.
 */
public abstract class AbstractObjectQueue<T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractObjectQueue.class);
    /** one worker thread per queue class, shared by all its instances */
    private static final Map<Class<?>, ExecutorService> executors = new ConcurrentHashMap<>();

    /** Handles one object; false when it failed. */
    public abstract boolean execute(IHandle handle, T entity);

    /** Appends the object to the queue of this process. */
    public void appendToLocal(IHandle handle, T entity) {
        IHandle owner = new Handle(handle);
        ExecutorService executor = executors.computeIfAbsent(getClass(),
                clazz -> Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "queue-" + clazz.getSimpleName());
                    thread.setDaemon(true);
                    return thread;
                }));
        executor.submit(() -> {
            try {
                if (!execute(owner, entity))
                    log.warn("{} 处理失败：{}", getClass().getSimpleName(), entity);
            } catch (Exception e) {
                log.error("{} 处理出错：{}", getClass().getSimpleName(), e.getMessage(), e);
            }
        });
    }
}
