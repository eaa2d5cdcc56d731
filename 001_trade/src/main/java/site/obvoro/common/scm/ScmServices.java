package site.obvoro.common.scm;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class ScmServices {

    /**
     * Each string must match a Spring bean and its method by name, so renaming either means
     * changing the string here.
     */
    public static class TAppSCMBrand {
        public static final ServiceSign Append = new ServiceSign("TAppSCMBrand.Append");
        public static final ServiceSign Search = new ServiceSign("TAppSCMBrand.Search");
    }

    public static class TAppSupInfo {
        public static final ServiceSign Append = new ServiceSign("TAppSupInfo.Append");
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download");
        public static final ServiceSign getSupList = new ServiceSign("TAppSupInfo.getSupList");
    }
}
