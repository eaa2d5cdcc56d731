package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.SQLException;

import cn.cerc.db.core.IHandle;

/**
 * Stand-in for the framework's Transaction (outside code): a database transaction on the thread's connection, which
 * every query of the thread uses. commit() commits; closing without commit rolls back. Inside an open transaction
 * a new Transaction joins it: only the outermost one commits or rolls back.
 */
public class Transaction implements AutoCloseable {
    private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);
    private final Connection connection;
    private final boolean outermost;
    private boolean committed;
    private boolean closed;

    public Transaction(IHandle handle) {
        this.connection = MysqlServer.getConnection();
        this.outermost = depth.get() == 0;
        try {
            if (outermost)
                connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        depth.set(depth.get() + 1);
    }

    public boolean commit() {
        if (closed || committed)
            return false;
        committed = true;
        if (!outermost)
            return true;
        try {
            connection.commit();
            return true;
        } catch (SQLException e) {
            throw new RuntimeException("提交事务失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (closed)
            return;
        closed = true;
        depth.set(depth.get() - 1);
        if (!outermost)
            return;
        try {
            if (!committed)
                connection.rollback();
        } catch (SQLException e) {
            throw new RuntimeException("回滚事务失败: " + e.getMessage(), e);
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                // the connection is reopened on next use
            }
        }
    }

}
