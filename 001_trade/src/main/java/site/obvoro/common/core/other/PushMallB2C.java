package site.obvoro.common.core.other;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;

/**
 * Tells the company's online shop (B2C website) about its retail bills that came from the shop
 * (OrderChannel_ OBVORO_C_MALL with a ManageNo_, the shop's order number): the bill's header is
 * posted as JSON to the address of the setting mall.b2c.url (path /tranB2H/append or
 * /tranB2H/update). Nothing is sent when no shop address is set; a failure is logged and does not
 * undo the bill.
 */
public class PushMallB2C {
    private static final Logger log = LoggerFactory.getLogger(PushMallB2C.class);

    public static void appendTranB2H(ISession session, DataRow head) {
        push(session, head, "append");
    }

    public static void updateTranB2H(ISession session, DataRow head) {
        push(session, head, "update");
    }

    private static void push(ISession session, DataRow head, String action) {
        // Only shop orders are pushed. Any other channel, or a missing one, returns without a
        // word.
        if (!OrderChannel.OBVORO_C_MALL.name().equals(head.getString("OrderChannel_")))
            return;
        // Without the shop's order number there is nothing for the shop to match, so nothing is
        // sent.
        if (Utils.isEmpty(head.getString("ManageNo_")))
            return;
        // An unset or empty mall.b2c.url turns the push off for every bill.
        String site = ServerConfig.getProperty("mall.b2c.url", "");
        if (Utils.isEmpty(site))
            return;
        // A copy, so that adding CorpNo_ leaves the caller's header row unchanged.
        DataRow data = new DataRow();
        data.copyValues(head);
        data.setValue("CorpNo_", session.getCorpNo());
        // Every failure is caught and only logged: a bad address, a timeout after 10 seconds, or a
        // send error. The caller's save goes on.
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(site + "/tranB2H/" + action))
                    .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json;charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(data.json())).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request,
                    HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 counts as a failure, other 2xx codes included.
            if (response.statusCode() != 200)
                log.warn("推送商城零售单 {} 失败：{}", head.getString("TBNo_"), response.statusCode());
        } catch (Exception e) {
            log.warn("推送商城零售单 {} 失败：{}", head.getString("TBNo_"), e.getMessage());
        }
    }

}
