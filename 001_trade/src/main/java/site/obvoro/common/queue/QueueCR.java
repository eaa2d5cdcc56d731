package site.obvoro.common.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.TBType;

/**
 * Receivables statements (应收对账单, crbillh/crbillb) of the sales and retail bills whose income
 * is recognised on sale: the bill is put on a statement when it comes into force and taken off
 * when it is cancelled.
 */
public class QueueCR extends FinanceBillQueue {

    public void append_创建(IHandle handle, DataRow row) {
        push(handle, row, CREATE);
    }

    public void append_作废(IHandle handle, DataRow row) {
        push(handle, row, CANCEL);
    }

    @Override
    protected void create(IHandle handle, DataRow row) {
        // Creating only puts the bill on a statement and makes no receipt.
        createStatement(handle, row, TBType.CR, "crbillh", "crbillb", row.getString("CusCode_"));
    }

    @Override
    protected void cancel(IHandle handle, DataRow row) {
        // Cancelling takes the bill off its statements first, then voids any receipt in force made
        // of it.
        cancelStatement(handle, row, "crbillh", "crbillb");
        cancelCash(handle, row, TBType.AR, "ARCashH", "ARCashB");
    }

}
