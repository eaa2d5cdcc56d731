/*
 * Queue job that rebuilds opening cost for an account set. It deletes all of the set's t_init_cost
 * rows first. It then sums Stocknum month-end stock over all warehouses per part for the month
 * before the requested one, and writes one row per part. Each row is valued at PartInfo.InUP_,
 * with the amount rounded to the set's price precision and the other cost parts left at 0.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.core.entity.Stocknum;
import site.obvoro.common.pdm.bo.StockPartCostData;

/**
 * 导入系统初始库存为成本期初：以成本期初年月（计算年月的上一月）各商品的月结库存（各仓合计），
 * 按商品进价写入成本期初表（t_init_cost），期初日期为计算年月的第一天；原有的期初记录先删除
 */
@Component
@Description("导入成本期初库存")
public class QueueInitCost extends AbstractObjectQueue<StockPartCostData> {

    @Override
    public boolean execute(IHandle handle, StockPartCostData data) {
        // For a calculation month of May, tbDate is May 1 and stock is read from April's month-end
        // rows.
        Datetime tbDate = new Datetime(data.getYm()).toMonthBof();
        String stockYm = tbDate.inc(Datetime.DateType.Month, -1).getYearMonth();
        int pointUP = CostCalMethod.getPoint(handle);

        MysqlQuery init = new MysqlQuery(handle);
        init.add("select * from %s", "t_init_cost");
        init.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        init.open();
        // delete moves to the next row, so this loop ends once the set has no rows left; rows for
        // every date are removed, not just tbDate.
        while (!init.eof())
            init.delete();

        MysqlQuery stock = new MysqlQuery(handle);
        // The inner join drops parts missing from PartInfo. With one PartInfo row per part, max()
        // simply carries its InUP_ through the group by.
        stock.add("select s.PartCode_,sum(s.Stock_) as Stock_,max(pi.InUP_) as InUP_ from %s s", Stocknum.TABLE);
        stock.add("inner join %s pi on pi.CorpNo_=s.CorpNo_ and pi.Code_=s.PartCode_", "PartInfo");
        stock.addWhere().eq("s.CorpNo_", handle.getCorpNo()).eq("s.YM_", Integer.parseInt(stockYm)).build();
        stock.add("group by s.PartCode_");
        stock.openReadonly();
        while (stock.fetch()) {
            double num = stock.getDouble("Stock_");
            double inup = stock.getDouble("InUP_");
            init.append();
            init.setValue("corp_no_", handle.getCorpNo());
            init.setValue("part_code_", stock.getString("PartCode_"));
            init.setValue("tb_date_", tbDate.toFastDate());
            init.setValue("stock_", num);
            init.setValue("part_oriup_", inup);
            init.setValue("work_oriup_", 0);
            init.setValue("charge_oriup_", 0);
            init.setValue("other_oriup_", 0);
            // For example, 3 units at 1.2345 with a precision of 2 gives 3.7035, stored as 3.70.
            init.setValue("amount_", Utils.roundTo(num * inup, pointUP));
            init.post();
        }
        return true;
    }
}
