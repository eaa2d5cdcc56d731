package site.obvoro.common.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.TBType;

/**
 * Payables statements (应付对账单, cpbillh/cpbillb) of the purchase bills whose expenditure is
 * recognised on receipt: the bill is put on a statement when it comes into force and taken off
 * when it is cancelled.
 */
public class QueueCP extends FinanceBillQueue {

    public void request_创建(IHandle handle, DataRow row) {
        push(handle, row, CREATE);
    }

    public void request_作废(IHandle handle, DataRow row) {
        push(handle, row, CANCEL);
    }

    @Override
    protected void create(IHandle handle, DataRow row) {
        // Creating only puts the bill on a statement and makes no payment.
        createStatement(handle, row, TBType.CP, "cpbillh", "cpbillb", row.getString("SupCode_"));
    }

    @Override
    protected void cancel(IHandle handle, DataRow row) {
        // Cancelling takes the bill off its statements first, then voids any payment in force made
        // of it.
        cancelStatement(handle, row, "cpbillh", "cpbillb");
        cancelCash(handle, row, TBType.AP, "APCashH", "APCashB");
    }

}
