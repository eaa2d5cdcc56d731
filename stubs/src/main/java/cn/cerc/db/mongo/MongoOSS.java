package cn.cerc.db.mongo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import cn.cerc.db.mysql.MysqlServer;

/**
 * Stand-in for the framework's MongoOSS (outside code): a file store. No MongoDB server is used: files are kept in the
 * MariaDB table mongo_oss_file (name, content type, bytes), so what is uploaded can be downloaded again.
 */
public class MongoOSS {
    private static final String TABLE = "mongo_oss_file";
    private static volatile boolean created;

    private static Connection connection() throws SQLException {
        Connection conn = MysqlServer.getConnection();
        if (!created) {
            try (Statement st = conn.createStatement()) {
                st.execute("create table if not exists " + TABLE + " (name_ varchar(255) not null primary key,"
                        + " content_type_ varchar(100), data_ longblob not null, create_time_ datetime not null)"
                        + " default charset=utf8mb4");
            }
            created = true;
        }
        return conn;
    }

    /** Keeps the stream's bytes under the file name (replacing a file of the same name); returns the name. */
    public static String upload(String fileName, InputStream in, String contentType) {
        try {
            byte[] data = in.readAllBytes();
            try (PreparedStatement ps = connection().prepareStatement("replace into " + TABLE
                    + " (name_,content_type_,data_,create_time_) values (?,?,?,now())")) {
                ps.setString(1, fileName);
                ps.setString(2, contentType);
                ps.setBytes(3, data);
                ps.executeUpdate();
            }
            return fileName;
        } catch (IOException | SQLException e) {
            throw new RuntimeException("上传文件失败: " + e.getMessage(), e);
        }
    }

    /** The file kept under the name, or null when there is none. */
    public static InputStream download(String fileName) {
        try (PreparedStatement ps = connection().prepareStatement("select data_ from " + TABLE + " where name_=?")) {
            ps.setString(1, fileName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new ByteArrayInputStream(rs.getBytes(1)) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("读取文件失败: " + e.getMessage(), e);
        }
    }

    /** Removes the file given by its name or by an address that ends with "/" + its name. */
    public static void delete(String url) {
        if (url == null || url.isEmpty())
            return;
        try (PreparedStatement ps = connection().prepareStatement(
                "delete from " + TABLE + " where name_=? or ? like concat('%/', replace(replace(name_,'%','\\\\%'),'_','\\\\_'))")) {
            ps.setString(1, url);
            ps.setString(2, url);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("删除文件失败: " + e.getMessage(), e);
        }
    }

}
