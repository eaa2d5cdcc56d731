/*
 * Routes each edit action on a sales return record (TranAG) to a service name on TAppTranAG.
 */
package site.obvoro.trade.services;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

/**
 * 销售退货单（TranAG）的编辑记录，各操作对应 TAppTranAG 的服务
 */
public class TranAGRecord extends TDataSetRecord {

    public TranAGRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAG.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAG.append";
    }

    /**
     * 删除明细经由 modify 服务，传入已删去明细的单据
     */
    @Override
    public String getDeleteService() {
        return "TAppTranAG.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAG.download";
    }

    /**
     * This is the same service WorkFlowAG calls with status 1 when approval passes.
     */
    @Override
    public String getUpdateStatusService() {
        return "TAppTranAG.update_status";
    }
}
