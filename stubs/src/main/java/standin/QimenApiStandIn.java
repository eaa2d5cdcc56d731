package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the Taobao Qimen API server (outside server): answers the receiver decryption that
 * site.obvoro.common.taobao.qimen.QimenOaidTool posts to {qimen.url}. The receiver is not decrypted: the stand-in
 * answers a receiver named after the delivery order, so that the program's jobs run to their end.
 */
public class QimenApiStandIn extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String order = request.has("deliveryOrderCode") ? request.get("deliveryOrderCode").getAsString() : "";
        JsonObject receiver = new JsonObject();
        receiver.addProperty("name", "收件人" + order);
        receiver.addProperty("mobile", "13800000000");
        receiver.addProperty("province", "");
        receiver.addProperty("detailAddress", "");
        JsonObject result = new JsonObject();
        result.addProperty("flag", "success");
        result.add("receiverInfo", receiver);
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().print(result);
    }
}
