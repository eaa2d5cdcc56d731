/*
 * Queues a document for an external ERP by inserting one row into t_sync_erp. The row holds the
 * sync type, the document number from the head's TBNo_, the whole data set as JSON and status 0.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.options.corp.EnableSyncERP;

/**
 * 单据同步到外部 ERP：启用 ERP 同步（公司参数 EnableSyncERP）时，将单据资料写入待同步表 t_sync_erp，由 ERP 接口取走
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    /**
     * @param dataIn 服务的传入资料，单头有 SyncERPToVine 时表示资料来自 ERP，不再回传
     * @param type   同步类别，如 TranBC
     * @param data   要同步的单据资料
     */
    public boolean upload(DataSet dataIn, String type, DataSet data) {
        // Returns false without writing when the company option is off. It also returns false when
        // the incoming head carries SyncERPToVine, so data that arrived from the ERP is not sent
        // back. A true result means a row was queued.
        if (!EnableSyncERP.isOn(handle))
            return false;
        if (dataIn != null && dataIn.head().exists("SyncERPToVine"))
            return false;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_sync_erp");
        // Opened with no rows loaded, only to append the new record.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Type_", type);
        query.setValue("TBNo_", data.head().getString("TBNo_"));
        query.setValue("Data_", data.json());
        query.setValue("Status_", 0);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
        return true;
    }
}
