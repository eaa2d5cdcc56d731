/*
 * Holds the service signatures that pages and other services use to call this area's services.
 * Each nested class groups the signatures of one service, and each constant's text names the
 * service and method. A renamed method needs its string changed here too.
 */
package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class AdminServices {

    /**
     * Nested classes carry the service name, so a call site reads like
     * AdminServices.TAppReport.FastPrintReport.
     */
    public static class ApiLinkCard {
        public static final ServiceSign getLinkBySupCode = new ServiceSign("ApiLinkCard.getLinkBySupCode");
        public static final ServiceSign getLinkCard = new ServiceSign("ApiLinkCard.getLinkCard");
        public static final ServiceSign validateCusCorpNo = new ServiceSign("ApiLinkCard.validateCusCorpNo");
    }

    public static class ApiUserInfo {
        public static final ServiceSign getCodeByName = new ServiceSign("ApiUserInfo.getCodeByName");
        public static final ServiceSign loadList = new ServiceSign("ApiUserInfo.loadList");
    }

    public static class SvrMenuOrder {
        public static final ServiceSign detail = new ServiceSign("SvrMenuOrder.detail");
    }

    public static class SvrPartClass {
        public static final ServiceSign GetNameList = new ServiceSign("SvrPartClass.GetNameList");
    }

    public static class SvrQRCode {
        public static final ServiceSign create = new ServiceSign("SvrQRCode.create");
        public static final ServiceSign download = new ServiceSign("SvrQRCode.download");
    }

    public static class SvrSendPrint {
        public static final ServiceSign downloadPrint = new ServiceSign("SvrSendPrint.downloadPrint");
    }

    public static class SvrUserOption {
        public static final ServiceSign DownloadOptions = new ServiceSign("SvrUserOption.DownloadOptions");
    }

    public static class SvrUserRolesCorp {
        public static final ServiceSign search = new ServiceSign("SvrUserRolesCorp.search");
    }

    public static class SvrWhiteList {
        public static final ServiceSign download = new ServiceSign("SvrWhiteList.download");
    }

    public static class TAppCurrentUser {
        public static final ServiceSign userLoginSearchv2 = new ServiceSign("TAppCurrentUser.userLoginSearchv2");
    }

    public static class TAppLinkCard {
        public static final ServiceSign Append = new ServiceSign("TAppLinkCard.Append");
    }

    public static class TAppOurInfo {
        public static final ServiceSign DownloadSingle = new ServiceSign("TAppOurInfo.DownloadSingle");
        public static final ServiceSign Modify = new ServiceSign("TAppOurInfo.Modify");
        public static final ServiceSign batchDownload = new ServiceSign("TAppOurInfo.batchDownload");
        public static final ServiceSign download = new ServiceSign("TAppOurInfo.download");
        public static final ServiceSign getIndustryCorpNos = new ServiceSign("TAppOurInfo.getIndustryCorpNos");
    }

    /**
     * These strings match the public method names of TAppReport, case included.
     */
    public static class TAppReport {
        public static final ServiceSign FastPrintReport = new ServiceSign("TAppReport.FastPrintReport");
        public static final ServiceSign MultPrintTimes = new ServiceSign("TAppReport.MultPrintTimes");
        public static final ServiceSign SaveLastReport = new ServiceSign("TAppReport.SaveLastReport");
    }

    /**
     * The mixed case of Download, getLotNoSource and workflowEnabled follows the TAppTBOptions
     * method names exactly.
     */
    public static class TAppTBOptions {
        public static final ServiceSign DeptDefault = new ServiceSign("TAppTBOptions.DeptDefault");
        public static final ServiceSign Download = new ServiceSign("TAppTBOptions.Download");
        public static final ServiceSign GetAllowDraftPrint = new ServiceSign("TAppTBOptions.GetAllowDraftPrint");
        public static final ServiceSign getLotNoSource = new ServiceSign("TAppTBOptions.getLotNoSource");
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }

    /**
     * Matches TAppUserInfo.userList.
     */
    public static class TAppUserInfo {
        public static final ServiceSign userList = new ServiceSign("TAppUserInfo.userList");
    }

    /**
     * Matches TAppUserMenu.searchUseMenuTop5.
     */
    public static class TAppUserMenu {
        public static final ServiceSign searchUseMenuTop5 = new ServiceSign("TAppUserMenu.searchUseMenuTop5");
    }

    /**
     * Match the getOptionValue and saveOption methods of TAppVineOptions.
     */
    public static class TAppVineOptions {
        public static final ServiceSign getOptionValue = new ServiceSign("TAppVineOptions.getOptionValue");
        public static final ServiceSign saveOption = new ServiceSign("TAppVineOptions.saveOption");
    }
}
