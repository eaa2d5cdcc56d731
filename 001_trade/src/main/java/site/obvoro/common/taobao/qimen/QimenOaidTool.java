/*
 * Builds a JSON request naming the method taobao.qimen.receiverinfo.query together with the owner
 * code, the delivery order code and the oaid. It posts the request to the configured URL and
 * copies name, mobile, province and detail address from the reply into a new ReceiverInfo. A
 * failed post and a reply whose flag is not success both surface as ApiException.
 */
package site.obvoro.common.taobao.qimen;

import java.io.IOException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qimen.api.response.ReceiverinfoQueryResponse;
import com.taobao.api.ApiException;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import site.obvoro.common.core.WorkingException;

/**
 * 奇门收件人解密：以 oaid 向奇门接口（设定 qimen.url）查询发货单的收件人
 */
public class QimenOaidTool {

    /**
     * 解密发货单 deliveryOrderCode 的收件人；查无资料时传回 null，未设定接口地址时抛出 WorkingException
     */
    public static ReceiverinfoQueryResponse.ReceiverInfo decrypt(String ownerCode, String deliveryOrderCode,
            String oaid) throws ApiException, WorkingException {
        // The "" default lets a single emptiness check cover both an absent and a blank setting.
        String url = ServerConfig.getProperty("qimen.url", "");
        if (Utils.isEmpty(url))
            throw new WorkingException("未设定奇门接口地址 qimen.url");
        JsonObject request = new JsonObject();
        request.addProperty("method", "taobao.qimen.receiverinfo.query");
        request.addProperty("ownerCode", ownerCode);
        request.addProperty("deliveryOrderCode", deliveryOrderCode);
        request.addProperty("oaid", oaid);
        String text;
        try {
            text = new Curl().doPost(url, request.toString());
        } catch (IOException e) {
            // Only the message carries over into the ApiException; the IOException itself is not
            // attached as a cause.
            throw new ApiException(e.getMessage());
        }
        JsonObject response = JsonParser.parseString(text).getAsJsonObject();
        // A reply with no flag counts as success. Only a flag that is present and not equal to
        // "success" throws, using message when the reply has one.
        if (response.has("flag") && !"success".equals(response.get("flag").getAsString()))
            throw new ApiException(response.has("message") ? response.get("message").getAsString() : "奇门接口调用失败");
        // The method returns null both when receiverInfo is missing and when it is not a JSON
        // object, for example an array.
        if (!response.has("receiverInfo") || !response.get("receiverInfo").isJsonObject())
            return null;
        JsonObject info = response.getAsJsonObject("receiverInfo");
        ReceiverinfoQueryResponse.ReceiverInfo receiver = new ReceiverinfoQueryResponse.ReceiverInfo();
        receiver.setName(text(info, "name"));
        receiver.setMobile(text(info, "mobile"));
        receiver.setProvince(text(info, "province"));
        receiver.setDetailAddress(text(info, "detailAddress"));
        return receiver;
    }

    private static String text(JsonObject json, String key) {
        // Returns "" for an absent key or a JSON null, so unfilled ReceiverInfo fields come back
        // as empty strings rather than null.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }
}
