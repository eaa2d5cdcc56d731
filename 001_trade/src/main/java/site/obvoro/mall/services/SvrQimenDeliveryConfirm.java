/*
 * Confirms shipment of an online order with the Qimen interface. The order is read from TranOCH by
 * company and order number. Orders from other channels succeed at once. Taobao and Tmall orders
 * are posted as JSON to qimen.url, and the reply's flag is checked. Only after a good reply is a
 * shipment history entry added under the order's management number.
 */
package site.obvoro.mall.services;

import java.io.IOException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.taobao.qimen.QimenOrderAction;

/**
 * 奇门发货确认：淘宝、天猫来的网单发货后，以物流公司与运单号向奇门接口（设定 qimen.url）确认发货
 */
@Component
public class SvrQimenDeliveryConfirm implements IService {

    /**
     * 网单 tbNo 以物流公司 logisticsName、运单号 fastMail 确认发货；非淘宝、天猫的网单无需确认
     */
    public DataSet execute(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("tbNo");
        String fastMail = headIn.getString("fastMail");
        // Both the order number and the waybill number are required. logisticsName is passed on
        // without a check.
        DataValidateException.stopRun("网单单号不允许为空！", Utils.isEmpty(tbNo));
        DataValidateException.stopRun("运单号不允许为空！", Utils.isEmpty(fastMail));
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select TBNo_,ManageNo_,OrderChannel_,ShopCode_ from %s", "TranOCH");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.openReadonly();
        // An unknown order number raises TBNoNotFindException rather than a validation error.
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        OrderChannel channel = OrderChannel.get(cdsTranH.getString("OrderChannel_"));
        // Other channels return OK without any outside call, so callers may run this for every
        // order.
        if (channel != OrderChannel.TB && channel != OrderChannel.TM)
            return new DataSet().setOk();

        String url = ServerConfig.getProperty("qimen.url", "");
        // The URL is checked only after the channel filter, so an unset qimen.url blocks Taobao
        // and Tmall orders only.
        DataValidateException.stopRun("未设定奇门接口地址 qimen.url", Utils.isEmpty(url));
        String manageNo = cdsTranH.getString("ManageNo_");
        JsonObject request = new JsonObject();
        request.addProperty("method", "taobao.qimen.deliveryorder.confirm");
        request.addProperty("ownerCode", cdsTranH.getString("ShopCode_"));
        // The Qimen delivery order code is ManageNo_, not the online order number. The same number
        // keys the history entry below.
        request.addProperty("deliveryOrderCode", manageNo);
        request.addProperty("logisticsName", headIn.getString("logisticsName"));
        request.addProperty("expressCode", fastMail);
        String text;
        try {
            text = new Curl().doPost(url, request.toString());
        } catch (IOException e) {
            throw new DataValidateException("奇门发货确认失败：" + e.getMessage());
        }
        JsonObject response = JsonParser.parseString(text).getAsJsonObject();
        // A reply without a flag counts as success. Any flag other than success fails with the
        // reply's message, or with the whole reply text when there is no message.
        if (response.has("flag") && !"success".equals(response.get("flag").getAsString()))
            throw new DataValidateException("奇门发货确认失败："
                    + (response.has("message") ? response.get("message").getAsString() : text));
        // The history entry is written only after Qimen has confirmed the shipment.
        QimenOrderAction.订单发货.appendHistory(handle, manageNo,
                String.format("网单 %s 奇门发货确认 %s %s", tbNo, headIn.getString("logisticsName"), fastMail));
        return new DataSet().setOk();
    }
}
