package site.obvoro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import redis.clients.jedis.Jedis;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.security.CustomSession;

/** The program started once for all tests (database obvoro_test), with a signed-in web client. */
public class TestProgram {
    public static final String CORP = "990001";
    public static final String USER = "t001";
    private static int port;

    public static synchronized void start() throws Exception {
        if (port > 0)
            return;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // a new database of the tests' own each run, so the start lays down the whole schema
        try (Connection conn = DriverManager.getConnection(ServerConfig.getDbUrl(), ServerConfig.getDbUser(),
                ServerConfig.getDbPassword()); Statement st = conn.createStatement()) {
            st.execute("drop database `" + conn.getCatalog() + "`");
        }
        // and no page state of an earlier run's test user (kept in Redis by company and user code)
        try (Jedis redis = JedisFactory.getJedis()) {
            for (String key : redis.keys("*." + CORP + "*"))
                redis.del(key);
            for (String key : redis.keys("*." + USER + ".*"))
                redis.del(key);
        }
        TradeStart.start(port);
        sql("delete from s_userinfo where CorpNo_=?", CORP);
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Password_) values (?,?,?,?)", CORP, USER, "测试员", "pw");
        sql("delete from t_user_rights where CorpNo_=?", CORP);
        sql("insert into t_user_rights (CorpNo_,UserCode_,Permission_,Actions_) values (?,?,'*','*')", CORP, USER);
    }

    /** A handle of the test company and user, as the signed-in session gives to pages and services. */
    public static IHandle handle() {
        return handle(CORP, USER);
    }

    /** A handle of another company or user, as its signed-in session gives. */
    public static IHandle handle(String corpNo, String userCode) {
        CustomSession session = new CustomSession();
        session.setProperty(CustomSession.CORP_NO, corpNo);
        session.setProperty(CustomSession.USER_CODE, userCode);
        session.setProperty(CustomSession.USER_NAME, "测试员");
        return new Handle(session);
    }

    public static void sql(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(ServerConfig.getDbUrl(), ServerConfig.getDbUser(),
                ServerConfig.getDbPassword()); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.execute();
        }
    }

    /** The first column of the first row of a parameterised query as a number; 0 when there is no row. */
    public static double number(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(ServerConfig.getDbUrl(), ServerConfig.getDbUser(),
                ServerConfig.getDbPassword()); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : 0;
            }
        }
    }

    /** A web client of its own cookies, not signed in. */
    public static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url(path))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the form fields, given as name, value, name, value... */
    public static HttpResponse<String> post(HttpClient client, String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            body.append(i > 0 ? "&" : "").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(url(path)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The text of all pages of the PDF that the address answers (with 200). */
    public static String pdfText(HttpClient client, String path) throws Exception {
        HttpResponse<byte[]> res = client.send(HttpRequest.newBuilder(URI.create(url(path))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, res.statusCode(), path);
        PdfReader reader = new PdfReader(res.body());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        return text.toString();
    }

    /** A client signed in as the test user. */
    public static HttpClient signedIn() throws Exception {
        HttpClient client = client();
        post(client, "/forms/Login", "CorpNo_", CORP, "UserCode_", USER, "Password_", "pw");
        return client;
    }
}
