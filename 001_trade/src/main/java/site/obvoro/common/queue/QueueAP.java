package site.obvoro.common.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.TBType;

/**
 * Payments (付款单, APCashH/APCashB) of what was paid to suppliers with purchase bills: made when
 * the bill comes into force, voided when it is cancelled.
 */
public class QueueAP extends FinanceBillQueue {

    /**
     * The method name carries the action, and push records it in _action_ for execute.
     */
    public void request_创建(IHandle handle, DataRow row) {
        push(handle, row, CREATE);
    }

    public void request_作废(IHandle handle, DataRow row) {
        push(handle, row, CANCEL);
    }

    @Override
    protected void create(IHandle handle, DataRow row) {
        // The payment's object is the bill's supplier, from SupCode_.
        createCash(handle, row, TBType.AP, "APCashH", "APCashB", row.getString("SupCode_"));
    }

    @Override
    protected void cancel(IHandle handle, DataRow row) {
        // Cancelling voids the payments and also takes the bill off any payables statement.
        cancelCash(handle, row, TBType.AP, "APCashH", "APCashB");
        cancelStatement(handle, row, "cpbillh", "cpbillb");
    }

}
