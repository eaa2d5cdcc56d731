/*
 * Queue handler that runs as the cloud-warehouse account set and creates or voids an inbound
 * request for a source document of the pushing account set. The header row is looked up by the
 * pushing account set and the source number; a Cancel item sets status_ to -1 on every match,
 * while other items create a header and one body line per data row unless a header already exists.
 */
package site.obvoro.common.csm.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 云仓入库申请：货主的进货单生效后，在云仓帐套建立入库申请（表 t_tran_iw_h/t_tran_iw_b，来源单号 src_no_ 为进货单号），撤销时作废
 */
@Component
public class QueueAsyncTranIW extends AbstractObjectSyncQueue<RemoteSyncQueueData> {

    @Override
    protected RemoteSyncQueueData createData() {
        return new RemoteSyncQueueData();
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData entity) {
        // Every query below uses this handle, so it reads and writes rows of the consumer account
        // set.
        IHandle csm = asCorp(handle, entity.getConsumerCorpNo());
        DataSet data = entity.getData();
        DataRow head = data.head();
        String srcNo = head.getString("TBNo_");
        MysqlQuery query = new MysqlQuery(csm);
        query.add("select * from %s", "t_tran_iw_h");
        query.addWhere().eq("corp_no_", csm.getCorpNo()).eq("net_corp_no_", handle.getCorpNo()).eq("src_no_", srcNo)
                .build();
        query.open();
        // A Cancel sets status_ to -1 on every matching header and leaves the body lines
        // unchanged.
        if (entity.getConsumerType() == RemoteSyncQueueData.ConsumerType.Cancel) {
            while (query.fetch()) {
                query.edit();
                query.setValue("status_", -1);
                query.post();
            }
            return true;
        }
        // An existing header means the request was already created, so a repeated item makes no
        // duplicate.
        if (!query.eof())
            return true;
        // The request number is the source number prefixed with "IW", so TBNo_ "AB001" becomes
        // "IWAB001".
        String tbNo = "IW" + srcNo;
        query.append();
        query.setValue("corp_no_", csm.getCorpNo());
        query.setValue("tb_no_", tbNo);
        query.setValue("tb_date_", new Datetime());
        query.setValue("net_corp_no_", handle.getCorpNo());
        query.setValue("src_tb_", entity.getSrcTB().name());
        query.setValue("src_no_", srcNo);
        query.setValue("status_", 0);
        query.setValue("create_user_", handle.getUserCode());
        query.setValue("create_time_", new Datetime());
        query.post();

        MysqlQuery body = new MysqlQuery(csm);
        body.add("select * from %s", "t_tran_iw_b");
        // A maximum of 0 opens an empty dataset that is used only for appending.
        body.setMaximum(0);
        body.open();
        int it = 0;
        for (DataRow row : data) {
            body.append();
            body.setValue("corp_no_", csm.getCorpNo());
            body.setValue("tb_no_", tbNo);
            // Line numbers start at 1 and follow the order of the rows in the data set.
            body.setValue("it_", ++it);
            body.setValue("part_code_", row.getString("PartCode_"));
            body.setValue("desc_", row.getString("Desc_"));
            body.setValue("spec_", row.getString("Spec_"));
            body.setValue("unit_", row.getString("Unit_"));
            body.setValue("num_", row.getDouble("Num_"));
            body.setValue("cw_code_", row.getString("CWCode_"));
            body.post();
        }
        return true;
    }
}
