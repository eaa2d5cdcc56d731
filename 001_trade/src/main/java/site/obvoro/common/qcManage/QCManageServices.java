package site.obvoro.common.qcManage;

import cn.cerc.mis.client.ServiceSign;

/**
 * Registry of the services of this area that the pages and services call: one ServiceSign a
 * Svc.method, run by the Spring bean named Svc.
 */
public class QCManageServices {

    /**
     * The string must keep naming the bean SvrTranQC and its method submission.
     */
    public static class SvrTranQC {
        public static final ServiceSign submission = new ServiceSign("SvrTranQC.submission");
    }
}
