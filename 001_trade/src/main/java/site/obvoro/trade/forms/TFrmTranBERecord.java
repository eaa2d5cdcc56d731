/*
 * Gives a TDataSetRecord, tied to its owner form, the TAppTranBE service names for append,
 * download, modify and status update. The delete lookup returns the same name as modify. Each name
 * is returned exactly as written.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TFrmTranBERecord extends TDataSetRecord {

    public TFrmTranBERecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppTranBE.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranBE.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranBE.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranBE.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranBE.update_status";
    }

}
