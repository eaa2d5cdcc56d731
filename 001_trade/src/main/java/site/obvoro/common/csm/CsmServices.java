/*
 * Holds constant ServiceSign handles grouped by target service, so callers use a field instead of
 * typing the service name. Each nested class is named after its service, and each field after the
 * method in its string.
 */
package site.obvoro.common.csm;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class CsmServices {

    /**
     * Field names copy the method part of their string exactly, including case, for example
     * download maps to "SvrEntrustCus.download".
     */
    public static class SvrEntrustCus {
        public static final ServiceSign download = new ServiceSign("SvrEntrustCus.download");
        public static final ServiceSign downloadByNetCorp = new ServiceSign("SvrEntrustCus.downloadByNetCorp");
        public static final ServiceSign getCusEntrust = new ServiceSign("SvrEntrustCus.getCusEntrust");
        public static final ServiceSign getPartEntrust = new ServiceSign("SvrEntrustCus.getPartEntrust");
        public static final ServiceSign list = new ServiceSign("SvrEntrustCus.list");
        public static final ServiceSign updateStatus = new ServiceSign("SvrEntrustCus.updateStatus");
    }

    public static class SvrTranIG {
        public static final ServiceSign getDetailData1 = new ServiceSign("SvrTranIG.getDetailData1");
    }

    public static class SvrTranIS {
        /**
         * GetReportData keeps its capital G, while SvrTranOS uses getReportData; each string must
         * spell the method exactly as its target does.
         */
        public static final ServiceSign GetReportData = new ServiceSign("SvrTranIS.GetReportData");
        public static final ServiceSign updateContrastPart = new ServiceSign("SvrTranIS.updateContrastPart");
        public static final ServiceSign updateContrastSup = new ServiceSign("SvrTranIS.updateContrastSup");
    }

    public static class SvrTranIW {
        public static final ServiceSign searchIwByAb = new ServiceSign("SvrTranIW.searchIwByAb");
    }

    public static class SvrTranLG {
        public static final ServiceSign getDetailData = new ServiceSign("SvrTranLG.getDetailData");
    }

    public static class SvrTranOS {
        public static final ServiceSign getReportData = new ServiceSign("SvrTranOS.getReportData");
        public static final ServiceSign searchOSDetail = new ServiceSign("SvrTranOS.searchOSDetail");
        public static final ServiceSign searchOSToAB = new ServiceSign("SvrTranOS.searchOSToAB");
    }

    public static class SvrTranOW {
        public static final ServiceSign appendFromOE = new ServiceSign("SvrTranOW.appendFromOE");
        public static final ServiceSign download = new ServiceSign("SvrTranOW.download");
        public static final ServiceSign importFromOE = new ServiceSign("SvrTranOW.importFromOE");
        public static final ServiceSign modifyNum = new ServiceSign("SvrTranOW.modifyNum");
    }

    /**
     * Download keeps the capital D of its target method as well.
     */
    public static class TAppStockCW {
        public static final ServiceSign Download = new ServiceSign("TAppStockCW.Download");
    }
}
