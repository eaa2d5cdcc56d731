/*
 * Constant service signatures, grouped under one nested class per service, so callers name a
 * remote method through a field rather than a literal string. Each string is the class name, a dot
 * and the method name; the field's own name plays no part in the call, only its string does.
 */
package site.obvoro.common.manufacture;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class ManufactureServices {

    public static class SvrMakePlan {
        public static final ServiceSign autoMRP = new ServiceSign("SvrMakePlan.autoMRP");
    }

    /**
     * The four barcode operations share one service class, so they resolve to the same bean.
     */
    public static class SvrPartBarcode {
        public static final ServiceSign checkBarcode = new ServiceSign("SvrPartBarcode.checkBarcode");
        public static final ServiceSign deleteTranBarcode = new ServiceSign("SvrPartBarcode.deleteTranBarcode");
        public static final ServiceSign saveBarcode = new ServiceSign("SvrPartBarcode.saveBarcode");
        public static final ServiceSign searchBarcode = new ServiceSign("SvrPartBarcode.searchBarcode");
    }

    public static class TAppMakePlan {
        public static final ServiceSign download = new ServiceSign("TAppMakePlan.download");
    }

    /**
     * Five methods of one service; the field names copy the method names, underscore included, as
     * in update_finish.
     */
    public static class TAppODToTB {
        public static final ServiceSign copyProdayDetail = new ServiceSign("TAppODToTB.copyProdayDetail");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppODToTB.deleteProdayDetail");
        public static final ServiceSign getDetailOut = new ServiceSign("TAppODToTB.getDetailOut");
        public static final ServiceSign saveProdayDetail = new ServiceSign("TAppODToTB.saveProdayDetail");
        public static final ServiceSign update_finish = new ServiceSign("TAppODToTB.update_finish");
    }

    public static class TAppTranOD_modify {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_modify.execute");
    }
}
