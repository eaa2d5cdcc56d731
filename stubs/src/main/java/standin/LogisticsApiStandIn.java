package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the express-delivery / e-waybill API server (outside server): answers the program's
 * site.obvoro.logistics requests at {logistics.url}/create, /cancel and /token. create hands out a waybill number
 * (SI + sequence) with a standard-template print document, cancel always succeeds, token returns a fixed token.
 */
public class LogisticsApiStandIn extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 100000000L);

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        JsonObject result = new JsonObject();
        result.addProperty("result", true);
        if (path.endsWith("/create")) {
            String fastMail = "SI" + sequence.incrementAndGet();
            JsonObject template = new JsonObject();
            template.addProperty("templateURL", "standin://" + request.get("logisticsCode"));
            JsonObject data = new JsonObject();
            data.addProperty("waybillCode", fastMail);
            template.add("data", data);
            result.addProperty("fastMail", fastMail);
            result.addProperty("template", template.toString());
            result.addProperty("buildText", "");
        } else if (path.endsWith("/token")) {
            result.addProperty("token", "standin-token");
        } else if (!path.endsWith("/cancel")) {
            result.addProperty("result", false);
            result.addProperty("message", "unknown request " + path);
        }
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().print(result);
    }
}
