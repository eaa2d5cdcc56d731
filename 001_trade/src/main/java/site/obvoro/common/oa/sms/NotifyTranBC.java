/*
 * Builds the text of a shipment notice from the values given to the constructor. It posts that
 * text as JSON, with the company code and mobile number, to the address in the sms.url setting.
 */
package site.obvoro.common.oa.sms;

import java.io.IOException;

import com.google.gson.JsonObject;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;

/**
 * 出货通知简讯：经简讯服务（设定 sms.url）发送给客户
 */
public class NotifyTranBC {
    private final String cusName;
    private final String contact;
    private final String shortName;
    private final String tbNo;
    private final String fastMail;

    public NotifyTranBC(String cusName, String contact, String shortName, String tbNo, String fastMail) {
        this.cusName = cusName;
        this.contact = contact;
        this.shortName = shortName;
        this.tbNo = tbNo;
        this.fastMail = fastMail;
    }

    /**
     * 简讯内容
     */
    public String getTemplateText() {
        // An empty contact drops the bracketed part; a tracking number, when present, is added
        // before the closing sentence.
        String text = String.format("尊敬的%s%s，您的订货已由%s出货，出货单号 %s", cusName,
                Utils.isEmpty(contact) ? "" : "（" + contact + "）", shortName, tbNo);
        if (!Utils.isEmpty(fastMail))
            text += String.format("，物流单号 %s", fastMail);
        return text + "，请注意查收。";
    }

    /**
     * 发送给手机 mobile；未设定简讯服务或服务回复失败时传回 false
     */
    public boolean send(String corpNo, String mobile) throws IOException {
        String url = ServerConfig.getProperty("sms.url", "");
        // No service configured means no request is made and the result is false.
        if (Utils.isEmpty(url))
            return false;
        JsonObject json = new JsonObject();
        json.addProperty("corpNo", corpNo);
        json.addProperty("mobile", mobile);
        json.addProperty("text", getTemplateText());
        String response = new Curl().doPost(url, json.toString());
        // Success is read from the raw body, which must contain "result":true without spaces; an
        // IOException from the post reaches the caller.
        return response != null && response.contains("\"result\":true");
    }
}
