/*
 * Wraps the TAppTranBG document services for one form. open() downloads a document by number and
 * keeps its DataSet. modify(), append() and delete() resend the head and all kept rows through the
 * modify service with a recomputed TOriAmount_, and updateStatus() changes the status. open() must
 * run first: the edit methods read dataSet, and updateStatus() reuses the svr1 and tbNo set there.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.obvoro.common.trade.TradeServices;

public class TranBGRecord {
    private DataSet dataSet = null;
    private LocalService svr1 = null;
    private LocalService svr2 = null;
    private AbstractForm owner = null;
    private String tbNo;
    private String message;

    public TranBGRecord(AbstractForm owner) {
        this.owner = owner;
        // svr2 is created once here and reused by every edit call.
        svr2 = new LocalService(this.owner);
        svr2.setSign(TradeServices.TAppTranBG.modify);
    }

    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        svr1 = new LocalService(owner);
        svr1.setSign(TradeServices.TAppTranBG.download);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            throw new RuntimeException(svr1.message());
        }
        dataSet = svr1.dataOut();
        return dataSet;
    }

    public boolean modify() {
        // The total is rebuilt from the rows, so rows with OriAmount_ 10 and 15.5 give TOriAmount_
        // 25.5; each row keeps its own It_.
        svr2.dataIn().head().copyValues(dataSet.head());
        var TOriAmount = 0d;
        for (dataSet.first(); dataSet.fetch(); ) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            TOriAmount = TOriAmount + dataSet.getDouble("OriAmount_");
        }
        svr2.dataIn().head().setValue("TOriAmount_", TOriAmount);
        return svr2.exec();
    }

    /**
     * Rows whose It_ equals the argument are left out and their amount is subtracted from the
     * stored head total. The remaining rows are renumbered from 1: deleting It_ 2 of 1,2,3 sends
     * two rows, with old row 3 becoming 2. If nothing matches, all rows are still renumbered
     * consecutively.
     */
    public boolean delete(String it) {
        svr2.dataIn().head().copyValues(dataSet.head());
        var TOriAmount = dataSet.head().getDouble("TOriAmount_");
        var It = 1;
        for (dataSet.first(); dataSet.fetch(); ) {
            if (dataSet.getString("It_").equals(it)) {
                TOriAmount = TOriAmount - dataSet.getDouble("OriAmount_");
                continue;
            }
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            svr2.dataIn().setValue("It_", It++);
        }
        svr2.dataIn().head().setValue("TOriAmount_", TOriAmount);
        return svr2.exec();
    }

    public boolean append() {
        svr2.dataIn().head().copyValues(dataSet.head());
        var TOriAmount = 0d;
        for (dataSet.first(); dataSet.fetch(); ) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            // It_ is set to the record number, so lines are numbered in DataSet order.
            svr2.dataIn().setValue("It_", dataSet.recNo());
            TOriAmount += dataSet.getDouble("OriAmount_");
        }
        svr2.dataIn().head().setValue("TOriAmount_", TOriAmount);
        return svr2.exec();
    }

    public boolean updateStatus(int status) {
        // svr1 switches from download to update_status and keeps its service message for
        // getMessage().
        svr1.setSign(TradeServices.TAppTranBG.update_status);
        svr1.dataIn().head().setValue("Status_", status);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        var result = svr1.exec();
        this.message = svr1.message();
        return result;
    }

    public String getMessage() {
        // Once updateStatus() has run, its message takes precedence over svr2's.
        return message == null ? svr2.message() : message;
    }

    public DataSet dataSet() {
        // Without a prior open(), the DataSet falls back to svr2's output.
        if (dataSet == null)
            dataSet = svr2.dataOut();
        return dataSet;
    }
}
