package site.obvoro.common.mall;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class MallServices {

    /**
     * The key names bean and method: "SvrQimenDeliveryConfirm.execute" runs execute of bean
     * SvrQimenDeliveryConfirm. A wrong string gives no compile error.
     */
    public static class SvrQimenDeliveryConfirm {
        public static final ServiceSign execute = new ServiceSign("SvrQimenDeliveryConfirm.execute");
    }

    public static class TAppVineLink {
        public static final ServiceSign Search_MyDAComplete = new ServiceSign("TAppVineLink.Search_MyDAComplete");
        public static final ServiceSign Search_MyDACompleteDetail = new ServiceSign("TAppVineLink.Search_MyDACompleteDetail");
    }
}
