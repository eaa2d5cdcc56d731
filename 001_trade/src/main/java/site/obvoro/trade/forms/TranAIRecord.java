/*
 * Points the generic TDataSetRecord at the TAppTranAI services, one per operation; delete is
 * mapped to TAppTranAI.modify, the same service used for edits.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TranAIRecord extends TDataSetRecord {

    public TranAIRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAI.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAI.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranAI.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAI.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAI.update_status";
    }
}
