package site.obvoro.common.custom;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class CustomServices {

    /**
     * The text before the dot must be the bean name and the text after it the method name, exactly
     * as written. A rename on either side must be repeated in these strings, because the compiler
     * does not check them.
     */
    public static class TApp131001 {
        public static final ServiceSign checkLogistics = new ServiceSign("TApp131001.checkLogistics");
        public static final ServiceSign getBCProfitData = new ServiceSign("TApp131001.getBCProfitData");
        public static final ServiceSign searchPartSaleDetail = new ServiceSign("TApp131001.searchPartSaleDetail");
        public static final ServiceSign setLogistics = new ServiceSign("TApp131001.setLogistics");
    }

    public static class TApp164003CusPart {
        public static final ServiceSign download = new ServiceSign("TApp164003CusPart.download");
    }

    public static class TApp164003Print {
        public static final ServiceSign getReportData = new ServiceSign("TApp164003Print.getReportData");
    }
}
