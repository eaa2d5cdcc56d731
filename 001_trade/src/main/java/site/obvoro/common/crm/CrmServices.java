/*
 * Collects, by area and service class, the ServiceSign constants that pages and services call, so
 * each call names its service in one place. Each nested class groups the methods of one service.
 * Each sign is built once, when its nested class is first used, and is shared from then on.
 */
package site.obvoro.common.crm;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class CrmServices {

    /**
     * Named ApiCusInfo, yet its sign points at the TAppCusInfo service, like the signs of the
     * TAppCusInfo class below.
     */
    public static class ApiCusInfo {
        public static final ServiceSign getCusSalesCode = new ServiceSign("TAppCusInfo.getCusSalesCode");
    }

    public static class SvrTaskTranXJ {
        public static final ServiceSign append = new ServiceSign("SvrTaskTranXJ.append");
        public static final ServiceSign delete = new ServiceSign("SvrTaskTranXJ.delete");
    }

    public static class SvrTranKS {
        public static final ServiceSign download = new ServiceSign("SvrTranKS.download");
        public static final ServiceSign modifyHandleStatus = new ServiceSign("SvrTranKS.modifyHandleStatus");
    }

    /**
     * Method names keep the case the service itself uses (DownloadSingle, GetCusARAmount,
     * getCusCreditLimit), since the text after the dot is the method that runs.
     */
    public static class TAppCusInfo {
        public static final ServiceSign DownloadSingle = new ServiceSign("TAppCusInfo.DownloadSingle");
        public static final ServiceSign GetCusARAmount = new ServiceSign("TAppCusInfo.GetCusARAmount");
        public static final ServiceSign getCusCreditLimit = new ServiceSign("TAppCusInfo.getCusCreditLimit");
    }

    public static class TAppCusInfo1 {
        public static final ServiceSign Download = new ServiceSign("TAppCusInfo1.Download");
    }

    public static class TAppCusShareBrand {
        public static final ServiceSign GetNum_BrandAndPartCode = new ServiceSign("TAppCusShareBrand.GetNum_BrandAndPartCode");
        public static final ServiceSign GetSupBrands = new ServiceSign("TAppCusShareBrand.GetSupBrands");
    }

    public static class TAppSyncCus {
        public static final ServiceSign appendFromCusByCode = new ServiceSign("TAppSyncCus.appendFromCusByCode");
    }

    public static class TAppTaskSaleForecast {
        public static final ServiceSign countLastYearSale = new ServiceSign("TAppTaskSaleForecast.countLastYearSale");
        public static final ServiceSign countSaleSummary = new ServiceSign("TAppTaskSaleForecast.countSaleSummary");
        public static final ServiceSign countYearOutNum = new ServiceSign("TAppTaskSaleForecast.countYearOutNum");
        public static final ServiceSign updateAvailableNum = new ServiceSign("TAppTaskSaleForecast.updateAvailableNum");
    }

    /**
     * The service name carries its own suffix, TAppTranOD_append, with execute as its method.
     */
    public static class TAppTranOD_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_append.execute");
    }

    /**
     * Append1 and Search are written as the service spells them; changing the case here changes
     * the method that is called.
     */
    public static class TAppVipCard {
        public static final ServiceSign Append1 = new ServiceSign("TAppVipCard.Append1");
        public static final ServiceSign Search = new ServiceSign("TAppVipCard.Search");
        public static final ServiceSign getARAmount = new ServiceSign("TAppVipCard.getARAmount");
        public static final ServiceSign getDefaultVipCard = new ServiceSign("TAppVipCard.getDefaultVipCard");
    }
}
