package site.obvoro.trade.forms;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

/**
 * Points the generic TDataSetRecord at the TAppTranDA services, one per operation; delete is
 * mapped to TAppTranDA.modify, the same service used for edits.
 */
public class TranDARecord extends TDataSetRecord {

    public TranDARecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranDA.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranDA.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranDA.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranDA.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranDA.update_status";
    }
}
