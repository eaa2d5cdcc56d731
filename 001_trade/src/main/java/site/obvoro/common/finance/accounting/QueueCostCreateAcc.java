/*
 * Runs as a queue job for one month. It reads every row marked 结转中, sums the given month's costs,
 * and books them through FinancialDocument. It then walks the same rows again to stamp or reset
 * each one. The job reports success when the voucher was written or there was nothing to book.
 */
package site.obvoro.common.finance.accounting;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.queue.AbstractObjectQueue;

import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinancialDocument;
import site.obvoro.common.finance.accounting.entity.QueueCostAccEntity;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.core.AccBaseImpl;
import site.obvoro.common.finance.entity.TAccType;
import site.obvoro.common.trade.entity.StockAccTotalEntity.AccNoEnum;

/**
 * Turns the month's finished production costs (t_stock_acc_total rows marked 结转中) into one
 * voucher: the finished goods go into stock (库存商品) out of production cost (生产成本). The rows
 * then carry the voucher number and are marked 已结转; rows of other months left marked 结转中 go
 * back to what they were.
 */
public class QueueCostCreateAcc extends AbstractObjectQueue<QueueCostAccEntity> {
    public static final String TABLE = "t_stock_acc_total";

    @Override
    public boolean execute(IHandle handle, QueueCostAccEntity data) {
        String ym = data.getYm();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", TABLE);
        // Rows of every month are read, not only those of ym, so the second pass can also settle
        // rows of other months.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("to_acc_", AccNoEnum.结转中.ordinal()).build();
        query.open();

        double total = 0;
        while (query.fetch()) {
            // A row of ym counts with its three costs added: amount_ 100, work_amount_ 20 and
            // make_amount_ 5 give 125.
            if (ym.equals(query.getString("ym_")))
                total += query.getDouble("amount_") + query.getDouble("work_amount_") + query.getDouble("make_amount_");
        }
        total = Utils.roundTo(total, -2);

        String accNo = "";
        // A zero total books nothing and leaves accNo empty.
        if (total != 0) {
            FinancialDocument doc = Application.getBean(handle, FinancialDocument.class);
            AccBaseImpl acc = AccBaseFactory.get(handle);
            String desc = String.format("%s-完工入库成本结转", ym);
            doc.setSubject("完工入库成本结转");
            doc.setTB(TBType.FT.name());
            // The voucher is dated the last day of the month.
            doc.setTBDate(new Datetime(ym).toMonthEof().toFastDate());
            // Both lines carry the same total, so the sides balance and saveToBook does not refuse
            // them.
            doc.addRecord(AccBaseImpl.accDr, acc.ACC_1405(), total, "", "", "", desc, 0.0);
            doc.addRecord(AccBaseImpl.accCr, acc.ACC_5001(), total, "", "", "", desc, 0.0);
            if (doc.saveToBook(1, TAccType.记账凭证))
                accNo = doc.getAccNo();
        }

        // A row of ym gets the voucher number and 已结转 only when a voucher was written. Any other
        // row becomes 已结转 if it already holds a number, and 未结转 if it does not.
        query.first();
        while (!query.eof()) {
            query.edit();
            if (ym.equals(query.getString("ym_")) && !Utils.isEmpty(accNo)) {
                query.setValue("ac_no_", accNo);
                query.setValue("to_acc_", AccNoEnum.已结转.ordinal());
            } else {
                boolean done = !Utils.isEmpty(query.getString("ac_no_"));
                query.setValue("to_acc_", (done ? AccNoEnum.已结转 : AccNoEnum.未结转).ordinal());
            }
            query.post();
            query.next();
        }
        // False only when there was a total but saveToBook refused it; by then the rows have
        // already been reset.
        return !Utils.isEmpty(accNo) || total == 0;
    }

}
