/*
 * Holds the waybill service's JSON reply as Gson reads it, and also serves as the failure result
 * that KdApiEOrderDemo builds itself. Its getters turn missing strings into empty strings and a
 * missing order into an empty Order, so callers can read the tracking number without null checks.
 */
package site.obvoro.trade.forms.custom;

import com.google.gson.annotations.SerializedName;

/**
 * 快递电子面单接口的返回：是否成功、失败原因、面单（快递单号）与打印模板（HTML）
 */
public class KdElectronicReturn {
    /**
     * SerializedName binds each field to the service's capitalised JSON key; a reply without
     * Success leaves success false.
     */
    @SerializedName("Success")
    private boolean success;
    @SerializedName("Reason")
    private String reason;
    @SerializedName("Order")
    private Order order;
    @SerializedName("PrintTemplate")
    private String printTemplate;

    /**
     * A failure result carries only a reason; order and template stay null, and the getters cover
     * that.
     */
    public static KdElectronicReturn fail(String reason) {
        KdElectronicReturn result = new KdElectronicReturn();
        result.success = false;
        result.reason = reason;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getReason() {
        return reason == null ? "" : reason;
    }

    public Order getOrder() {
        // A new empty Order is returned when none was sent, so getOrder().getLogisticCode() gives
        // "" on any failure.
        return order == null ? new Order() : order;
    }

    public String getPrintTemplate() {
        return printTemplate == null ? "" : printTemplate;
    }

    /**
     * 面单：快递公司给出的快递单号
     */
    public static class Order {
        @SerializedName("LogisticCode")
        private String logisticCode;

        public String getLogisticCode() {
            return logisticCode == null ? "" : logisticCode;
        }
    }
}
