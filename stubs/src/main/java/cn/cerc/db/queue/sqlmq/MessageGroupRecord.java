package cn.cerc.db.queue.sqlmq;

import cn.cerc.db.core.Datetime;

/**
 * Stand-in for the framework's MessageGroupRecord (outside code): one group of queued messages with the number
 * queued (total) and the number done so far.
 */
public record MessageGroupRecord(String groupCode, String project, int total, int doneNum, String createUser,
        Datetime createTime) {

    /** True when every queued message of the group is done. */
    public boolean executeStatus() {
        return doneNum >= total;
    }

}
