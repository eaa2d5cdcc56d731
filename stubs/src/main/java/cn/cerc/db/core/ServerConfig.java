package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the framework's ServerConfig (outside code): reads the settings from application.properties on the
 * classpath (db.url, db.user, db.password, redis.host, redis.port, server.port, app.original); a system property
 * of the same name wins over the file.
 */
public class ServerConfig {
    private static final Properties properties = load();

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = ServerConfig.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (in != null)
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("读取 application.properties 失败", e);
        }
        return props;
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String def) {
        String value = System.getProperty(key);
        if (value == null)
            value = properties.getProperty(key);
        return value == null || value.trim().isEmpty() ? def : value.trim();
    }

    public static int getInt(String key, int def) {
        return Utils.strToIntDef(getProperty(key), def);
    }

    /** The product line this server runs as (app.original), empty when not set. */
    public static String getAppOriginal() {
        return getProperty("app.original", "");
    }

    public static String getDbUrl() {
        return getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/obvoro?createDatabaseIfNotExist=true");
    }

    public static String getDbUser() {
        return getProperty("db.user", "root");
    }

    public static String getDbPassword() {
        return getProperty("db.password", "");
    }

    public static String getRedisHost() {
        return getProperty("redis.host", "127.0.0.1");
    }

    public static int getRedisPort() {
        return getInt("redis.port", 6379);
    }

}
