/*
 * Groups fixed service signatures by service class, so callers name a remote method through a
 * constant instead of a literal string. Each nested class holds one final field per method, and
 * each field's string is the class name, a dot and the method name. The constants are built once,
 * when their nested class loads, and every caller shares them. Nothing here calls a service.
 */
package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class PdmServices {

    /**
     * Each string must match the service and method names exactly, because it is the only link to
     * the method it names.
     */
    public static class SvrBatchNumber {
        public static final ServiceSign scanSerialNumber = new ServiceSign("SvrBatchNumber.scanSerialNumber");
        public static final ServiceSign scannedNumber = new ServiceSign("SvrBatchNumber.scannedNumber");
    }

    public static class SvrExportBOM {
        public static final ServiceSign execute = new ServiceSign("SvrExportBOM.execute");
    }

    public static class SvrGoodsBind {
        public static final ServiceSign search = new ServiceSign("SvrGoodsBind.search");
    }

    public static class SvrPartSecurity {
        public static final ServiceSign changeSecurityIt = new ServiceSign("SvrPartSecurity.changeSecurityIt");
        public static final ServiceSign download = new ServiceSign("SvrPartSecurity.download");
        public static final ServiceSign search = new ServiceSign("SvrPartSecurity.search");
    }

    public static class SvrZoneArea {
        public static final ServiceSign search = new ServiceSign("SvrZoneArea.search");
    }

    public static class TAppBankInfo {
        public static final ServiceSign getDefBank = new ServiceSign("TAppBankInfo.getDefBank");
    }

    public static class TAppCoupon {
        /**
         * The case of each method name is kept as written, so InputCoupon and append here differ
         * in their first letter.
         */
        public static final ServiceSign InputCoupon = new ServiceSign("TAppCoupon.InputCoupon");
        public static final ServiceSign append = new ServiceSign("TAppCoupon.append");
        public static final ServiceSign delete = new ServiceSign("TAppCoupon.delete");
        public static final ServiceSign download = new ServiceSign("TAppCoupon.download");
    }

    public static class TAppPartCatalog {
        public static final ServiceSign getShoppingDetail = new ServiceSign("TAppPartCatalog.getShoppingDetail");
        public static final ServiceSign modify = new ServiceSign("TAppPartCatalog.modify");
    }

    public static class TAppPartClass {
        /**
         * BEDownload and Download are separate signatures that differ only in the prefix.
         */
        public static final ServiceSign BEDownload = new ServiceSign("TAppPartClass.BEDownload");
        public static final ServiceSign Download = new ServiceSign("TAppPartClass.Download");
        public static final ServiceSign GetClass2List = new ServiceSign("TAppPartClass.GetClass2List");
        public static final ServiceSign GetClass3List = new ServiceSign("TAppPartClass.GetClass3List");
        public static final ServiceSign GetFindBEList = new ServiceSign("TAppPartClass.GetFindBEList");
        public static final ServiceSign GetFindList = new ServiceSign("TAppPartClass.GetFindList");
    }

    public static class TAppPartInfo {
        public static final ServiceSign AppendFromSup = new ServiceSign("TAppPartInfo.AppendFromSup");
        /**
         * The underscore in download_PartInfo is part of the requested method name.
         */
        public static final ServiceSign download_PartInfo = new ServiceSign("TAppPartInfo.download_PartInfo");
        public static final ServiceSign searchByOldBarCodeOrCodes = new ServiceSign("TAppPartInfo.searchByOldBarCodeOrCodes");
    }

    public static class TAppPartSupply {
        public static final ServiceSign append = new ServiceSign("TAppPartSupply.append");
    }

    public static class TAppTranSP {
        /**
         * Renaming a constant here is safe for the remote side only while its string stays
         * unchanged.
         */
        public static final ServiceSign Download = new ServiceSign("TAppTranSP.Download");
        public static final ServiceSign GetSPPartScanBarcode = new ServiceSign("TAppTranSP.GetSPPartScanBarcode");
        public static final ServiceSign GetSupSPDetail = new ServiceSign("TAppTranSP.GetSupSPDetail");
        public static final ServiceSign searchSP = new ServiceSign("TAppTranSP.searchSP");
    }
}
