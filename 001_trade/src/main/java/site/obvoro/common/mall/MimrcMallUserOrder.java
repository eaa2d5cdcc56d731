/*
 * Posts the shipping details of one mall order as JSON to the mall's delivery endpoint, together
 * with the company code and a cancel flag. It reports the outcome as a boolean and logs failures
 * instead of throwing.
 */
package site.obvoro.common.mall;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.mall.diaoyou.MimrcMall;

/**
 * 商城用户订单（MO）的发货资讯同步
 */
public class MimrcMallUserOrder {
    private static final Logger log = LoggerFactory.getLogger(MimrcMallUserOrder.class);
    private final IHandle handle;

    public MimrcMallUserOrder(IHandle handle) {
        this.handle = handle;
    }

    /**
     * 将商城订单 manageNo 的物流公司与物流单号同步到商城；cancel 为 true 时表示撤销发货
     */
    public boolean syncMallShop(String manageNo, String logistics, String fastMail, boolean cancel) {
        // With no mall URL configured, nothing is sent and the result is false.
        if (!MimrcMall.isOpen(handle))
            return false;
        String json = DataRow.of("CorpNo_", handle.getCorpNo(), "ManageNo_", manageNo, "Logistics_", logistics,
                "FastMail_", fastMail, "Cancel_", cancel).json();
        try {
            String response = new Curl().doPost(MimrcMall.getApi(handle, MimrcMall.CMallUrlEnum.订单发货), json);
            log.info("同步商城订单 {} 发货资讯，结果{}", manageNo, response);
            // True only means the POST returned; the response body is logged, not checked.
            return true;
        } catch (IOException e) {
            log.error("同步商城订单 {} 发货资讯失败：{}", manageNo, e.getMessage());
            return false;
        }
    }
}
