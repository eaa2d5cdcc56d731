package cn.cerc.db.queue;

import cn.cerc.db.queue.sqlmq.SqlmqGroup;

/**
 * Stand-in for the framework's QueueGroup (outside code): the group that queued messages belong to, with the
 * position (execution sequence) of the next message; next() counts the message just queued and moves on.
 */
public class QueueGroup implements AutoCloseable {
    private final String code;
    private int executionSequence;

    public QueueGroup(String code, int executionSequence) {
        this.code = code;
        this.executionSequence = executionSequence;
    }

    public String code() {
        return code;
    }

    public int executionSequence() {
        return executionSequence;
    }

    /** Counts the message just queued in the group and moves to the next position. */
    public QueueGroup next() {
        SqlmqGroup.incrTotal(code, 1);
        executionSequence++;
        return this;
    }

    @Override
    public void close() {
    }

}
