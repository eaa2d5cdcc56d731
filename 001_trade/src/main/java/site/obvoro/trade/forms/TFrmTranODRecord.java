/*
 * Gives a TDataSetRecord, tied to its owner form, the TAppTranOD service names. Append and modify
 * use an underscore-joined form, while download and status update use a dot-joined form. The
 * delete lookup returns the modify name.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TFrmTranODRecord extends TDataSetRecord {

    public TFrmTranODRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppTranOD_append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranOD_modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranOD_modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranOD.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranOD.update_status";
    }

}
