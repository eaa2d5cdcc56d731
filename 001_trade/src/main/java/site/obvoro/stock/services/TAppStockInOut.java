/*
 * Sums the amount and cost of effective BE and AI bills for the company within the date range from
 * the input head, then appends one output row with both amounts and a profit that subtracts the
 * returns' margin from the sales' margin.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 进出库统计
 */
@Component
@Scope("prototype")
public class TAppStockInOut extends CustomService {

    /** 期间内已生效零售单（BE）金额 OutAmount_、零售退货单（AI）金额 BackAmount_，与零售毛利 Profit_（扣除成本） */
    public boolean getBEAmount() {
        DataRow headIn = dataIn().head();
        // Index 0 holds the BE totals and index 1 the AI totals, in the same order as sources.
        double[] amount = new double[2];
        double[] cost = new double[2];
        String[][] sources = {{"TranB2H", "TranB2B", "BE"}, {"TranB2H", "TranB2B", "AI"}};
        for (int i = 0; i < sources.length; i++) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select ifnull(sum(b.OriAmount_),0) as Amount_,ifnull(sum(b.Num_*b.CostUP_),0) as Cost_ from %s h", sources[i][0]);
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", sources[i][1]);
            // Status_ 1 keeps only effective bills, and toDayEnd on the upper date includes the
            // whole last day.
            ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", sources[i][2]).eq("h.Status_", 1)
                    .between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd()).build();
            ds.openReadonly();
            amount[i] = ds.getDouble("Amount_");
            cost[i] = ds.getDouble("Cost_");
        }
        dataOut().append();
        dataOut().setValue("OutAmount_", amount[0]);
        dataOut().setValue("BackAmount_", amount[1]);
        // Example: sales of 1000 at cost 600 and returns of 200 at cost 120 give
        // (1000-600)-(200-120)=320.
        dataOut().setValue("Profit_", (amount[0] - cost[0]) - (amount[1] - cost[1]));
        return true;
    }
}
