package site.obvoro.common.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.TBType;

/**
 * Receipts (收款单, ARCashH/ARCashB) of what customers paid with their sales and retail bills:
 * made when the bill comes into force, voided when it is cancelled.
 */
public class QueueAR extends FinanceBillQueue {

    /**
     * The method name carries the action, and push records it in _action_ for execute.
     */
    public void append_创建(IHandle handle, DataRow row) {
        push(handle, row, CREATE);
    }

    public void append_作废(IHandle handle, DataRow row) {
        push(handle, row, CANCEL);
    }

    @Override
    protected void create(IHandle handle, DataRow row) {
        // The receipt's object is the bill's customer, from CusCode_.
        createCash(handle, row, TBType.AR, "ARCashH", "ARCashB", row.getString("CusCode_"));
    }

    @Override
    protected void cancel(IHandle handle, DataRow row) {
        // Cancelling voids the receipts and also takes the bill off any receivables statement.
        cancelCash(handle, row, TBType.AR, "ARCashH", "ARCashB");
        cancelStatement(handle, row, "crbillh", "crbillb");
    }

}
