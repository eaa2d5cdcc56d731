/*
 * Reassigns the purchase lines listed in the input to the supplier given in NewSupCode_. Rows are
 * grouped by TBNo_ into UpdateDASup objects that collect the line numbers. Each group's execute
 * then runs inside one transaction and returns a document number, which becomes one output row.
 * When ERP sync is on and SyncERPToVine is absent, a WorkingException is thrown rather than an
 * error DataSet being returned.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.core.WorkingException;

public class TAppTranDA_updateSup extends Handle {

    public TAppTranDA_updateSup(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {

        boolean syncErp = EnableSyncERP.isOn(this);
        // Presence of the key alone disables the block; its value is not read.
        if (dataIn.head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp) {
            throw new WorkingException("您已启动与ERP软件同步，不能再执行此操作！");
        }
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("新的供应商代码不允许为空！", !headIn.hasValue("NewSupCode_"));

        String newSupCode = headIn.getString("NewSupCode_");
        Map<String, UpdateDASup> items = new HashMap<>();
        // Line numbers are passed through as given, with no de-duplication here.
        for (DataRow rs : dataIn) {
            UpdateDASup obj = items.get(rs.getString("TBNo_"));
            if (obj == null) {
                obj = new UpdateDASup(this, rs.getString("TBNo_"), newSupCode);
                items.put(rs.getString("TBNo_"), obj);
            }
            obj.addIt(rs.getInt("It_"));
        }
        // Commit happens only after every document's execute has succeeded; output has one row per
        // distinct TBNo_ in HashMap order.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataOut = new DataSet();
            for (String tbNo : items.keySet()) {
                UpdateDASup obj = items.get(tbNo);
                String newTBNo = obj.execute();
                dataOut.append();
                dataOut.setValue("TBNo_", newTBNo);
            }
            tx.commit();
            return dataOut.setState(1);
        }
    }

}
