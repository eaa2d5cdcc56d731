/*
 * Each nested class gathers the signs for one service name, and a caller reaches a sign as
 * TradeServices.Class.field. Java initializes a nested class on first use of one of its static
 * fields, so reading SvrCoupon.search builds SvrCoupon's fourteen signs once and leaves every
 * other nested class untouched. Only the string handed to ServiceSign identifies the target. Class
 * and field names are labels that mostly echo that string, but in a few classes they differ, and
 * some field names repeat across classes with different targets.
 */
package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class TradeServices {

    /**
     * Despite the Api prefix, both strings begin with TAppCusDAToOD, the same service as the
     * TAppCusDAToOD class further down. Here Download and Search carry the method parts
     * downloadCusDA and searchCusDA, so the same field name leads to a different string depending
     * on which class is read.
     */
    public static class ApiCusDAToOD {
        public static final ServiceSign Download = new ServiceSign("TAppCusDAToOD.downloadCusDA");
        public static final ServiceSign Search = new ServiceSign("TAppCusDAToOD.searchCusDA");
    }

    /**
     * The string starts with ApiTranAG, whereas TAppTranAG.Search_ImportFromCusBG has the same
     * field name but starts with TAppTranAG. Importing the other nested class therefore changes
     * which service is asked, while the caller still compiles.
     */
    public static class ApiTranAG {
        public static final ServiceSign Search_ImportFromCusBG = new ServiceSign("ApiTranAG.Search_ImportFromCusBG");
    }

    /**
     * The field is named ImportFromCusDA, but its string begins with TAppTranOD and ends with
     * ImportFromCusDA2. TAppTranOD.ImportFromCusDA carries the string without the 2, so the two
     * fields lead to different methods of one service.
     */
    public static class ApiTranOD {
        public static final ServiceSign ImportFromCusDA = new ServiceSign("TAppTranOD.ImportFromCusDA2");
    }

    /**
     * Three signs, every string keeping the spelling SvrBussinessDept. Renaming this Java class
     * would leave the strings, and so the targets, as they are.
     */
    public static class SvrBussinessDept {
        public static final ServiceSign search = new ServiceSign("SvrBussinessDept.search");
        public static final ServiceSign searchBussinessDetail = new ServiceSign("SvrBussinessDept.searchBussinessDetail");
        public static final ServiceSign searchDetail = new ServiceSign("SvrBussinessDept.searchDetail");
    }

    /**
     * Two signs. Each field name equals the text after its dot, so SvrClassAnalysis.downloadDetail
     * carries "SvrClassAnalysis.downloadDetail".
     */
    public static class SvrClassAnalysis {
        public static final ServiceSign download = new ServiceSign("SvrClassAnalysis.download");
        public static final ServiceSign downloadDetail = new ServiceSign("SvrClassAnalysis.downloadDetail");
    }

    /**
     * A single sign. First reading it builds just this one ServiceSign for
     * SvrClientCRMAnalyse.search.
     */
    public static class SvrClientCRMAnalyse {
        public static final ServiceSign search = new ServiceSign("SvrClientCRMAnalyse.search");
    }

    /**
     * Fourteen signs, listed alphabetically and all built together the first time any one of them
     * is read. The method part of each string copies the field name, for example
     * searchCusUseDetail.
     */
    public static class SvrCoupon {
        public static final ServiceSign append = new ServiceSign("SvrCoupon.append");
        public static final ServiceSign copyCoupon = new ServiceSign("SvrCoupon.copyCoupon");
        public static final ServiceSign delete = new ServiceSign("SvrCoupon.delete");
        public static final ServiceSign download = new ServiceSign("SvrCoupon.download");
        public static final ServiceSign getCouponData = new ServiceSign("SvrCoupon.getCouponData");
        public static final ServiceSign getMyCoupon = new ServiceSign("SvrCoupon.getMyCoupon");
        public static final ServiceSign modify = new ServiceSign("SvrCoupon.modify");
        public static final ServiceSign saveConfig = new ServiceSign("SvrCoupon.saveConfig");
        public static final ServiceSign search = new ServiceSign("SvrCoupon.search");
        public static final ServiceSign searchCus = new ServiceSign("SvrCoupon.searchCus");
        public static final ServiceSign searchCusUseDetail = new ServiceSign("SvrCoupon.searchCusUseDetail");
        public static final ServiceSign searchPart = new ServiceSign("SvrCoupon.searchPart");
        public static final ServiceSign selectCoupon = new ServiceSign("SvrCoupon.selectCoupon");
        public static final ServiceSign updateFinal = new ServiceSign("SvrCoupon.updateFinal");
    }

    /**
     * Six signs. updateStatus here is in camel case, while several Tran classes further down use
     * update_status; each string keeps its own service's spelling.
     */
    public static class SvrCsmAccess {
        public static final ServiceSign append = new ServiceSign("SvrCsmAccess.append");
        public static final ServiceSign download = new ServiceSign("SvrCsmAccess.download");
        public static final ServiceSign modify = new ServiceSign("SvrCsmAccess.modify");
        public static final ServiceSign search = new ServiceSign("SvrCsmAccess.search");
        public static final ServiceSign searchRecord = new ServiceSign("SvrCsmAccess.searchRecord");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCsmAccess.updateStatus");
    }

    /**
     * Five signs. The same five field names (download, getPartDetail, modify, search and
     * updateFinal) appear in SvrSalesCommission, so the nested class a caller picks decides which
     * service is called.
     */
    public static class SvrCusCommission {
        public static final ServiceSign download = new ServiceSign("SvrCusCommission.download");
        public static final ServiceSign getPartDetail = new ServiceSign("SvrCusCommission.getPartDetail");
        public static final ServiceSign modify = new ServiceSign("SvrCusCommission.modify");
        public static final ServiceSign search = new ServiceSign("SvrCusCommission.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrCusCommission.updateFinal");
    }

    /**
     * Six signs on a service distinct from SvrCusCommission. appendFromExcel and findBusinessRatio
     * appear in no other class of this registry.
     */
    public static class SvrCusCommissionSet {
        public static final ServiceSign append = new ServiceSign("SvrCusCommissionSet.append");
        public static final ServiceSign appendFromExcel = new ServiceSign("SvrCusCommissionSet.appendFromExcel");
        public static final ServiceSign download = new ServiceSign("SvrCusCommissionSet.download");
        public static final ServiceSign findBusinessRatio = new ServiceSign("SvrCusCommissionSet.findBusinessRatio");
        public static final ServiceSign modify = new ServiceSign("SvrCusCommissionSet.modify");
        public static final ServiceSign search = new ServiceSign("SvrCusCommissionSet.search");
    }

    /**
     * Three signs: detail, save and search. SvrYearRebate further down has the same three field
     * names pointing at its own service.
     */
    public static class SvrCusRebate {
        public static final ServiceSign detail = new ServiceSign("SvrCusRebate.detail");
        public static final ServiceSign save = new ServiceSign("SvrCusRebate.save");
        public static final ServiceSign search = new ServiceSign("SvrCusRebate.search");
    }

    /**
     * Two signs, detail and search, carrying SvrCusRegionalDistribution.detail and
     * SvrCusRegionalDistribution.search.
     */
    public static class SvrCusRegionalDistribution {
        public static final ServiceSign detail = new ServiceSign("SvrCusRegionalDistribution.detail");
        public static final ServiceSign search = new ServiceSign("SvrCusRegionalDistribution.search");
    }

    /**
     * One sign, search. Reading it initializes only this nested class.
     */
    public static class SvrCusSaleStatistics {
        public static final ServiceSign search = new ServiceSign("SvrCusSaleStatistics.search");
    }

    /**
     * One sign, search, on SvrCusYearSale. SvrPartYearSale has an identically named field on a
     * different service.
     */
    public static class SvrCusYearSale {
        public static final ServiceSign search = new ServiceSign("SvrCusYearSale.search");
    }

    /**
     * Three signs: search plus searchABDetail and searchDADetail, each a separate method string.
     */
    public static class SvrDAProductAnalysis {
        public static final ServiceSign search = new ServiceSign("SvrDAProductAnalysis.search");
        public static final ServiceSign searchABDetail = new ServiceSign("SvrDAProductAnalysis.searchABDetail");
        public static final ServiceSign searchDADetail = new ServiceSign("SvrDAProductAnalysis.searchDADetail");
    }

    /**
     * Four signs, appendExclude, cancelExclude, download and freeProductExclude, all on
     * SvrExcludeCommission.
     */
    public static class SvrExcludeCommission {
        public static final ServiceSign appendExclude = new ServiceSign("SvrExcludeCommission.appendExclude");
        public static final ServiceSign cancelExclude = new ServiceSign("SvrExcludeCommission.cancelExclude");
        public static final ServiceSign download = new ServiceSign("SvrExcludeCommission.download");
        public static final ServiceSign freeProductExclude = new ServiceSign("SvrExcludeCommission.freeProductExclude");
    }

    /**
     * Two signs. download_ByYear keeps its underscore in the string, so the method part includes
     * it.
     */
    public static class SvrFinanceTotal {
        public static final ServiceSign detail = new ServiceSign("SvrFinanceTotal.detail");
        public static final ServiceSign download_ByYear = new ServiceSign("SvrFinanceTotal.download_ByYear");
    }

    /**
     * Four signs. scan and deleteScan are separate strings on the same service, next to checkTBNo
     * and download.
     */
    public static class SvrFurnitureBE {
        public static final ServiceSign checkTBNo = new ServiceSign("SvrFurnitureBE.checkTBNo");
        public static final ServiceSign deleteScan = new ServiceSign("SvrFurnitureBE.deleteScan");
        public static final ServiceSign download = new ServiceSign("SvrFurnitureBE.download");
        public static final ServiceSign scan = new ServiceSign("SvrFurnitureBE.scan");
    }

    /**
     * Three signs: appendToBC, download and search, all on SvrImpCusAB.
     */
    public static class SvrImpCusAB {
        public static final ServiceSign appendToBC = new ServiceSign("SvrImpCusAB.appendToBC");
        public static final ServiceSign download = new ServiceSign("SvrImpCusAB.download");
        public static final ServiceSign search = new ServiceSign("SvrImpCusAB.search");
    }

    /**
     * Sixteen signs, the largest Svr group after SvrStockInitCost. The six search*CostTotal
     * strings (plain, Brand, Class1, Cus, Part and Sales) each name a different method.
     * costCalculate also appears in SvrStockInitCost, but there with that service's prefix.
     */
    public static class SvrInitCost {
        public static final ServiceSign calHistoryInup = new ServiceSign("SvrInitCost.calHistoryInup");
        public static final ServiceSign costCalculate = new ServiceSign("SvrInitCost.costCalculate");
        public static final ServiceSign createAC = new ServiceSign("SvrInitCost.createAC");
        public static final ServiceSign download = new ServiceSign("SvrInitCost.download");
        public static final ServiceSign importStock = new ServiceSign("SvrInitCost.importStock");
        public static final ServiceSign refetchPrice = new ServiceSign("SvrInitCost.refetchPrice");
        public static final ServiceSign save = new ServiceSign("SvrInitCost.save");
        public static final ServiceSign search = new ServiceSign("SvrInitCost.search");
        public static final ServiceSign searchBrandCostTotal = new ServiceSign("SvrInitCost.searchBrandCostTotal");
        public static final ServiceSign searchClass1CostTotal = new ServiceSign("SvrInitCost.searchClass1CostTotal");
        public static final ServiceSign searchCost = new ServiceSign("SvrInitCost.searchCost");
        public static final ServiceSign searchCostDetail = new ServiceSign("SvrInitCost.searchCostDetail");
        public static final ServiceSign searchCostTotal = new ServiceSign("SvrInitCost.searchCostTotal");
        public static final ServiceSign searchCusCostTotal = new ServiceSign("SvrInitCost.searchCusCostTotal");
        public static final ServiceSign searchPartCostTotal = new ServiceSign("SvrInitCost.searchPartCostTotal");
        public static final ServiceSign searchSalesCostTotal = new ServiceSign("SvrInitCost.searchSalesCostTotal");
    }

    /**
     * Six signs. searchAP and searchAR differ by one letter, so picking the wrong field still
     * compiles and sends the request to the other method.
     */
    public static class SvrLogisticsFeeDetail {
        public static final ServiceSign search = new ServiceSign("SvrLogisticsFeeDetail.search");
        public static final ServiceSign searchAP = new ServiceSign("SvrLogisticsFeeDetail.searchAP");
        public static final ServiceSign searchAR = new ServiceSign("SvrLogisticsFeeDetail.searchAR");
        public static final ServiceSign searchPartDetail = new ServiceSign("SvrLogisticsFeeDetail.searchPartDetail");
        public static final ServiceSign updateLogisticsFee = new ServiceSign("SvrLogisticsFeeDetail.updateLogisticsFee");
        public static final ServiceSign updateType = new ServiceSign("SvrLogisticsFeeDetail.updateType");
    }

    /**
     * Six signs. Save carries a capital S in both field and string, while append, appendBody,
     * appendHead, deleteBody and search are lower camel case.
     */
    public static class SvrLogisticsQuote {
        public static final ServiceSign Save = new ServiceSign("SvrLogisticsQuote.Save");
        public static final ServiceSign append = new ServiceSign("SvrLogisticsQuote.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrLogisticsQuote.appendBody");
        public static final ServiceSign appendHead = new ServiceSign("SvrLogisticsQuote.appendHead");
        public static final ServiceSign deleteBody = new ServiceSign("SvrLogisticsQuote.deleteBody");
        public static final ServiceSign search = new ServiceSign("SvrLogisticsQuote.search");
    }

    /**
     * One sign, setLogistics. TAppTranBC.setLogistics has the same field name on another service.
     */
    public static class SvrMallBE {
        public static final ServiceSign setLogistics = new ServiceSign("SvrMallBE.setLogistics");
    }

    /**
     * One sign, built when this class is first read: SvrMarketBE.getPartInfo.
     */
    public static class SvrMarketBE {
        public static final ServiceSign getPartInfo = new ServiceSign("SvrMarketBE.getPartInfo");
    }

    /**
     * Fifteen signs. For every one of them the field name equals the text after the dot, from
     * analyse through split.
     */
    public static class SvrMonitorOC {
        public static final ServiceSign analyse = new ServiceSign("SvrMonitorOC.analyse");
        public static final ServiceSign changeToHQ = new ServiceSign("SvrMonitorOC.changeToHQ");
        public static final ServiceSign confirmPay = new ServiceSign("SvrMonitorOC.confirmPay");
        public static final ServiceSign delete = new ServiceSign("SvrMonitorOC.delete");
        public static final ServiceSign delivery = new ServiceSign("SvrMonitorOC.delivery");
        public static final ServiceSign exportPdf = new ServiceSign("SvrMonitorOC.exportPdf");
        public static final ServiceSign getExportData = new ServiceSign("SvrMonitorOC.getExportData");
        public static final ServiceSign getLogs = new ServiceSign("SvrMonitorOC.getLogs");
        public static final ServiceSign proxyArea = new ServiceSign("SvrMonitorOC.proxyArea");
        public static final ServiceSign receipt = new ServiceSign("SvrMonitorOC.receipt");
        public static final ServiceSign repeal = new ServiceSign("SvrMonitorOC.repeal");
        public static final ServiceSign returns = new ServiceSign("SvrMonitorOC.returns");
        public static final ServiceSign search = new ServiceSign("SvrMonitorOC.search");
        public static final ServiceSign searchAmount = new ServiceSign("SvrMonitorOC.searchAmount");
        public static final ServiceSign split = new ServiceSign("SvrMonitorOC.split");
    }

    /**
     * Eight signs. getAuditRecord, getLastFlowRecord and searchWorkFlowSign sit beside check,
     * detailERP, download, search and updateSubject, each its own string.
     */
    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign detailERP = new ServiceSign("SvrMyWorkFlow.detailERP");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
        public static final ServiceSign getLastFlowRecord = new ServiceSign("SvrMyWorkFlow.getLastFlowRecord");
        public static final ServiceSign search = new ServiceSign("SvrMyWorkFlow.search");
        public static final ServiceSign searchWorkFlowSign = new ServiceSign("SvrMyWorkFlow.searchWorkFlowSign");
        public static final ServiceSign updateSubject = new ServiceSign("SvrMyWorkFlow.updateSubject");
    }

    /**
     * One sign, search, on SvrOrderHistory.
     */
    public static class SvrOrderHistory {
        public static final ServiceSign search = new ServiceSign("SvrOrderHistory.search");
    }

    /**
     * Five signs: append, delete, save, search and searchPart.
     */
    public static class SvrPartRebate {
        public static final ServiceSign append = new ServiceSign("SvrPartRebate.append");
        public static final ServiceSign delete = new ServiceSign("SvrPartRebate.delete");
        public static final ServiceSign save = new ServiceSign("SvrPartRebate.save");
        public static final ServiceSign search = new ServiceSign("SvrPartRebate.search");
        public static final ServiceSign searchPart = new ServiceSign("SvrPartRebate.searchPart");
    }

    /**
     * One sign, search. SvrCusYearSale is a separate service with the same lone field.
     */
    public static class SvrPartYearSale {
        public static final ServiceSign search = new ServiceSign("SvrPartYearSale.search");
    }

    /**
     * Six signs. updateFlowHB here has no underscore, unlike updateFlowH_B in the TApp classes,
     * and each spelling is its own string.
     */
    public static class SvrProductionWorkOrder {
        public static final ServiceSign append = new ServiceSign("SvrProductionWorkOrder.append");
        public static final ServiceSign download = new ServiceSign("SvrProductionWorkOrder.download");
        public static final ServiceSign modify = new ServiceSign("SvrProductionWorkOrder.modify");
        public static final ServiceSign search = new ServiceSign("SvrProductionWorkOrder.search");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrProductionWorkOrder.updateFlowHB");
        public static final ServiceSign updateStatus = new ServiceSign("SvrProductionWorkOrder.updateStatus");
    }

    /**
     * Six signs, with download and downloadSingle as two separate strings. SvrTranXJ has
     * downloadSupXJ and modifySupXJ on a different service.
     */
    public static class SvrReviewSupXJ {
        public static final ServiceSign cancelPart = new ServiceSign("SvrReviewSupXJ.cancelPart");
        public static final ServiceSign download = new ServiceSign("SvrReviewSupXJ.download");
        public static final ServiceSign downloadSingle = new ServiceSign("SvrReviewSupXJ.downloadSingle");
        public static final ServiceSign getSupList = new ServiceSign("SvrReviewSupXJ.getSupList");
        public static final ServiceSign search = new ServiceSign("SvrReviewSupXJ.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrReviewSupXJ.updateFinal");
    }

    /**
     * Four signs, all download variants: download, downloadAreaDetail, downloadCusDetail and
     * downloadPartByArea.
     */
    public static class SvrSaleAreaAnalysis {
        public static final ServiceSign download = new ServiceSign("SvrSaleAreaAnalysis.download");
        public static final ServiceSign downloadAreaDetail = new ServiceSign("SvrSaleAreaAnalysis.downloadAreaDetail");
        public static final ServiceSign downloadCusDetail = new ServiceSign("SvrSaleAreaAnalysis.downloadCusDetail");
        public static final ServiceSign downloadPartByArea = new ServiceSign("SvrSaleAreaAnalysis.downloadPartByArea");
    }

    /**
     * Five signs whose field names mirror SvrCusCommission's but whose strings start with
     * SvrSalesCommission.
     */
    public static class SvrSalesCommission {
        public static final ServiceSign download = new ServiceSign("SvrSalesCommission.download");
        public static final ServiceSign getPartDetail = new ServiceSign("SvrSalesCommission.getPartDetail");
        public static final ServiceSign modify = new ServiceSign("SvrSalesCommission.modify");
        public static final ServiceSign search = new ServiceSign("SvrSalesCommission.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrSalesCommission.updateFinal");
    }

    /**
     * Five signs: append, delete, download, modify and search.
     */
    public static class SvrSalesLevel {
        public static final ServiceSign append = new ServiceSign("SvrSalesLevel.append");
        public static final ServiceSign delete = new ServiceSign("SvrSalesLevel.delete");
        public static final ServiceSign download = new ServiceSign("SvrSalesLevel.download");
        public static final ServiceSign modify = new ServiceSign("SvrSalesLevel.modify");
        public static final ServiceSign search = new ServiceSign("SvrSalesLevel.search");
    }

    /**
     * Two signs, detail and search, on a service separate from SvrSalesCommission even though the
     * names overlap.
     */
    public static class SvrSearchSalesCommission {
        public static final ServiceSign detail = new ServiceSign("SvrSearchSalesCommission.detail");
        public static final ServiceSign search = new ServiceSign("SvrSearchSalesCommission.search");
    }

    /**
     * Thirteen signs. save, update and modify are three distinct strings, as are importExcel and
     * importBatchExcel, so each reaches its own target.
     */
    public static class SvrSetPartScale {
        public static final ServiceSign append = new ServiceSign("SvrSetPartScale.append");
        public static final ServiceSign cancel = new ServiceSign("SvrSetPartScale.cancel");
        public static final ServiceSign confirm = new ServiceSign("SvrSetPartScale.confirm");
        public static final ServiceSign delete = new ServiceSign("SvrSetPartScale.delete");
        public static final ServiceSign download = new ServiceSign("SvrSetPartScale.download");
        public static final ServiceSign importBatchExcel = new ServiceSign("SvrSetPartScale.importBatchExcel");
        public static final ServiceSign importExcel = new ServiceSign("SvrSetPartScale.importExcel");
        public static final ServiceSign modify = new ServiceSign("SvrSetPartScale.modify");
        public static final ServiceSign save = new ServiceSign("SvrSetPartScale.save");
        public static final ServiceSign search = new ServiceSign("SvrSetPartScale.search");
        public static final ServiceSign searchNewScale = new ServiceSign("SvrSetPartScale.searchNewScale");
        public static final ServiceSign searchPart = new ServiceSign("SvrSetPartScale.searchPart");
        public static final ServiceSign update = new ServiceSign("SvrSetPartScale.update");
    }

    /**
     * Five signs. deleteSpecialCus, searchCus and updateCusLevel name the customer side, and
     * SvrSpecialPart repeats the pattern with Part.
     */
    public static class SvrSpecialCus {
        public static final ServiceSign append = new ServiceSign("SvrSpecialCus.append");
        public static final ServiceSign deleteSpecialCus = new ServiceSign("SvrSpecialCus.deleteSpecialCus");
        public static final ServiceSign search = new ServiceSign("SvrSpecialCus.search");
        public static final ServiceSign searchCus = new ServiceSign("SvrSpecialCus.searchCus");
        public static final ServiceSign updateCusLevel = new ServiceSign("SvrSpecialCus.updateCusLevel");
    }

    /**
     * Six signs: the five that parallel SvrSpecialCus, with Part in place of Cus, plus
     * specialSale.
     */
    public static class SvrSpecialPart {
        public static final ServiceSign append = new ServiceSign("SvrSpecialPart.append");
        public static final ServiceSign deleteSpecialPart = new ServiceSign("SvrSpecialPart.deleteSpecialPart");
        public static final ServiceSign search = new ServiceSign("SvrSpecialPart.search");
        public static final ServiceSign searchPart = new ServiceSign("SvrSpecialPart.searchPart");
        public static final ServiceSign specialSale = new ServiceSign("SvrSpecialPart.specialSale");
        public static final ServiceSign updatePartLevel = new ServiceSign("SvrSpecialPart.updatePartLevel");
    }

    /**
     * Forty-one signs, the largest Svr group here, and first reading any one of them builds all
     * forty-one. costCalculate also exists in SvrInitCost, and download, save and search appear in
     * many classes, so the enclosing class decides the target.
     */
    public static class SvrStockInitCost {
        public static final ServiceSign append = new ServiceSign("SvrStockInitCost.append");
        public static final ServiceSign appendCarryRecord = new ServiceSign("SvrStockInitCost.appendCarryRecord");
        public static final ServiceSign appendChargeType = new ServiceSign("SvrStockInitCost.appendChargeType");
        public static final ServiceSign appendInitRecord = new ServiceSign("SvrStockInitCost.appendInitRecord");
        public static final ServiceSign appendPartAdjust = new ServiceSign("SvrStockInitCost.appendPartAdjust");
        public static final ServiceSign costCalculate = new ServiceSign("SvrStockInitCost.costCalculate");
        public static final ServiceSign createAcc = new ServiceSign("SvrStockInitCost.createAcc");
        public static final ServiceSign createMakeAcc = new ServiceSign("SvrStockInitCost.createMakeAcc");
        public static final ServiceSign deleteCarryRecord = new ServiceSign("SvrStockInitCost.deleteCarryRecord");
        public static final ServiceSign deleteChargeType = new ServiceSign("SvrStockInitCost.deleteChargeType");
        public static final ServiceSign deleteCostAdjust = new ServiceSign("SvrStockInitCost.deleteCostAdjust");
        public static final ServiceSign deletePartAdjust = new ServiceSign("SvrStockInitCost.deletePartAdjust");
        public static final ServiceSign download = new ServiceSign("SvrStockInitCost.download");
        public static final ServiceSign downloadAdjust = new ServiceSign("SvrStockInitCost.downloadAdjust");
        public static final ServiceSign importInit = new ServiceSign("SvrStockInitCost.importInit");
        public static final ServiceSign importPart = new ServiceSign("SvrStockInitCost.importPart");
        public static final ServiceSign importProcess = new ServiceSign("SvrStockInitCost.importProcess");
        public static final ServiceSign modifyCarryRecord = new ServiceSign("SvrStockInitCost.modifyCarryRecord");
        public static final ServiceSign modifyChargeType = new ServiceSign("SvrStockInitCost.modifyChargeType");
        public static final ServiceSign modifyChargeTypeAll = new ServiceSign("SvrStockInitCost.modifyChargeTypeAll");
        public static final ServiceSign modifyPartAdjust = new ServiceSign("SvrStockInitCost.modifyPartAdjust");
        public static final ServiceSign modifyProcessTotal = new ServiceSign("SvrStockInitCost.modifyProcessTotal");
        public static final ServiceSign modifyProcessDetail = new ServiceSign("SvrStockInitCost.modifyProcessDetail");
        public static final ServiceSign save = new ServiceSign("SvrStockInitCost.save");
        public static final ServiceSign saveCostAdjust = new ServiceSign("SvrStockInitCost.saveCostAdjust");
        public static final ServiceSign savePartInit = new ServiceSign("SvrStockInitCost.savePartInit");
        public static final ServiceSign search = new ServiceSign("SvrStockInitCost.search");
        public static final ServiceSign searchAcc = new ServiceSign("SvrStockInitCost.searchAcc");
        public static final ServiceSign searchAdjust = new ServiceSign("SvrStockInitCost.searchAdjust");
        public static final ServiceSign searchBADetail = new ServiceSign("SvrStockInitCost.searchBADetail");
        public static final ServiceSign searchChargeType = new ServiceSign("SvrStockInitCost.searchChargeType");
        public static final ServiceSign searchDetail = new ServiceSign("SvrStockInitCost.searchDetail");
        public static final ServiceSign searchMK = new ServiceSign("SvrStockInitCost.searchMK");
        public static final ServiceSign searchMakeAcc = new ServiceSign("SvrStockInitCost.searchMakeAcc");
        public static final ServiceSign searchPartAdjust = new ServiceSign("SvrStockInitCost.searchPartAdjust");
        public static final ServiceSign searchPartDetail = new ServiceSign("SvrStockInitCost.searchPartDetail");
        public static final ServiceSign searchPartInit = new ServiceSign("SvrStockInitCost.searchPartInit");
        public static final ServiceSign searchPartTotal = new ServiceSign("SvrStockInitCost.searchPartTotal");
        public static final ServiceSign searchProcessDetail = new ServiceSign("SvrStockInitCost.searchProcessDetail");
        public static final ServiceSign searchProcessTotal = new ServiceSign("SvrStockInitCost.searchProcessTotal");
        public static final ServiceSign searchTotal = new ServiceSign("SvrStockInitCost.searchTotal");
    }

    public static class SvrStudentProgram {
        public static final ServiceSign check = new ServiceSign("SvrStudentProgram.check");
        public static final ServiceSign download = new ServiceSign("SvrStudentProgram.download");
        public static final ServiceSign save = new ServiceSign("SvrStudentProgram.save");
    }

    /**
     * One sign, execute. Each of the four SvrTask classes holds only an execute field, so their
     * signs differ only by the service prefix.
     */
    public static class SvrTaskComputeCommission {
        public static final ServiceSign execute = new ServiceSign("SvrTaskComputeCommission.execute");
    }

    /**
     * Single execute sign carrying SvrTaskCusRebate.execute.
     */
    public static class SvrTaskCusRebate {
        public static final ServiceSign execute = new ServiceSign("SvrTaskCusRebate.execute");
    }

    /**
     * Single execute sign carrying SvrTaskYearRebate.execute.
     */
    public static class SvrTaskYearRebate {
        public static final ServiceSign execute = new ServiceSign("SvrTaskYearRebate.execute");
    }

    /**
     * Single execute sign carrying SvrTaskYearSale.execute.
     */
    public static class SvrTaskYearSale {
        public static final ServiceSign execute = new ServiceSign("SvrTaskYearSale.execute");
    }

    /**
     * Two signs, download and search, on SvrTradeBill.
     */
    public static class SvrTradeBill {
        public static final ServiceSign download = new ServiceSign("SvrTradeBill.download");
        public static final ServiceSign search = new ServiceSign("SvrTradeBill.search");
    }

    /**
     * Nine signs. revoked is past tense while accept, confirm and refuse are not, and each field
     * must be used as spelled.
     */
    public static class SvrTradeMall {
        public static final ServiceSign accept = new ServiceSign("SvrTradeMall.accept");
        public static final ServiceSign confirm = new ServiceSign("SvrTradeMall.confirm");
        public static final ServiceSign delete = new ServiceSign("SvrTradeMall.delete");
        public static final ServiceSign delivery = new ServiceSign("SvrTradeMall.delivery");
        public static final ServiceSign download = new ServiceSign("SvrTradeMall.download");
        public static final ServiceSign refuse = new ServiceSign("SvrTradeMall.refuse");
        public static final ServiceSign revoked = new ServiceSign("SvrTradeMall.revoked");
        public static final ServiceSign search = new ServiceSign("SvrTradeMall.search");
        public static final ServiceSign upload = new ServiceSign("SvrTradeMall.upload");
    }

    /**
     * Twelve signs. updateFlowHB and updateStatus are in camel case here, while SvrTranFO uses
     * update_status.
     */
    public static class SvrTranFA {
        public static final ServiceSign appendHead = new ServiceSign("SvrTranFA.appendHead");
        public static final ServiceSign batchUpdateObj = new ServiceSign("SvrTranFA.batchUpdateObj");
        public static final ServiceSign changeObjNo = new ServiceSign("SvrTranFA.changeObjNo");
        public static final ServiceSign clearObj = new ServiceSign("SvrTranFA.clearObj");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranFA.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranFA.download");
        public static final ServiceSign modify = new ServiceSign("SvrTranFA.modify");
        public static final ServiceSign search = new ServiceSign("SvrTranFA.search");
        public static final ServiceSign searchBody = new ServiceSign("SvrTranFA.searchBody");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrTranFA.updateFlowHB");
        public static final ServiceSign updateReceiveNum = new ServiceSign("SvrTranFA.updateReceiveNum");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranFA.updateStatus");
    }

    /**
     * Eleven signs. update_status keeps its underscore in both field and string, next to
     * camel-case updateReqNum. searchMaterials also appears as a field of TAppTranOD, carrying
     * that service's prefix.
     */
    public static class SvrTranFO {
        public static final ServiceSign append = new ServiceSign("SvrTranFO.append");
        public static final ServiceSign appendDA = new ServiceSign("SvrTranFO.appendDA");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranFO.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranFO.download");
        public static final ServiceSign importTranFO = new ServiceSign("SvrTranFO.importTranFO");
        public static final ServiceSign modify = new ServiceSign("SvrTranFO.modify");
        public static final ServiceSign search = new ServiceSign("SvrTranFO.search");
        public static final ServiceSign searchMaterials = new ServiceSign("SvrTranFO.searchMaterials");
        public static final ServiceSign searchPredictiveAnalysis = new ServiceSign("SvrTranFO.searchPredictiveAnalysis");
        public static final ServiceSign updateReqNum = new ServiceSign("SvrTranFO.updateReqNum");
        public static final ServiceSign update_status = new ServiceSign("SvrTranFO.update_status");
    }

    /**
     * Eight signs. selectMK is the selection sign here, whereas SvrTranUA, SvrTranUB and SvrTranUO
     * each have selectSales.
     */
    public static class SvrTranNA {
        public static final ServiceSign append = new ServiceSign("SvrTranNA.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrTranNA.appendBody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranNA.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranNA.download");
        public static final ServiceSign save = new ServiceSign("SvrTranNA.save");
        public static final ServiceSign search = new ServiceSign("SvrTranNA.search");
        public static final ServiceSign selectMK = new ServiceSign("SvrTranNA.selectMK");
        public static final ServiceSign update_status = new ServiceSign("SvrTranNA.update_status");
    }

    /**
     * Ten signs. modify, modifyFastMail and modifyLogistics are three separate strings, and
     * updatePrint and updateStatus are two more.
     */
    public static class SvrTranNoticeOC {
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranNoticeOC.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranNoticeOC.download");
        public static final ServiceSign getPrintData = new ServiceSign("SvrTranNoticeOC.getPrintData");
        public static final ServiceSign getTranTemplate = new ServiceSign("SvrTranNoticeOC.getTranTemplate");
        public static final ServiceSign modify = new ServiceSign("SvrTranNoticeOC.modify");
        public static final ServiceSign modifyFastMail = new ServiceSign("SvrTranNoticeOC.modifyFastMail");
        public static final ServiceSign modifyLogistics = new ServiceSign("SvrTranNoticeOC.modifyLogistics");
        public static final ServiceSign search = new ServiceSign("SvrTranNoticeOC.search");
        public static final ServiceSign updatePrint = new ServiceSign("SvrTranNoticeOC.updatePrint");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranNoticeOC.updateStatus");
    }

    /**
     * Eleven signs mixing camel case, such as saveOptions and getDefaultCusCorpNo, with
     * update_status. The method part of each string copies its field name.
     */
    public static class SvrTranSA {
        public static final ServiceSign acceptDA = new ServiceSign("SvrTranSA.acceptDA");
        public static final ServiceSign append = new ServiceSign("SvrTranSA.append");
        public static final ServiceSign download = new ServiceSign("SvrTranSA.download");
        public static final ServiceSign getCusLink = new ServiceSign("SvrTranSA.getCusLink");
        public static final ServiceSign getDefaultCusCorpNo = new ServiceSign("SvrTranSA.getDefaultCusCorpNo");
        public static final ServiceSign getDetailData = new ServiceSign("SvrTranSA.getDetailData");
        public static final ServiceSign modify = new ServiceSign("SvrTranSA.modify");
        public static final ServiceSign saveOptions = new ServiceSign("SvrTranSA.saveOptions");
        public static final ServiceSign search = new ServiceSign("SvrTranSA.search");
        public static final ServiceSign searchProcess = new ServiceSign("SvrTranSA.searchProcess");
        public static final ServiceSign update_status = new ServiceSign("SvrTranSA.update_status");
    }

    /**
     * Nine signs. SvrTranUB has the same nine field names, and SvrTranUO the same minus
     * updateFlowHB, so switching the enclosing class switches services while calling code compiles
     * unchanged.
     */
    public static class SvrTranUA {
        public static final ServiceSign append = new ServiceSign("SvrTranUA.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrTranUA.appendBody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranUA.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranUA.download");
        public static final ServiceSign save = new ServiceSign("SvrTranUA.save");
        public static final ServiceSign search = new ServiceSign("SvrTranUA.search");
        public static final ServiceSign selectSales = new ServiceSign("SvrTranUA.selectSales");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrTranUA.updateFlowHB");
        public static final ServiceSign update_status = new ServiceSign("SvrTranUA.update_status");
    }

    /**
     * Nine signs matching SvrTranUA field for field, each string starting with SvrTranUB.
     */
    public static class SvrTranUB {
        public static final ServiceSign append = new ServiceSign("SvrTranUB.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrTranUB.appendBody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranUB.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranUB.download");
        public static final ServiceSign save = new ServiceSign("SvrTranUB.save");
        public static final ServiceSign search = new ServiceSign("SvrTranUB.search");
        public static final ServiceSign selectSales = new ServiceSign("SvrTranUB.selectSales");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrTranUB.updateFlowHB");
        public static final ServiceSign update_status = new ServiceSign("SvrTranUB.update_status");
    }

    /**
     * Eight signs: SvrTranUA's set without updateFlowHB.
     */
    public static class SvrTranUO {
        public static final ServiceSign append = new ServiceSign("SvrTranUO.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrTranUO.appendBody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranUO.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranUO.download");
        public static final ServiceSign save = new ServiceSign("SvrTranUO.save");
        public static final ServiceSign search = new ServiceSign("SvrTranUO.search");
        public static final ServiceSign selectSales = new ServiceSign("SvrTranUO.selectSales");
        public static final ServiceSign update_status = new ServiceSign("SvrTranUO.update_status");
    }

    /**
     * Eight signs. update_status and updateSupXJ_status mix naming styles within one class, and
     * downloadSupXJ and modifySupXJ sit beside plain download and modify.
     */
    public static class SvrTranXJ {
        public static final ServiceSign append = new ServiceSign("SvrTranXJ.append");
        public static final ServiceSign download = new ServiceSign("SvrTranXJ.download");
        public static final ServiceSign downloadSupXJ = new ServiceSign("SvrTranXJ.downloadSupXJ");
        public static final ServiceSign modify = new ServiceSign("SvrTranXJ.modify");
        public static final ServiceSign modifySupXJ = new ServiceSign("SvrTranXJ.modifySupXJ");
        public static final ServiceSign search = new ServiceSign("SvrTranXJ.search");
        public static final ServiceSign updateSupXJ_status = new ServiceSign("SvrTranXJ.updateSupXJ_status");
        public static final ServiceSign update_status = new ServiceSign("SvrTranXJ.update_status");
    }

    /**
     * Three signs, detail, save and search, sharing field names with SvrCusRebate but starting
     * with SvrYearRebate.
     */
    public static class SvrYearRebate {
        public static final ServiceSign detail = new ServiceSign("SvrYearRebate.detail");
        public static final ServiceSign save = new ServiceSign("SvrYearRebate.save");
        public static final ServiceSign search = new ServiceSign("SvrYearRebate.search");
    }

    /**
     * Two signs, compute and search.
     */
    public static class SvrYearReport {
        public static final ServiceSign compute = new ServiceSign("SvrYearReport.compute");
        public static final ServiceSign search = new ServiceSign("SvrYearReport.search");
    }

    /**
     * Six signs. update_status1 ends in a digit and is a different string from the update_status
     * used by other classes.
     */
    public static class TAppCashDuty {
        public static final ServiceSign append = new ServiceSign("TAppCashDuty.append");
        public static final ServiceSign download = new ServiceSign("TAppCashDuty.download");
        public static final ServiceSign getDrafts = new ServiceSign("TAppCashDuty.getDrafts");
        public static final ServiceSign modify = new ServiceSign("TAppCashDuty.modify");
        public static final ServiceSign search = new ServiceSign("TAppCashDuty.search");
        public static final ServiceSign update_status1 = new ServiceSign("TAppCashDuty.update_status1");
    }

    /**
     * Four signs. getDetailByCard and getDetailByYM are two separate strings, chosen by which
     * field the caller reads.
     */
    public static class TAppCheckVipAR {
        public static final ServiceSign compareDiff = new ServiceSign("TAppCheckVipAR.compareDiff");
        public static final ServiceSign getDetailByCard = new ServiceSign("TAppCheckVipAR.getDetailByCard");
        public static final ServiceSign getDetailByYM = new ServiceSign("TAppCheckVipAR.getDetailByYM");
        public static final ServiceSign getVipAR = new ServiceSign("TAppCheckVipAR.getVipAR");
    }

    /**
     * Ten download_By* signs, one per grouping. TAppHistorySaleAnalyse repeats several of these
     * field names, such as download_ByBrand, on its own service.
     */
    public static class TAppCurrentSaleAnalyse {
        public static final ServiceSign download_ByBrand = new ServiceSign("TAppCurrentSaleAnalyse.download_ByBrand");
        public static final ServiceSign download_ByClass = new ServiceSign("TAppCurrentSaleAnalyse.download_ByClass");
        public static final ServiceSign download_ByCus = new ServiceSign("TAppCurrentSaleAnalyse.download_ByCus");
        public static final ServiceSign download_ByCusArea = new ServiceSign("TAppCurrentSaleAnalyse.download_ByCusArea");
        public static final ServiceSign download_ByCusLevel = new ServiceSign("TAppCurrentSaleAnalyse.download_ByCusLevel");
        public static final ServiceSign download_ByPart = new ServiceSign("TAppCurrentSaleAnalyse.download_ByPart");
        public static final ServiceSign download_ByPartTotal = new ServiceSign("TAppCurrentSaleAnalyse.download_ByPartTotal");
        public static final ServiceSign download_BySaleDetail = new ServiceSign("TAppCurrentSaleAnalyse.download_BySaleDetail");
        public static final ServiceSign download_BySales = new ServiceSign("TAppCurrentSaleAnalyse.download_BySales");
        public static final ServiceSign download_BySparePart = new ServiceSign("TAppCurrentSaleAnalyse.download_BySparePart");
    }

    /**
     * Two signs whose strings capitalize the method part, Download and Search. ApiCusDAToOD holds
     * the other two signs on this service.
     */
    public static class TAppCusDAToOD {
        public static final ServiceSign Download = new ServiceSign("TAppCusDAToOD.Download");
        public static final ServiceSign Search = new ServiceSign("TAppCusDAToOD.Search");
    }

    /**
     * Three signs. GetDistributor_5List and GetDistributor_6List differ by one digit and are
     * separate strings.
     */
    public static class TAppDistributor {
        public static final ServiceSign GetBEDetail = new ServiceSign("TAppDistributor.GetBEDetail");
        public static final ServiceSign GetDistributor_5List = new ServiceSign("TAppDistributor.GetDistributor_5List");
        public static final ServiceSign GetDistributor_6List = new ServiceSign("TAppDistributor.GetDistributor_6List");
    }

    /**
     * One sign, existFinalHandoverRecord.
     */
    public static class TAppHandover {
        public static final ServiceSign existFinalHandoverRecord = new ServiceSign("TAppHandover.existFinalHandoverRecord");
    }

    /**
     * Sixteen signs. The downloadDay_ and download_ prefixes give different strings, for example
     * downloadDay_ByBrand and download_ByBrand, and downloadPro_ByCusAre is kept exactly as
     * spelled.
     */
    public static class TAppHistorySaleAnalyse {
        public static final ServiceSign downloadDay_ByBrand = new ServiceSign("TAppHistorySaleAnalyse.downloadDay_ByBrand");
        public static final ServiceSign downloadDay_ByClass = new ServiceSign("TAppHistorySaleAnalyse.downloadDay_ByClass");
        public static final ServiceSign downloadDay_ByCusArea = new ServiceSign("TAppHistorySaleAnalyse.downloadDay_ByCusArea");
        public static final ServiceSign downloadDay_ByCusLevel = new ServiceSign("TAppHistorySaleAnalyse.downloadDay_ByCusLevel");
        public static final ServiceSign downloadPro_ByCusAre = new ServiceSign("TAppHistorySaleAnalyse.downloadPro_ByCusAre");
        public static final ServiceSign download_ByBCAGClass = new ServiceSign("TAppHistorySaleAnalyse.download_ByBCAGClass");
        public static final ServiceSign download_ByBrand = new ServiceSign("TAppHistorySaleAnalyse.download_ByBrand");
        public static final ServiceSign download_ByClass = new ServiceSign("TAppHistorySaleAnalyse.download_ByClass");
        public static final ServiceSign download_ByCountBrand = new ServiceSign("TAppHistorySaleAnalyse.download_ByCountBrand");
        public static final ServiceSign download_ByCountBrandDetail = new ServiceSign("TAppHistorySaleAnalyse.download_ByCountBrandDetail");
        public static final ServiceSign download_ByCus = new ServiceSign("TAppHistorySaleAnalyse.download_ByCus");
        public static final ServiceSign download_ByCusArea = new ServiceSign("TAppHistorySaleAnalyse.download_ByCusArea");
        public static final ServiceSign download_ByCusLevel = new ServiceSign("TAppHistorySaleAnalyse.download_ByCusLevel");
        public static final ServiceSign download_ByPart = new ServiceSign("TAppHistorySaleAnalyse.download_ByPart");
        public static final ServiceSign download_ByPartDetail = new ServiceSign("TAppHistorySaleAnalyse.download_ByPartDetail");
        public static final ServiceSign download_BySales = new ServiceSign("TAppHistorySaleAnalyse.download_BySales");
    }

    /**
     * Five signs, with save and update as two separate strings.
     */
    public static class TAppInspection {
        public static final ServiceSign append = new ServiceSign("TAppInspection.append");
        public static final ServiceSign download = new ServiceSign("TAppInspection.download");
        public static final ServiceSign save = new ServiceSign("TAppInspection.save");
        public static final ServiceSign search = new ServiceSign("TAppInspection.search");
        public static final ServiceSign update = new ServiceSign("TAppInspection.update");
    }

    /**
     * One sign, DownloadMakelistB, with a capitalized method part.
     */
    public static class TAppODToBOMDA {
        public static final ServiceSign DownloadMakelistB = new ServiceSign("TAppODToBOMDA.DownloadMakelistB");
    }

    /**
     * Two signs, getSalesDetail and retailGoodsTotal.
     */
    public static class TAppRetailGoodsTotal {
        public static final ServiceSign getSalesDetail = new ServiceSign("TAppRetailGoodsTotal.getSalesDetail");
        public static final ServiceSign retailGoodsTotal = new ServiceSign("TAppRetailGoodsTotal.retailGoodsTotal");
    }

    /**
     * Twenty-seven signs. Adjust and Transfer each have their own append, delete, download and
     * modify strings, such as appendAdjust and deleteTransfer, separate from plain append and
     * download.
     */
    public static class TAppSaleForecast {
        public static final ServiceSign append = new ServiceSign("TAppSaleForecast.append");
        public static final ServiceSign appendAdjust = new ServiceSign("TAppSaleForecast.appendAdjust");
        public static final ServiceSign appendTransfer = new ServiceSign("TAppSaleForecast.appendTransfer");
        public static final ServiceSign countByCostType = new ServiceSign("TAppSaleForecast.countByCostType");
        public static final ServiceSign deleteAdjust = new ServiceSign("TAppSaleForecast.deleteAdjust");
        public static final ServiceSign deleteTransfer = new ServiceSign("TAppSaleForecast.deleteTransfer");
        public static final ServiceSign download = new ServiceSign("TAppSaleForecast.download");
        public static final ServiceSign downloadAdjust = new ServiceSign("TAppSaleForecast.downloadAdjust");
        public static final ServiceSign downloadDetail = new ServiceSign("TAppSaleForecast.downloadDetail");
        public static final ServiceSign downloadSummary = new ServiceSign("TAppSaleForecast.downloadSummary");
        public static final ServiceSign downloadSummaryDetail = new ServiceSign("TAppSaleForecast.downloadSummaryDetail");
        public static final ServiceSign downloadTransfer = new ServiceSign("TAppSaleForecast.downloadTransfer");
        public static final ServiceSign lockForecast = new ServiceSign("TAppSaleForecast.lockForecast");
        public static final ServiceSign modifyAdjust = new ServiceSign("TAppSaleForecast.modifyAdjust");
        public static final ServiceSign modifyTransfer = new ServiceSign("TAppSaleForecast.modifyTransfer");
        public static final ServiceSign refresh = new ServiceSign("TAppSaleForecast.refresh");
        public static final ServiceSign save = new ServiceSign("TAppSaleForecast.save");
        public static final ServiceSign saveSaleAdjustBatch = new ServiceSign("TAppSaleForecast.saveSaleAdjustBatch");
        public static final ServiceSign searchBC = new ServiceSign("TAppSaleForecast.searchBC");
        public static final ServiceSign searchCostType = new ServiceSign("TAppSaleForecast.searchCostType");
        public static final ServiceSign searchForecastNumLog = new ServiceSign("TAppSaleForecast.searchForecastNumLog");
        public static final ServiceSign searchNewPart = new ServiceSign("TAppSaleForecast.searchNewPart");
        public static final ServiceSign searchSale = new ServiceSign("TAppSaleForecast.searchSale");
        public static final ServiceSign updateAdjustFinal = new ServiceSign("TAppSaleForecast.updateAdjustFinal");
        public static final ServiceSign updateFinal = new ServiceSign("TAppSaleForecast.updateFinal");
        public static final ServiceSign updateFinish = new ServiceSign("TAppSaleForecast.updateFinish");
        public static final ServiceSign updateStatus = new ServiceSign("TAppSaleForecast.updateStatus");
    }

    /**
     * Six signs. The GetTotal_ and Search_ prefixes, capital letters and underscores included, are
     * carried into the strings unchanged.
     */
    public static class TAppSalesStatistics {
        public static final ServiceSign GetTotal_Cus = new ServiceSign("TAppSalesStatistics.GetTotal_Cus");
        public static final ServiceSign GetTotal_Product = new ServiceSign("TAppSalesStatistics.GetTotal_Product");
        public static final ServiceSign GetTotal_TB = new ServiceSign("TAppSalesStatistics.GetTotal_TB");
        public static final ServiceSign Search_BrandClass = new ServiceSign("TAppSalesStatistics.Search_BrandClass");
        public static final ServiceSign Search_Cus_Detail = new ServiceSign("TAppSalesStatistics.Search_Cus_Detail");
        public static final ServiceSign Search_SalesClass = new ServiceSign("TAppSalesStatistics.Search_SalesClass");
    }

    /**
     * Two signs, Download_BGDetails and Search_CusBG.
     */
    public static class TAppTranA2H {
        public static final ServiceSign Download_BGDetails = new ServiceSign("TAppTranA2H.Download_BGDetails");
        public static final ServiceSign Search_CusBG = new ServiceSign("TAppTranA2H.Search_CusBG");
    }

    /**
     * Fourteen signs. Search_ImportFromCusBG shares its field name with the one in ApiTranAG but
     * carries the TAppTranAG prefix. securityAG and deleteSecurityAG form a separate pair.
     */
    public static class TAppTranAG {
        public static final ServiceSign CopyFromCusAG = new ServiceSign("TAppTranAG.CopyFromCusAG");
        public static final ServiceSign Download_AGDetail = new ServiceSign("TAppTranAG.Download_AGDetail");
        public static final ServiceSign Search_CusAG = new ServiceSign("TAppTranAG.Search_CusAG");
        public static final ServiceSign Search_ImportFromCusBG = new ServiceSign("TAppTranAG.Search_ImportFromCusBG");
        public static final ServiceSign append = new ServiceSign("TAppTranAG.append");
        public static final ServiceSign deleteSecurityAG = new ServiceSign("TAppTranAG.deleteSecurityAG");
        public static final ServiceSign download = new ServiceSign("TAppTranAG.download");
        public static final ServiceSign getDetailData = new ServiceSign("TAppTranAG.getDetailData");
        public static final ServiceSign modify = new ServiceSign("TAppTranAG.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranAG.search");
        public static final ServiceSign searchAGToBC = new ServiceSign("TAppTranAG.searchAGToBC");
        public static final ServiceSign securityAG = new ServiceSign("TAppTranAG.securityAG");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranAG.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAG.update_status");
    }

    /**
     * Six signs. GetPrintReport1 and checkCode also appear as field names in TAppTranBE, and each
     * class points at its own service.
     */
    public static class TAppTranAI {
        public static final ServiceSign GetPrintReport1 = new ServiceSign("TAppTranAI.GetPrintReport1");
        public static final ServiceSign checkCode = new ServiceSign("TAppTranAI.checkCode");
        public static final ServiceSign download = new ServiceSign("TAppTranAI.download");
        public static final ServiceSign getDetailData = new ServiceSign("TAppTranAI.getDetailData");
        public static final ServiceSign modify = new ServiceSign("TAppTranAI.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranAI.search");
    }

    /**
     * Two signs. Updata_PayRemark is spelled this way in both field and string, so callers use
     * that exact spelling.
     */
    public static class TAppTranB1H {
        public static final ServiceSign Updata_PayRemark = new ServiceSign("TAppTranB1H.Updata_PayRemark");
        public static final ServiceSign search_CusHistory_Detail = new ServiceSign("TAppTranB1H.search_CusHistory_Detail");
    }

    /**
     * Forty-nine signs, the largest group in the registry, all built at once when any one is first
     * read. updateStatus0, updateStatus1, updateStatus3 and update_status are four distinct
     * strings, as are getPrintCWData and getMergePrintCWData.
     */
    public static class TAppTranBC {
        public static final ServiceSign Download_BCDetails = new ServiceSign("TAppTranBC.Download_BCDetails");
        public static final ServiceSign GetReportData1 = new ServiceSign("TAppTranBC.GetReportData1");
        public static final ServiceSign GetReportData2 = new ServiceSign("TAppTranBC.GetReportData2");
        public static final ServiceSign GetReportData3 = new ServiceSign("TAppTranBC.GetReportData3");
        public static final ServiceSign GetWHCodeStock = new ServiceSign("TAppTranBC.GetWHCodeStock");
        public static final ServiceSign PrintPartBarCode = new ServiceSign("TAppTranBC.PrintPartBarCode");
        public static final ServiceSign Search_BCToAB = new ServiceSign("TAppTranBC.Search_BCToAB");
        public static final ServiceSign Search_BC_Details = new ServiceSign("TAppTranBC.Search_BC_Details");
        public static final ServiceSign addReportForm = new ServiceSign("TAppTranBC.addReportForm");
        public static final ServiceSign append = new ServiceSign("TAppTranBC.append");
        public static final ServiceSign appendFastMail = new ServiceSign("TAppTranBC.appendFastMail");
        public static final ServiceSign appendToCWSorting = new ServiceSign("TAppTranBC.appendToCWSorting");
        public static final ServiceSign checkBCUP = new ServiceSign("TAppTranBC.checkBCUP");
        public static final ServiceSign checkBCUpdateStatus1 = new ServiceSign("TAppTranBC.checkBCUpdateStatus1");
        public static final ServiceSign copyItem = new ServiceSign("TAppTranBC.copyItem");
        public static final ServiceSign deleteSecurityBC = new ServiceSign("TAppTranBC.deleteSecurityBC");
        public static final ServiceSign download = new ServiceSign("TAppTranBC.download");
        public static final ServiceSign downloads = new ServiceSign("TAppTranBC.downloads");
        public static final ServiceSign getBatchExportData = new ServiceSign("TAppTranBC.getBatchExportData");
        public static final ServiceSign getFastMail = new ServiceSign("TAppTranBC.getFastMail");
        public static final ServiceSign getMergePrintCWData = new ServiceSign("TAppTranBC.getMergePrintCWData");
        public static final ServiceSign getPrintCWData = new ServiceSign("TAppTranBC.getPrintCWData");
        public static final ServiceSign getSortData = new ServiceSign("TAppTranBC.getSortData");
        public static final ServiceSign getTemplate = new ServiceSign("TAppTranBC.getTemplate");
        public static final ServiceSign getTranBC = new ServiceSign("TAppTranBC.getTranBC");
        public static final ServiceSign getYearSaleAmount = new ServiceSign("TAppTranBC.getYearSaleAmount");
        public static final ServiceSign importLogisticsInfo = new ServiceSign("TAppTranBC.importLogisticsInfo");
        public static final ServiceSign mergeBC = new ServiceSign("TAppTranBC.mergeBC");
        public static final ServiceSign modify = new ServiceSign("TAppTranBC.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranBC.search");
        public static final ServiceSign searchBCByCWAccount = new ServiceSign("TAppTranBC.searchBCByCWAccount");
        public static final ServiceSign searchDraftBCNum = new ServiceSign("TAppTranBC.searchDraftBCNum");
        public static final ServiceSign searchDraftDetail = new ServiceSign("TAppTranBC.searchDraftDetail");
        public static final ServiceSign searchLogistics = new ServiceSign("TAppTranBC.searchLogistics");
        public static final ServiceSign searchMergePrintData = new ServiceSign("TAppTranBC.searchMergePrintData");
        public static final ServiceSign searchPrintBC = new ServiceSign("TAppTranBC.searchPrintBC");
        public static final ServiceSign searchSaleLog = new ServiceSign("TAppTranBC.searchSaleLog");
        public static final ServiceSign selectBCDetail = new ServiceSign("TAppTranBC.selectBCDetail");
        public static final ServiceSign setLogistics = new ServiceSign("TAppTranBC.setLogistics");
        public static final ServiceSign updateCWSortingFinal = new ServiceSign("TAppTranBC.updateCWSortingFinal");
        public static final ServiceSign updateCurStock = new ServiceSign("TAppTranBC.updateCurStock");
        public static final ServiceSign updateDescSpec = new ServiceSign("TAppTranBC.updateDescSpec");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranBC.updateFlowH_B");
        public static final ServiceSign updateSecurityBC = new ServiceSign("TAppTranBC.updateSecurityBC");
        public static final ServiceSign updateSecurityBCALL = new ServiceSign("TAppTranBC.updateSecurityBCALL");
        public static final ServiceSign updateStatus0 = new ServiceSign("TAppTranBC.updateStatus0");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranBC.updateStatus1");
        public static final ServiceSign updateStatus3 = new ServiceSign("TAppTranBC.updateStatus3");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBC.update_status");
    }

    /**
     * Thirty-three signs. update_status, update_status0, update_status_0, update_status_1 and
     * update_status_3 are five different strings, so update_status0 and update_status_0 are not
     * interchangeable despite looking alike.
     */
    public static class TAppTranBE {
        public static final ServiceSign CopyFromCusBE = new ServiceSign("TAppTranBE.CopyFromCusBE");
        public static final ServiceSign Download_BEDetails = new ServiceSign("TAppTranBE.Download_BEDetails");
        public static final ServiceSign Download_VipSalesTotal = new ServiceSign("TAppTranBE.Download_VipSalesTotal");
        public static final ServiceSign Download_VipSalesTotalDetail = new ServiceSign("TAppTranBE.Download_VipSalesTotalDetail");
        public static final ServiceSign GetPrintReport1 = new ServiceSign("TAppTranBE.GetPrintReport1");
        public static final ServiceSign SearchBEToAI = new ServiceSign("TAppTranBE.SearchBEToAI");
        public static final ServiceSign Search_CusBE = new ServiceSign("TAppTranBE.Search_CusBE");
        public static final ServiceSign append = new ServiceSign("TAppTranBE.append");
        public static final ServiceSign appendTempCustomer = new ServiceSign("TAppTranBE.appendTempCustomer");
        public static final ServiceSign checkCode = new ServiceSign("TAppTranBE.checkCode");
        public static final ServiceSign deleteScanOneDetail = new ServiceSign("TAppTranBE.deleteScanOneDetail");
        public static final ServiceSign download = new ServiceSign("TAppTranBE.download");
        public static final ServiceSign getDetailData1 = new ServiceSign("TAppTranBE.getDetailData1");
        public static final ServiceSign getHistoryRemark = new ServiceSign("TAppTranBE.getHistoryRemark");
        public static final ServiceSign getMergePrintData = new ServiceSign("TAppTranBE.getMergePrintData");
        public static final ServiceSign getScanOneDetail = new ServiceSign("TAppTranBE.getScanOneDetail");
        public static final ServiceSign getTempCustomers = new ServiceSign("TAppTranBE.getTempCustomers");
        public static final ServiceSign getTempScanDetail = new ServiceSign("TAppTranBE.getTempScanDetail");
        public static final ServiceSign getTranBE = new ServiceSign("TAppTranBE.getTranBE");
        public static final ServiceSign importFromOE = new ServiceSign("TAppTranBE.importFromOE");
        public static final ServiceSign modify = new ServiceSign("TAppTranBE.modify");
        public static final ServiceSign salesBE = new ServiceSign("TAppTranBE.salesBE");
        public static final ServiceSign salesBEDetail = new ServiceSign("TAppTranBE.salesBEDetail");
        public static final ServiceSign saveRemark = new ServiceSign("TAppTranBE.saveRemark");
        public static final ServiceSign saveTempBarcode = new ServiceSign("TAppTranBE.saveTempBarcode");
        /**
         * saveoneSeacDetail is kept exactly as spelled in both field and string.
         */
        public static final ServiceSign saveoneSeacDetail = new ServiceSign("TAppTranBE.saveoneSeacDetail");
        public static final ServiceSign search = new ServiceSign("TAppTranBE.search");
        public static final ServiceSign updatePrint = new ServiceSign("TAppTranBE.updatePrint");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBE.update_status");
        public static final ServiceSign update_status0 = new ServiceSign("TAppTranBE.update_status0");
        public static final ServiceSign update_status_0 = new ServiceSign("TAppTranBE.update_status_0");
        public static final ServiceSign update_status_1 = new ServiceSign("TAppTranBE.update_status_1");
        public static final ServiceSign update_status_3 = new ServiceSign("TAppTranBE.update_status_3");
    }

    /**
     * Nine signs. securityBG and deleteSecurityBG follow the same pair pattern as TAppTranAG and
     * TAppTranBC.
     */
    public static class TAppTranBG {
        public static final ServiceSign append = new ServiceSign("TAppTranBG.append");
        public static final ServiceSign deleteSecurityBG = new ServiceSign("TAppTranBG.deleteSecurityBG");
        public static final ServiceSign download = new ServiceSign("TAppTranBG.download");
        public static final ServiceSign getDetailData1 = new ServiceSign("TAppTranBG.getDetailData1");
        public static final ServiceSign modify = new ServiceSign("TAppTranBG.modify");
        public static final ServiceSign purSaleDetail = new ServiceSign("TAppTranBG.purSaleDetail");
        public static final ServiceSign search = new ServiceSign("TAppTranBG.search");
        public static final ServiceSign securityBG = new ServiceSign("TAppTranBG.securityBG");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBG.update_status");
    }

    /**
     * Thirty-five signs. All but two strings start with TAppTranDA; the exceptions are
     * partDescSpecSort and searchCusDAModifyExport.
     */
    public static class TAppTranDA {
        public static final ServiceSign ApprovalDA = new ServiceSign("TAppTranDA.ApprovalDA");
        public static final ServiceSign GetDetailData = new ServiceSign("TAppTranDA.GetDetailData");
        public static final ServiceSign OrdPlanDetail = new ServiceSign("TAppTranDA.OrdPlanDetail");
        public static final ServiceSign PurPlanDetail = new ServiceSign("TAppTranDA.PurPlanDetail");
        public static final ServiceSign Search_ApprovalDA = new ServiceSign("TAppTranDA.Search_ApprovalDA");
        public static final ServiceSign Search_DAToAA = new ServiceSign("TAppTranDA.Search_DAToAA");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranDA.SelectProduct");
        public static final ServiceSign append = new ServiceSign("TAppTranDA.append");
        public static final ServiceSign changePurNum = new ServiceSign("TAppTranDA.changePurNum");
        public static final ServiceSign changePurOriUP = new ServiceSign("TAppTranDA.changePurOriUP");
        public static final ServiceSign download = new ServiceSign("TAppTranDA.download");
        public static final ServiceSign getBomDetail = new ServiceSign("TAppTranDA.getBomDetail");
        public static final ServiceSign getDetailIn = new ServiceSign("TAppTranDA.getDetailIn");
        public static final ServiceSign getPrintData = new ServiceSign("TAppTranDA.getPrintData");
        public static final ServiceSign mergeDetail = new ServiceSign("TAppTranDA.mergeDetail");
        public static final ServiceSign modify = new ServiceSign("TAppTranDA.modify");
        /**
         * Unlike its neighbours, this string has no dot and names SvrTranDAPartDescSpecSort on its
         * own, so it carries no TAppTranDA method part.
         */
        public static final ServiceSign partDescSpecSort = new ServiceSign("SvrTranDAPartDescSpecSort");
        public static final ServiceSign search = new ServiceSign("TAppTranDA.search");
        /**
         * Likewise a bare service name, SvrSearchCusDAModifyExport, with no method part. Placing
         * it in TAppTranDA only groups it for callers.
         */
        public static final ServiceSign searchCusDAModifyExport = new ServiceSign("SvrSearchCusDAModifyExport");
        public static final ServiceSign searchMorePurNum = new ServiceSign("TAppTranDA.searchMorePurNum");
        public static final ServiceSign searchPurFront = new ServiceSign("TAppTranDA.searchPurFront");
        public static final ServiceSign searchPurFrontDetail = new ServiceSign("TAppTranDA.searchPurFrontDetail");
        public static final ServiceSign searchPurRepeat = new ServiceSign("TAppTranDA.searchPurRepeat");
        public static final ServiceSign searchPurRepeatDetail = new ServiceSign("TAppTranDA.searchPurRepeatDetail");
        public static final ServiceSign searchSAToAB = new ServiceSign("TAppTranDA.searchSAToAB");
        public static final ServiceSign search_PurLog = new ServiceSign("TAppTranDA.search_PurLog");
        public static final ServiceSign showInNumDetail = new ServiceSign("TAppTranDA.showInNumDetail");
        public static final ServiceSign splitDADetail = new ServiceSign("TAppTranDA.splitDADetail");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranDA.updateFlowH_B");
        public static final ServiceSign updateOriUP = new ServiceSign("TAppTranDA.updateOriUP");
        public static final ServiceSign updatePurNum = new ServiceSign("TAppTranDA.updatePurNum");
        public static final ServiceSign updateRemark = new ServiceSign("TAppTranDA.updateRemark");
        public static final ServiceSign updateSup = new ServiceSign("TAppTranDA.updateSup");
        public static final ServiceSign update_finish = new ServiceSign("TAppTranDA.update_finish");
        public static final ServiceSign update_status = new ServiceSign("TAppTranDA.update_status");
    }

    /**
     * Twelve signs. As in TAppTranBC and TAppTranOE, updateStatus0, updateStatus1 and
     * updateStatus3 are three separate strings.
     */
    public static class TAppTranDE {
        public static final ServiceSign append = new ServiceSign("TAppTranDE.append");
        public static final ServiceSign checkStock = new ServiceSign("TAppTranDE.checkStock");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranDE.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranDE.download");
        public static final ServiceSign getBookInfo = new ServiceSign("TAppTranDE.getBookInfo");
        public static final ServiceSign getSupCode = new ServiceSign("TAppTranDE.getSupCode");
        public static final ServiceSign modify = new ServiceSign("TAppTranDE.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranDE.search");
        public static final ServiceSign searchProcess = new ServiceSign("TAppTranDE.searchProcess");
        public static final ServiceSign updateStatus0 = new ServiceSign("TAppTranDE.updateStatus0");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranDE.updateStatus1");
        public static final ServiceSign updateStatus3 = new ServiceSign("TAppTranDE.updateStatus3");
    }

    /**
     * Seventeen signs. changeTranOCToBE and changeTranOCToOD differ only in their last two
     * letters, and modify and modifyTranOC are separate strings.
     */
    public static class TAppTranOC {
        public static final ServiceSign append = new ServiceSign("TAppTranOC.append");
        public static final ServiceSign changeTranOCToBE = new ServiceSign("TAppTranOC.changeTranOCToBE");
        public static final ServiceSign changeTranOCToOD = new ServiceSign("TAppTranOC.changeTranOCToOD");
        public static final ServiceSign copyAddress = new ServiceSign("TAppTranOC.copyAddress");
        public static final ServiceSign createNoticeOC = new ServiceSign("TAppTranOC.createNoticeOC");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranOC.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranOC.download");
        public static final ServiceSign getHistoryRemark = new ServiceSign("TAppTranOC.getHistoryRemark");
        public static final ServiceSign getProfit = new ServiceSign("TAppTranOC.getProfit");
        public static final ServiceSign modify = new ServiceSign("TAppTranOC.modify");
        public static final ServiceSign modifyTranOC = new ServiceSign("TAppTranOC.modifyTranOC");
        public static final ServiceSign saveRemark = new ServiceSign("TAppTranOC.saveRemark");
        public static final ServiceSign search = new ServiceSign("TAppTranOC.search");
        public static final ServiceSign searchAddress = new ServiceSign("TAppTranOC.searchAddress");
        public static final ServiceSign updateLock = new ServiceSign("TAppTranOC.updateLock");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranOC.updateStatus1");
        public static final ServiceSign updateToCus = new ServiceSign("TAppTranOC.updateToCus");
    }

    /**
     * Forty-two signs, the second largest group. Field names mix capitalized forms such as
     * CheckODUP and ImportFromAB with lower camel case and underscored forms such as
     * update_outdate.
     */
    public static class TAppTranOD {
        public static final ServiceSign CheckODUP = new ServiceSign("TAppTranOD.CheckODUP");
        public static final ServiceSign CopyFromCusOD = new ServiceSign("TAppTranOD.CopyFromCusOD");
        public static final ServiceSign Download_ODDetail = new ServiceSign("TAppTranOD.Download_ODDetail");
        public static final ServiceSign ImportFromAB = new ServiceSign("TAppTranOD.ImportFromAB");
        public static final ServiceSign ImportFromCusDA = new ServiceSign("TAppTranOD.ImportFromCusDA");
        public static final ServiceSign ODCopyToBC_1 = new ServiceSign("TAppTranOD.ODCopyToBC_1");
        public static final ServiceSign OrdAmountAnalysis = new ServiceSign("TAppTranOD.OrdAmountAnalysis");
        public static final ServiceSign OrdOwnDetail = new ServiceSign("TAppTranOD.OrdOwnDetail");
        public static final ServiceSign OrdOwnSearch = new ServiceSign("TAppTranOD.OrdOwnSearch");
        public static final ServiceSign SearchODToBC = new ServiceSign("TAppTranOD.SearchODToBC");
        public static final ServiceSign Search_CusOD = new ServiceSign("TAppTranOD.Search_CusOD");
        public static final ServiceSign Search_ODToDA = new ServiceSign("TAppTranOD.Search_ODToDA");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
        public static final ServiceSign UpdateODProcess = new ServiceSign("TAppTranOD.UpdateODProcess");
        public static final ServiceSign append = new ServiceSign("TAppTranOD.append");
        public static final ServiceSign changeOrdOriUP = new ServiceSign("TAppTranOD.changeOrdOriUP");
        public static final ServiceSign copySaleOrder = new ServiceSign("TAppTranOD.copySaleOrder");
        public static final ServiceSign download = new ServiceSign("TAppTranOD.download");
        public static final ServiceSign getCusOweAmount = new ServiceSign("TAppTranOD.getCusOweAmount");
        public static final ServiceSign getDetailData = new ServiceSign("TAppTranOD.getDetailData");
        public static final ServiceSign getDetailData_BackOD = new ServiceSign("TAppTranOD.getDetailData_BackOD");
        public static final ServiceSign getPTListData = new ServiceSign("TAppTranOD.getPTListData");
        public static final ServiceSign getPartCodeReplace = new ServiceSign("TAppTranOD.getPartCodeReplace");
        public static final ServiceSign getSortData = new ServiceSign("TAppTranOD.getSortData");
        /**
         * The digits in importExcel222019 are part of the string passed to ServiceSign, so callers
         * must use the field with them.
         */
        public static final ServiceSign importExcel222019 = new ServiceSign("TAppTranOD.importExcel222019");
        public static final ServiceSign importFromOE = new ServiceSign("TAppTranOD.importFromOE");
        public static final ServiceSign saveRemark = new ServiceSign("TAppTranOD.saveRemark");
        public static final ServiceSign saveRemarkB = new ServiceSign("TAppTranOD.saveRemarkB");
        public static final ServiceSign searchECN = new ServiceSign("TAppTranOD.searchECN");
        public static final ServiceSign searchMaterials = new ServiceSign("TAppTranOD.searchMaterials");
        public static final ServiceSign searchODMakeAnalysis = new ServiceSign("TAppTranOD.searchODMakeAnalysis");
        public static final ServiceSign search_ExistBC = new ServiceSign("TAppTranOD.search_ExistBC");
        public static final ServiceSign search_od = new ServiceSign("TAppTranOD.search_od");
        public static final ServiceSign selectMaterial = new ServiceSign("TAppTranOD.selectMaterial");
        public static final ServiceSign tranODmakeInform = new ServiceSign("TAppTranOD.searchMaterials");
        public static final ServiceSign updateDescSpec = new ServiceSign("TAppTranOD.updateDescSpec");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranOD.updateFlowH_B");
        public static final ServiceSign updateOrdBCurStock = new ServiceSign("TAppTranOD.updateOrdBCurStock");
        public static final ServiceSign updateStatusAll = new ServiceSign("TAppTranOD.updateStatusAll");
        public static final ServiceSign update_finish = new ServiceSign("TAppTranOD.update_finish");
        public static final ServiceSign update_outdate = new ServiceSign("TAppTranOD.update_outdate");
        public static final ServiceSign update_status = new ServiceSign("TAppTranOD.update_status");
    }

    /**
     * A service of its own whose name contains an underscore, TAppTranOD_append, with a single
     * execute sign.
     */
    public static class TAppTranOD_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_append.execute");
    }

    /**
     * Nineteen signs. getCusInfo, searchCusInfo and setCusInfo, together with the matching Vip
     * trio, are six distinct strings.
     */
    public static class TAppTranOE {
        public static final ServiceSign append = new ServiceSign("TAppTranOE.append");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranOE.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranOE.download");
        public static final ServiceSign getBookInfo = new ServiceSign("TAppTranOE.getBookInfo");
        public static final ServiceSign getCusCodeByCard = new ServiceSign("TAppTranOE.getCusCodeByCard");
        public static final ServiceSign getCusInfo = new ServiceSign("TAppTranOE.getCusInfo");
        public static final ServiceSign getVipInfo = new ServiceSign("TAppTranOE.getVipInfo");
        public static final ServiceSign modify = new ServiceSign("TAppTranOE.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranOE.search");
        public static final ServiceSign searchCusDADetail = new ServiceSign("TAppTranOE.searchCusDADetail");
        public static final ServiceSign searchCusInfo = new ServiceSign("TAppTranOE.searchCusInfo");
        public static final ServiceSign searchToOD = new ServiceSign("TAppTranOE.searchToOD");
        public static final ServiceSign searchVipInfo = new ServiceSign("TAppTranOE.searchVipInfo");
        public static final ServiceSign setCusInfo = new ServiceSign("TAppTranOE.setCusInfo");
        public static final ServiceSign setVipInfo = new ServiceSign("TAppTranOE.setVipInfo");
        public static final ServiceSign updateStatus0 = new ServiceSign("TAppTranOE.updateStatus0");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranOE.updateStatus1");
        public static final ServiceSign updateStatus3 = new ServiceSign("TAppTranOE.updateStatus3");
        public static final ServiceSign verifyCusDADetail = new ServiceSign("TAppTranOE.verifyCusDADetail");
    }

    /**
     * One sign, search, the last group in the registry.
     */
    public static class TAppTypePart {
        public static final ServiceSign search = new ServiceSign("TAppTypePart.search");
    }
}
