/*
 * Renders an empty div whose data attributes hold the client id, corp and user for page scripts.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 页面与消息服务（MQTT）连接所需的参数：客户端代码、帐套与用户，由页面脚本取用
 */
public class UIMqttConnect extends UIComponent {
    private String clientId;
    private String corpNo;
    private String userCode;

    public UIMqttConnect(UIComponent owner) {
        super(owner);
        // Fixed id lets scripts locate the div.
        setId("mqttConnect");
    }

    public UIMqttConnect setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public UIMqttConnect setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public UIMqttConnect setUserCode(String userCode) {
        this.userCode = userCode;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // A hidden component writes nothing.
        if (!isVisible())
            return;
        html.print("<div");
        outputPropertys(html);
        // Values are escaped; a value never set is passed to escape as null.
        html.println(" data-client-id=\"%s\" data-corp-no=\"%s\" data-user-code=\"%s\"></div>", escape(clientId),
                escape(corpNo), escape(userCode));
    }

}
