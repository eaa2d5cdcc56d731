/*
 * Wraps a logistics HTTP service for one company, carrier code and shop. send, cancel and getToken
 * each build a JSON body and hand it to post, which adds the three identifiers, posts the body to
 * url/action and returns the reply only when it reports success. On failure the reason is left in
 * message. A successful send stores the waybill number, template and print text from the reply,
 * and the getters return them afterwards. On a failed call these fields keep their earlier values.
 */
package site.obvoro.logistics;

import java.io.IOException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;

/**
 * 经物流接口服务（设定 logistics.url）申请与取消电子面单
 */
public class LogisticsApiRequest implements ILogisticsRequest {
    private final String url;
    private final String corpNo;
    private final String logisticsCode;
    private final String shopCode;
    private String fastMail;
    private String template;
    private String buildText;
    private String message = "";

    public LogisticsApiRequest(String url, String corpNo, String logisticsCode, String shopCode) {
        this.url = url;
        this.corpNo = corpNo;
        this.logisticsCode = logisticsCode;
        this.shopCode = shopCode;
    }

    /**
     * Returns null for any failure and sets message to explain it. The identifiers are added to
     * the caller's JsonObject itself, so that body is changed in place.
     */
    private JsonObject post(String action, JsonObject body) {
        if (Utils.isEmpty(url)) {
            message = "未设定物流接口地址 logistics.url";
            return null;
        }
        body.addProperty("corpNo", corpNo);
        body.addProperty("logisticsCode", logisticsCode);
        body.addProperty("shopCode", shopCode);
        try {
            String text = new Curl().doPost(url + "/" + action, body.toString());
            // A reply that is not a JSON object makes Gson throw here. The catch below turns that
            // into a failure message.
            JsonObject response = JsonParser.parseString(text).getAsJsonObject();
            // A missing result field counts as failure, the same as false. The service's own
            // message is used when present, otherwise a fixed text.
            if (!response.has("result") || !response.get("result").getAsBoolean()) {
                message = response.has("message") ? response.get("message").getAsString() : "物流接口调用失败";
                return null;
            }
            return response;
        } catch (IOException | RuntimeException e) {
            message = "物流接口调用失败：" + e.getMessage();
            return null;
        }
    }

    @Override
    public boolean send(DataSet dataOut) {
        JsonObject body = new JsonObject();
        // The data set is re-parsed from its JSON text, so it nests as a JSON tree rather than as
        // one escaped string.
        body.add("data", JsonParser.parseString(dataOut.json()));
        JsonObject response = post("create", body);
        if (response == null)
            return false;
        // A field that is absent or JSON null in the reply is stored as null by text.
        fastMail = text(response, "fastMail");
        template = text(response, "template");
        buildText = text(response, "buildText");
        return true;
    }

    @Override
    public boolean cancel(DataRow record) {
        JsonObject body = new JsonObject();
        body.addProperty("customerName", record.getString("CustomerName_"));
        body.addProperty("customerPwd", record.getString("CustomerPwd_"));
        body.addProperty("fastMail", record.getString("FastMail_"));
        return post("cancel", body) != null;
    }

    /**
     * 取得菜鸟电子面单接口的访问令牌，失败时为空字串
     */
    String getToken() {
        JsonObject response = post("token", new JsonObject());
        // A failed call and a reply with a missing or empty token both give the empty string.
        return response == null ? "" : Utils.isEmpty(text(response, "token")) ? "" : text(response, "token");
    }

    /**
     * Returns null for a missing key or a JSON null. Any other value is read with getAsString.
     */
    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    @Override
    public String getFastMail() {
        return fastMail;
    }

    @Override
    public String getTemplate() {
        return template;
    }

    @Override
    public String getBuildText() {
        return buildText;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
