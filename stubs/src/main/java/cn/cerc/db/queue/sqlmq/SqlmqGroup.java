package cn.cerc.db.queue.sqlmq;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.UUID;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/**
 * Stand-in for the framework's SqlmqGroup (outside code): the groups of queued messages, kept in the MariaDB table
 * s_sqlmq_group (made on first use), so a page can tell whether all messages of a group are done.
 */
public class SqlmqGroup {
    public static final String TABLE = "s_sqlmq_group";
    private static volatile boolean created;

    private static Connection connection() throws SQLException {
        Connection conn = MysqlServer.getConnection();
        if (!created) {
            try (Statement st = conn.createStatement()) {
                st.execute("create table if not exists " + TABLE + " (UID_ bigint not null auto_increment primary key,"
                        + " group_code_ varchar(40) not null, project_ varchar(200) not null,"
                        + " total_ int not null default 0, done_num_ int not null default 0, create_user_ varchar(30),"
                        + " create_time_ datetime not null, unique key group_code_ (group_code_), key project_ (project_))"
                        + " default charset=utf8mb4");
            }
            created = true;
        }
        return conn;
    }

    /** Opens a new group of the project for this version (a time stamp); empty when that version has a group already. */
    public static Optional<String> getGroupCode(IHandle handle, String project, String version) {
        String code = UUID.nameUUIDFromBytes((project + "|" + version).getBytes(StandardCharsets.UTF_8)).toString()
                .replace("-", "");
        try (PreparedStatement ps = connection().prepareStatement("insert ignore into " + TABLE
                + " (group_code_,project_,total_,done_num_,create_user_,create_time_) values (?,?,0,0,?,now())")) {
            ps.setString(1, code);
            ps.setString(2, project);
            ps.setString(3, handle == null ? null : handle.getUserCode());
            return ps.executeUpdate() > 0 ? Optional.of(code) : Optional.empty();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The newest group of the project (made by that user when createUser is not null). */
    public static Optional<MessageGroupRecord> getLastGroupCode(String project, String createUser) {
        String sql = "select group_code_,project_,total_,done_num_,create_user_,create_time_ from " + TABLE
                + " where project_=?" + (createUser == null ? "" : " and create_user_=?")
                + " order by UID_ desc limit 1";
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setString(1, project);
            if (createUser != null)
                ps.setString(2, createUser);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return Optional.empty();
                return Optional.of(new MessageGroupRecord(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getInt(4),
                        rs.getString(5), new Datetime(rs.getTimestamp(6))));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Counts more messages queued in the group. */
    public static void incrTotal(String groupCode, int count) {
        update("update " + TABLE + " set total_=total_+? where group_code_=?", count, groupCode);
    }

    /** Counts one more message of the group as done (called by the consumer when it finishes a message). */
    public static void incrDoneNum(String groupCode) {
        update("update " + TABLE + " set done_num_=done_num_+? where group_code_=?", 1, groupCode);
    }

    private static void update(String sql, int count, String groupCode) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setInt(1, count);
            ps.setString(2, groupCode);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
