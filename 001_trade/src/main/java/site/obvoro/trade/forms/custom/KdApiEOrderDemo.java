/*
 * Asks a courier electronic waybill service for a tracking number and a print template for one
 * sales document. The service address, merchant id and key come from server settings; without an
 * address it stops before building any request. buildRequest maps the document's head and lines to
 * a request map, which is serialised to JSON once. That JSON is sent and also signed with the key.
 * Every failure, whether connection, interruption, empty reply or unparsable reply, comes back as
 * a failed KdElectronicReturn rather than an exception. The only exception left is the MD5 one
 * from sign.
 */
package site.obvoro.trade.forms.custom;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 向快递电子面单接口申请面单：以销售单（单头为收寄件资料，单身为商品）组成请求，
 * 取得快递单号与打印模板
 * <p>
 * 接口地址、商户ID与密钥取自设定 kd.api.url、kd.api.id、kd.api.key；未设定地址时回报服务未配置。
 * 请求以表单送出：RequestData（JSON）、EBusinessID、RequestType=1007、DataSign（JSON 加密钥的 MD5 再 Base64）、DataType=2
 */
public class KdApiEOrderDemo {
    private static final Logger log = LoggerFactory.getLogger(KdApiEOrderDemo.class);
    /**
     * One client is shared by every instance; it allows 10 seconds to connect, and each request
     * adds its own 30-second limit.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * The company number sent as MemberID.
     */
    private final String corpNo;

    public KdApiEOrderDemo(String corpNo) {
        this.corpNo = corpNo;
    }

    /**
     * 以销售单资料申请电子面单
     */
    public KdElectronicReturn setData(DataSet dataSet) {
        String url = ServerConfig.getProperty("kd.api.url");
        if (Utils.isEmpty(url))
            return KdElectronicReturn.fail("快递电子面单服务未配置（kd.api.url），无法获取快递单号");
        // A missing id or key becomes an empty string and is still sent and used for signing.
        String businessId = ServerConfig.getProperty("kd.api.id", "");
        String appKey = ServerConfig.getProperty("kd.api.key", "");

        // The same JSON string is both URL-encoded for sending and signed, so the signature covers
        // exactly what the service receives.
        String requestData = new Gson().toJson(buildRequest(dataSet));
        // Each variable value is URL-encoded; RequestType and DataType are fixed literals and need
        // no encoding.
        String form = "RequestData=" + encode(requestData) + "&EBusinessID=" + encode(businessId)
                + "&RequestType=1007&DataSign=" + encode(sign(requestData, appKey)) + "&DataType=2";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build();
        String body;
        try {
            // The HTTP status code is not examined; whatever body comes back goes to the JSON
            // parse below.
            body = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (IOException e) {
            log.warn("快递电子面单接口 {} 无法连接：{}", url, e.getMessage());
            return KdElectronicReturn.fail("快递电子面单服务无法连接：" + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up the call chain can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return KdElectronicReturn.fail("快递电子面单请求被中断");
        }
        try {
            KdElectronicReturn result = new Gson().fromJson(body, KdElectronicReturn.class);
            // Gson gives null for an empty body, which becomes a "no data returned" failure.
            return result != null ? result : KdElectronicReturn.fail("快递电子面单服务没有返回资料");
        } catch (JsonSyntaxException e) {
            // The raw body is put in the reason so the reply can be inspected.
            return KdElectronicReturn.fail("快递电子面单服务返回的资料无法识别：" + body);
        }
    }

    /**
     * LinkedHashMap keeps the keys in insertion order, so the JSON fields appear exactly in the
     * order they are put here.
     */
    private Map<String, Object> buildRequest(DataSet dataSet) {
        DataRow head = dataSet.head();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("MemberID", corpNo);
        data.put("OrderCode", head.getString("TBNo_"));
        data.put("ShipperCode", head.getString("Logistics_"));
        data.put("PayType", 1);
        data.put("ExpType", 1);
        data.put("IsReturnPrintTemplate", 1);
        // Quantity is always 1, whatever the number of lines.
        data.put("Quantity", 1);
        data.put("Remark", head.getString("Remark_"));

        Map<String, Object> receiver = new LinkedHashMap<>();
        receiver.put("Name", head.getString("Contact_"));
        receiver.put("Tel", head.getString("Tel_"));
        receiver.put("Address", head.getString("Address_"));
        data.put("Receiver", receiver);

        // The sender fields are read from head fields with no trailing underscore, such as
        // ProvinceName and Address, separate from the receiver's Address_.
        Map<String, Object> sender = new LinkedHashMap<>();
        sender.put("Company", head.getString("Company_"));
        sender.put("Mobile", head.getString("Mobile_"));
        sender.put("ProvinceName", head.getString("ProvinceName"));
        sender.put("CityName", head.getString("CityName"));
        sender.put("ExpAreaName", head.getString("ExpAreaName"));
        sender.put("Address", head.getString("Address"));
        data.put("Sender", sender);

        List<Map<String, Object>> commodity = new ArrayList<>();
        // Each body row becomes one Commodity entry; an empty body sends an empty list.
        for (DataRow row : dataSet.records()) {
            Map<String, Object> goods = new LinkedHashMap<>();
            goods.put("GoodsCode", row.getString("PartCode_"));
            // Name and specification are joined with a comma, for example "Bolt" and "M6" give
            // "Bolt,M6".
            goods.put("GoodsName", String.format("%s,%s", row.getString("Desc_"), row.getString("Spec_")));
            goods.put("Goodsquantity", row.getDouble("Num_"));
            commodity.add(goods);
        }
        data.put("Commodity", commodity);
        return data;
    }

    /**
     * Builds the signature as the MD5 of the UTF-8 JSON followed by the key. The digest is written
     * as lowercase hex and that text is Base64-encoded, so 16 digest bytes become 32 hex
     * characters and then 44 Base64 characters.
     */
    private static String sign(String requestData, String appKey) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest((requestData + appKey).getBytes(StandardCharsets.UTF_8));
            String hex = HexFormat.of().formatHex(digest);
            return Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        // Form encoding in UTF-8, which also turns spaces into '+'.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
