/*
 * Merges the purchase detail lines listed in the input (TBNo_ plus It_ per row) into one result
 * document per supplier. Rows are first grouped by source document into MergeDADetail objects,
 * where each document must be a draft and each line must exist and not be final. Those groups are
 * then regrouped by supplier code into SupDetail objects, and each one's execute runs inside a
 * single transaction. Any check that fails returns an error DataSet before the transaction opens.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.Transaction;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.admin.options.corp.EnableSyncERP;

public class TAppTranDA_mergeDetail extends Handle {

    public TAppTranDA_mergeDetail(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {

        boolean syncErp = EnableSyncERP.isOn(this);
        // Only the presence of SyncERPToVine in the head is tested, not its value, so even a false
        // value lifts the ERP-sync block.
        if (dataIn.head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp) {
            return new DataSet().setMessage("您已启动与ERP软件同步，不能再执行此操作！").setError();
        }
        if (dataIn.eof()) {
            return new DataSet().setMessage("没有要合并的采购明细").setError();
        }

        // Keyed by TBNo_, so each source document is initialised and status-checked once, however
        // many of its lines appear in the input.
        Map<String, MergeDADetail> items = new HashMap<>();
        for (DataRow rs : dataIn) {
            String tbNo = rs.getString("TBNo_");
            int it = rs.getInt("It_");
            MergeDADetail obj = items.get(tbNo);
            if (obj == null) {
                obj = new MergeDADetail();
                obj.init(this, tbNo);

                if (obj.getTranH().getInt("Status_") != 0) {
                    return new DataSet()
                            .setMessage(String.format("采购单 %s 不是草稿状态，不允许合并采购", tbNo))
                            .setError();
                }

                items.put(tbNo, obj);
            }

            // locate moves the line cursor of getTranB onto line It_, so the Final_ test below
            // reads that line's flag and must come after it.
            if (!obj.getTranB().locate("It_", it)) {
                return new DataSet()
                        .setMessage(String.format("采购单序%s-%s没有找到", tbNo, it))
                        .setError();
            }

            if (obj.getTranB().getBoolean("Final_")) {
                return new DataSet()
                        .setMessage(String.format("采购单序%s-%s已经生效，不允许合并采购", tbNo, it))
                        .setError();
            }

            // The head's SkipValidateApproval flag is passed with every line.
            obj.addIt(rs.getInt("It_"), dataIn.head().getBoolean("SkipValidateApproval"));
        }

        // Groups are keyed by supplier code, so two documents from supplier A and one from
        // supplier B give two SupDetail objects and two output rows; HashMap iteration means
        // output order does not follow input order.
        Map<String, SupDetail> supItems = new HashMap<>();
        for (String tbNo : items.keySet()) {
            MergeDADetail item = items.get(tbNo);
            SupDetail obj = supItems.get(item.getSupCode());
            if (obj == null) {
                obj = new SupDetail();
                obj.init(this);
                supItems.put(item.getSupCode(), obj);
            }
            obj.addMergeDADetail(item);
        }

        // commit is reached only after every supplier's execute has returned without throwing.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataOut = new DataSet();
            for (String supCode : supItems.keySet()) {
                SupDetail obj = supItems.get(supCode);
                DataRow headIn = obj.getHeadIn();
                // The merge option is copied from the request head onto each supplier's own head
                // row before that supplier is executed.
                headIn.setValue("MergeTBNotMergeNum", dataIn.head().getBoolean("MergeTBNotMergeNum"));
                String mergeTBNo = obj.execute();

                dataOut.append();
                dataOut.setValue("TBNo_", mergeTBNo);
            }
            tx.commit();
            return dataOut.setState(1);
        }
    }
}
