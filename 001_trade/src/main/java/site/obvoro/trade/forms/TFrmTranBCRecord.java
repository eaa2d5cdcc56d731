/*
 * Gives a TDataSetRecord, tied to its owner form, the TAppTranBC service names for append,
 * download, modify and status update. The delete lookup returns the same name as modify. Each name
 * is returned exactly as written.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TFrmTranBCRecord extends TDataSetRecord {

    public TFrmTranBCRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppTranBC.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranBC.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranBC.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranBC.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranBC.update_status";
    }

}
