/*
 * Points the generic TDataSetRecord at the TAppTranAB services, one per operation; delete is
 * mapped to TAppTranAB.modify, the same service used for edits.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TranABRecord extends TDataSetRecord {

    public TranABRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAB.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAB.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranAB.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAB.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAB.update_status";
    }
}
