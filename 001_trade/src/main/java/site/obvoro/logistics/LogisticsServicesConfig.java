package site.obvoro.logistics;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of the logistics area that the pages and services call: one ServiceSign a Svc.method, run
 * by the Spring bean named Svc.
 */
public class LogisticsServicesConfig {

    /**
     * Each name must stay equal to the bean TAppLogistics and its method name.
     */
    public static class TAppLogistics {
        public static final ServiceSign searchLogisticsForCheck = new ServiceSign(
                "TAppLogistics.searchLogisticsForCheck");
    }
}
