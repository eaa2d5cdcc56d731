/*
 * Creates a new LogisticsApiRequest on every call, reading logistics.url each time and taking the
 * company from the handle. An unset URL becomes the empty string, so each request then fails with
 * a message instead of throwing.
 */
package site.obvoro.logistics;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

/**
 * 按物流公司代码取得其电子面单接口，接口服务地址取自设定 logistics.url
 */
@Component
public class LogisticsFactoryImpl {

    public ILogisticsRequest get(IHandle handle, String logisticsCode, String shopCode) {
        return new LogisticsApiRequest(ServerConfig.getProperty("logistics.url", ""), handle.getCorpNo(),
                logisticsCode, shopCode);
    }

    /**
     * 菜鸟电子面单的访问令牌，无法取得时为空字串
     */
    public String getCainiaoToken(IHandle handle) {
        return new LogisticsApiRequest(ServerConfig.getProperty("logistics.url", ""), handle.getCorpNo(), "CAINIAO",
                "").getToken();
    }
}
