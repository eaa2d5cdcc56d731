/*
 * Collects the stock-area service signs, with one nested class for each service and one constant
 * for each of its methods. The string passed to ServiceSign is what identifies the call; the
 * constant's own name does not. Nested classes, and the constants inside each of them, are listed
 * in ASCII order, so capitalised method names come before lowercase ones. Keep that order when
 * adding a sign. Each sign is created once, when its nested class is loaded.
 */
package site.obvoro.common.stock;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class StockServices {

    /**
     * The only group whose class name differs from the service named in its string. Its single
     * sign calls TAppTranAB.Search_ImportFromSupBC2, a separate method from the one
     * TAppTranAB.Search_ImportFromSupBC below refers to.
     */
    public static class ApiTranAB {
        public static final ServiceSign Search_ImportFromSupBC = new ServiceSign("TAppTranAB.Search_ImportFromSupBC2");
    }

    /**
     * A single sign for the execute method of SvrAutoTBCalStock.
     */
    public static class SvrAutoTBCalStock {
        public static final ServiceSign execute = new ServiceSign("SvrAutoTBCalStock.execute");
    }

    /**
     * Six signs on SvrLotNo. saveLotNo and saveLotNoAll are two distinct methods, each with its
     * own string.
     */
    public static class SvrLotNo {
        public static final ServiceSign appendBodyAndLotNoDetail = new ServiceSign("SvrLotNo.appendBodyAndLotNoDetail");
        public static final ServiceSign importLotNo = new ServiceSign("SvrLotNo.importLotNo");
        public static final ServiceSign saveLotNo = new ServiceSign("SvrLotNo.saveLotNo");
        public static final ServiceSign saveLotNoAll = new ServiceSign("SvrLotNo.saveLotNoAll");
        public static final ServiceSign searchCWCode = new ServiceSign("SvrLotNo.searchCWCode");
        public static final ServiceSign searchTBNoLotNoDetail = new ServiceSign("SvrLotNo.searchTBNoLotNoDetail");
    }

    /**
     * The largest group, twenty signs on SvrTranRN. Method names here are lower camel case, such
     * as updateStatus, while TAppTranAB uses update_status. Each string must match the service's
     * spelling exactly, underscores included.
     */
    public static class SvrTranRN {
        public static final ServiceSign appendBody = new ServiceSign("SvrTranRN.appendBody");
        public static final ServiceSign appendFromDA = new ServiceSign("SvrTranRN.appendFromDA");
        public static final ServiceSign appendHead = new ServiceSign("SvrTranRN.appendHead");
        public static final ServiceSign appendProdayDetail = new ServiceSign("SvrTranRN.appendProdayDetail");
        public static final ServiceSign copyProdayDetail = new ServiceSign("SvrTranRN.copyProdayDetail");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranRN.deleteBody");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("SvrTranRN.deleteProdayDetail");
        public static final ServiceSign download = new ServiceSign("SvrTranRN.download");
        public static final ServiceSign downloadBody = new ServiceSign("SvrTranRN.downloadBody");
        public static final ServiceSign modify = new ServiceSign("SvrTranRN.modify");
        public static final ServiceSign modifyCheck = new ServiceSign("SvrTranRN.modifyCheck");
        public static final ServiceSign saveProdayDetail = new ServiceSign("SvrTranRN.saveProdayDetail");
        public static final ServiceSign search = new ServiceSign("SvrTranRN.search");
        public static final ServiceSign searchBySup = new ServiceSign("SvrTranRN.searchBySup");
        public static final ServiceSign searchDA = new ServiceSign("SvrTranRN.searchDA");
        public static final ServiceSign searchProdayDetail = new ServiceSign("SvrTranRN.searchProdayDetail");
        public static final ServiceSign searchRNToAB = new ServiceSign("SvrTranRN.searchRNToAB");
        public static final ServiceSign updateBodyByABDelete = new ServiceSign("SvrTranRN.updateBodyByABDelete");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranRN.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranRN.updateStatus");
    }

    /**
     * Three capitalised methods come before download. That lowercase name differs from
     * TAppStockCW.Download, and the case must be kept as written.
     */
    public static class TAppPartStock {
        public static final ServiceSign Append = new ServiceSign("TAppPartStock.Append");
        public static final ServiceSign GetDfPartCWList = new ServiceSign("TAppPartStock.GetDfPartCWList");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
    }

    /**
     * GetReportData3, GetReportData4 and GetReportData5 are three separate methods, each with its
     * own sign.
     */
    public static class TAppStockCW {
        public static final ServiceSign Append = new ServiceSign("TAppStockCW.Append");
        public static final ServiceSign Display = new ServiceSign("TAppStockCW.Display");
        public static final ServiceSign Download = new ServiceSign("TAppStockCW.Download");
        public static final ServiceSign GetPartCWList = new ServiceSign("TAppStockCW.GetPartCWList");
        public static final ServiceSign GetReportData3 = new ServiceSign("TAppStockCW.GetReportData3");
        public static final ServiceSign GetReportData4 = new ServiceSign("TAppStockCW.GetReportData4");
        public static final ServiceSign GetReportData5 = new ServiceSign("TAppStockCW.GetReportData5");
        public static final ServiceSign Modify = new ServiceSign("TAppStockCW.Modify");
    }

    /**
     * A single sign, getBEAmount, on TAppStockInOut.
     */
    public static class TAppStockInOut {
        public static final ServiceSign getBEAmount = new ServiceSign("TAppStockInOut.getBEAmount");
    }

    /**
     * Twenty-five signs on TAppTranAB, with nine capitalised names before the lowercase ones.
     * SearchABToBG sorts before Search_ABDetail because 'A' comes before '_' in ASCII.
     */
    public static class TAppTranAB {
        public static final ServiceSign CopyFromHistoryAB = new ServiceSign("TAppTranAB.CopyFromHistoryAB");
        public static final ServiceSign Download_ABDetail = new ServiceSign("TAppTranAB.Download_ABDetail");
        public static final ServiceSign GetDetailData1 = new ServiceSign("TAppTranAB.GetDetailData1");
        public static final ServiceSign PrintPartBarCode = new ServiceSign("TAppTranAB.PrintPartBarCode");
        public static final ServiceSign SearchABToBG = new ServiceSign("TAppTranAB.SearchABToBG");
        public static final ServiceSign Search_ABDetail = new ServiceSign("TAppTranAB.Search_ABDetail");
        public static final ServiceSign Search_ABOutUP = new ServiceSign("TAppTranAB.Search_ABOutUP");
        public static final ServiceSign Search_ImportFromSupBC = new ServiceSign("TAppTranAB.Search_ImportFromSupBC");
        public static final ServiceSign Search_SupAB = new ServiceSign("TAppTranAB.Search_SupAB");
        public static final ServiceSign append = new ServiceSign("TAppTranAB.append");
        public static final ServiceSign appendSecurityAB = new ServiceSign("TAppTranAB.appendSecurityAB");
        public static final ServiceSign copyBody = new ServiceSign("TAppTranAB.copyBody");
        public static final ServiceSign createABFromOS = new ServiceSign("TAppTranAB.createABFromOS");
        public static final ServiceSign createBA = new ServiceSign("TAppTranAB.createBA");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppTranAB.deleteProdayDetail");
        public static final ServiceSign deleteSecurityAB = new ServiceSign("TAppTranAB.deleteSecurityAB");
        public static final ServiceSign download = new ServiceSign("TAppTranAB.download");
        public static final ServiceSign incNegative = new ServiceSign("TAppTranAB.incNegative");
        public static final ServiceSign modify = new ServiceSign("TAppTranAB.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranAB.search");
        public static final ServiceSign searchOSDetail = new ServiceSign("TAppTranAB.searchOSDetail");
        public static final ServiceSign searchOSToAB = new ServiceSign("TAppTranAB.searchOSToAB");
        public static final ServiceSign searchProdayDetail = new ServiceSign("TAppTranAB.searchProdayDetail");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranAB.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAB.update_status");
    }

    /**
     * A single sign for the download method of TAppTranAE.
     */
    public static class TAppTranAE {
        public static final ServiceSign download = new ServiceSign("TAppTranAE.download");
    }

    /**
     * Two signs on TAppTranBR: append and importFromAG.
     */
    public static class TAppTranBR {
        public static final ServiceSign append = new ServiceSign("TAppTranBR.append");
        public static final ServiceSign importFromAG = new ServiceSign("TAppTranBR.importFromAG");
    }
}
