package site.obvoro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.FormServlet;
import cn.cerc.mis.core.ServiceServlet;
import standin.LogisticsApiStandIn;
import standin.QimenApiStandIn;

/**
 * Starts the program: applies schema.sql to MariaDB, creates the Spring context over site.obvoro
 * (beans named by their simple class name, so that forms and services are found by their ids) and
 * serves /forms/* (with the pages' scripts and jQuery), /services/* and the outside servers' stand-ins
 * with embedded Tomcat on server.port.
 */
@Configuration
@ComponentScan("site.obvoro")
@EnableScheduling
public class TradeStart {
    private static final Logger log = LoggerFactory.getLogger(TradeStart.class);

    public static void main(String[] args) throws Exception {
        start(ServerConfig.getInt("server.port", 8080)).getServer().await();
    }

    /** Prepares the database, creates the context and starts Tomcat on the port; returns at once. */
    public static Tomcat start(int port) throws Exception {
        // Runs first so the tables exist before any bean or page touches them.
        applySchema();

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // This must be set before register and refresh. Otherwise beans get Spring's default names
        // and forms and services are not found by their ids.
        context.setBeanNameGenerator(new SimpleNameGenerator());
        context.register(TradeStart.class);
        context.refresh();
        // Set before Tomcat starts, so no request is served without the context.
        Application.setContext(context);

        // A new temporary directory on every start serves as Tomcat's base and as the context's
        // document base.
        File baseDir = Files.createTempDirectory("obvoro-tomcat").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setURIEncoding("UTF-8");
        Context web = tomcat.addContext("", baseDir.getAbsolutePath());
        Tomcat.addServlet(web, "forms", new FormServlet(FrmLogin.ID));
        web.addServletMappingDecoded("/forms/*", "forms");
        // "/" makes this the default servlet, so any path no other mapping claims goes to the
        // forms.
        web.addServletMappingDecoded("/", "forms");
        // the service interfaces' addresses (002_api), for signed-in callers
        Tomcat.addServlet(web, "services", new ServiceServlet());
        web.addServletMappingDecoded("/services/*", "services");
        // the stand-ins of the outside e-waybill and Qimen servers, unless the settings name real ones
        Tomcat.addServlet(web, "logistics", new LogisticsApiStandIn());
        web.addServletMappingDecoded("/standin/logistics/*", "logistics");
        Tomcat.addServlet(web, "qimen", new QimenApiStandIn());
        web.addServletMappingDecoded("/standin/qimen/*", "qimen");
        // the pages' script files, pictures and jQuery (org.webjars:jquery), from META-INF/resources of the classpath
        Tomcat.addServlet(web, "scripts", new ScriptServlet());
        web.addServletMappingDecoded("/forms/js/*", "scripts");
        web.addServletMappingDecoded("/forms/images/*", "scripts");
        web.addServletMappingDecoded("/webjars/*", "scripts");
        for (String key : new String[] { "logistics", "qimen" })
            if (ServerConfig.getProperty(key + ".url", "").isEmpty())
                System.setProperty(key + ".url", String.format("http://127.0.0.1:%d/standin/%s", port, key));
        tomcat.start();
        log.info("started on http://127.0.0.1:{}/forms/{}", port, FrmLogin.ID);
        return tomcat;
    }

    /** Runs schema.sql of the classpath, statement by statement; nothing when there is none. */
    private static void applySchema() throws IOException, SQLException {
        String script;
        try (InputStream in = TradeStart.class.getClassLoader().getResourceAsStream("schema.sql")) {
            if (in == null) {
                log.warn("schema.sql not found, database not prepared");
                return;
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> items = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            String text = line.trim();
            // Blank and comment lines are skipped only between statements. Inside a statement they
            // are kept.
            if (sb.length() == 0 && (text.isEmpty() || text.startsWith("--") || text.startsWith("#")))
                continue;
            sb.append(line).append("\n");
            // A statement ends only at a line whose trimmed text ends in ";". Two statements on
            // one line run as one.
            if (text.endsWith(";")) {
                // The trailing ";" is dropped before execution.
                items.add(sb.toString().trim().replaceAll(";$", ""));
                sb.setLength(0);
            }
        }
        // A last statement without ";" still runs.
        if (sb.toString().trim().length() > 0)
            items.add(sb.toString().trim());
        try (Connection conn = DriverManager.getConnection(ServerConfig.getDbUrl(), ServerConfig.getDbUser(),
                ServerConfig.getDbPassword()); Statement st = conn.createStatement()) {
            // Statements run in file order on one connection. The first failure throws, and the
            // later statements do not run.
            for (String sql : items)
                st.execute(sql);
        }
        log.info("schema.sql applied: {} statements", items.size());
    }

    /** Serves the file META-INF/resources/&lt;path of the request&gt; of the classpath; 404 when there is none. */
    public static class ScriptServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // The servlet path is kept, so /forms/js/a.js reads META-INF/resources/forms/js/a.js.
            String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
            // Any path containing ".." gets a 404 without a classpath lookup.
            InputStream in = path.contains("..") ? null
                    : TradeStart.class.getClassLoader().getResourceAsStream("META-INF/resources" + path);
            if (in == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "not found: " + path);
                return;
            }
            try (in) {
                // ".js" gets an explicit UTF-8 type. Other types come from the context's mime
                // mapping, which may give null.
                response.setContentType(path.endsWith(".js") ? "application/javascript;charset=UTF-8"
                        : request.getServletContext().getMimeType(path));
                in.transferTo(response.getOutputStream());
            }
        }
    }

    /**
     * Names a bean by its simple class name ("TFrmTranOD", "SvrSpecialCus"), as the pages and
     * services name each other; a second class of the same simple name keeps its full name.
     */
    public static class SimpleNameGenerator extends AnnotationBeanNameGenerator {
        private final Map<String, String> names = new HashMap<>();

        @Override
        protected String buildDefaultBeanName(BeanDefinition definition) {
            String className = definition.getBeanClassName();
            String name = ClassUtils.getShortName(className);
            synchronized (names) {
                // The first class to claim a simple name keeps it, and the same class asking again
                // gets that name back.
                String owner = names.putIfAbsent(name, className);
                if (owner != null && !owner.equals(className)) {
                    log.warn("bean name {} of {} is already used by {}", name, className, owner);
                    return className;
                }
            }
            return name;
        }

        @Override
        protected String buildDefaultBeanName(BeanDefinition definition, BeanDefinitionRegistry registry) {
            // Both overloads give the same name.
            return buildDefaultBeanName(definition);
        }
    }
}
