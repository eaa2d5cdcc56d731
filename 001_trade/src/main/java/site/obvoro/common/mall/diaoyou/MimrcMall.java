/*
 * Resolves mall endpoints from the mimrcmall.url setting. isOpen tests that the setting is
 * present, getApi appends a constant's path to it, and push hands a document number to a MallQueue
 * for that endpoint.
 */
package site.obvoro.common.mall.diaoyou;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;

/**
 * 商城（钓友商城）接口：服务地址取自设定 mimrcmall.url，未设定时视为未开通
 */
public class MimrcMall {

    /** 商城接口 */
    public enum CMallUrlEnum {
        作废订单("order/cancel"), 订单发货("order/delivery"), 素材同步("material/append"), 素材回收("material/recycle"),
        积分同步("integral/append"), 积分回收("integral/recycle");

        private final String path;

        CMallUrlEnum(String path) {
            this.path = path;
        }
    }

    /**
     * 是否已开通商城接口
     */
    public static boolean isOpen(IHandle handle) {
        return !Utils.isEmpty(ServerConfig.getProperty("mimrcmall.url", ""));
    }

    /**
     * 商城接口的完整地址
     */
    public static String getApi(IHandle handle, CMallUrlEnum api) {
        // There is no isOpen check here: a base U with the delivery constant gives
        // U/order/delivery, and an unset base gives just /order/delivery.
        return ServerConfig.getProperty("mimrcmall.url", "") + "/" + api.path;
    }

    /**
     * 在本程序的队列中，将单据 tbNo 推送到商城接口 api
     */
    public static void push(IHandle handle, CMallUrlEnum api, String tbNo) {
        new MallQueue(api).appendToLocal(handle, tbNo);
    }
}
