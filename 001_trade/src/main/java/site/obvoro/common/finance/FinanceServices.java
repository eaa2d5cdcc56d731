/*
 * Holds only constants: each nested class is one service and each field one of its methods. A
 * field's sign text is the class name, a dot and the field name, spelled exactly alike. Adding a
 * method means adding a field with matching text, and renaming one means changing both the field
 * and the string.
 */
package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class FinanceServices {

    public static class SvrAPCashApply {
        public static final ServiceSign createDAtoPF = new ServiceSign("SvrAPCashApply.createDAtoPF");
    }

    /**
     * Each ServiceSign is built once, when its nested class is first loaded, and is then shared by
     * every caller.
     */
    public static class SvrTranCRBill {
        public static final ServiceSign getUnCollectAmount = new ServiceSign("SvrTranCRBill.getUnCollectAmount");
    }

    public static class TAppCusBook {
        /**
         * Field names keep their own casing, capitalised here and snake case below, and the text
         * copies each letter for letter.
         */
        public static final ServiceSign GetARDetailedHistory = new ServiceSign("TAppCusBook.GetARDetailedHistory");
        public static final ServiceSign get_custrade_history = new ServiceSign("TAppCusBook.get_custrade_history");
    }

    public static class TAppProductAnalyse {
        public static final ServiceSign ODdownload = new ServiceSign("TAppProductAnalyse.ODdownload");
        /**
         * Variants of one method are separate signs with their own suffixed text, not parameters
         * of one sign.
         */
        public static final ServiceSign ODdownload_SaleDetail = new ServiceSign("TAppProductAnalyse.ODdownload_SaleDetail");
        public static final ServiceSign downloadBCDetailByOrdNo = new ServiceSign("TAppProductAnalyse.downloadBCDetailByOrdNo");
        public static final ServiceSign download_AreaList = new ServiceSign("TAppProductAnalyse.download_AreaList");
        public static final ServiceSign download_PartType = new ServiceSign("TAppProductAnalyse.download_PartType");
        public static final ServiceSign download_SaleDetail = new ServiceSign("TAppProductAnalyse.download_SaleDetail");
        public static final ServiceSign download_SalesList = new ServiceSign("TAppProductAnalyse.download_SalesList");
        public static final ServiceSign download_cus = new ServiceSign("TAppProductAnalyse.download_cus");
    }

    public static class TAppPurchaseAnalyse {
        public static final ServiceSign download = new ServiceSign("TAppPurchaseAnalyse.download");
        public static final ServiceSign download_PurchaseDetail = new ServiceSign("TAppPurchaseAnalyse.download_PurchaseDetail");
        public static final ServiceSign getABAmount = new ServiceSign("TAppPurchaseAnalyse.getABAmount");
    }

    public static class TAppSupBook {
        public static final ServiceSign GetAPDetailedHistory = new ServiceSign("TAppSupBook.GetAPDetailedHistory");
        public static final ServiceSign get_SupTrade_Detail = new ServiceSign("TAppSupBook.get_SupTrade_Detail");
    }

    public static class TAppTranAP {
        public static final ServiceSign getAPInfo = new ServiceSign("TAppTranAP.getAPInfo");
    }

    public static class TAppTranAR {
        /**
         * The 2 belongs to the name and appears in the text too.
         */
        public static final ServiceSign getARInfo2 = new ServiceSign("TAppTranAR.getARInfo2");
        /**
         * save and update_status here and in TAppTranFY are separate signs, as each names its own
         * class before the dot.
         */
        public static final ServiceSign save = new ServiceSign("TAppTranAR.save");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAR.update_status");
    }

    public static class TAppTranFY {
        public static final ServiceSign append = new ServiceSign("TAppTranFY.append");
        public static final ServiceSign update_status = new ServiceSign("TAppTranFY.update_status");
    }

    public static class TAppYMDSale {
        public static final ServiceSign download_ByDay = new ServiceSign("TAppYMDSale.download_ByDay");
        public static final ServiceSign download_ByMonth = new ServiceSign("TAppYMDSale.download_ByMonth");
        public static final ServiceSign download_ByYear = new ServiceSign("TAppYMDSale.download_ByYear");
    }
}
