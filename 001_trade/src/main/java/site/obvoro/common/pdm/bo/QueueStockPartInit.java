/*
 * Builds opening balances for the month before data.getYm(). Type 1 imports warehouse stock into
 * t_stock_init_cost; any other type rebuilds t_stock_part_init from materials already issued to
 * unfinished production order lines. QueueStockPartCost reads t_stock_part_init under the previous
 * month's ym, so running both for the same ym lines up. Each path first deletes all of the
 * company's rows in its table, so only one opening set exists.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

/**
 * 存货与生产成本期初，年月为期初年月的次月，期初记于期初年月：type 为 1 时（存货期初导入）将期初年月各纳入成本计算仓别的月末库存（StockNum）
 * 以商品进货价计价写入 t_stock_init_cost；否则计算年月之前已领用、尚未完工的生产订单（MK）材料，以领料成本计价写入期初明细
 * t_stock_part_init，期初入库数量为此前的报工数量
 */
public class QueueStockPartInit extends AbstractObjectQueue<StockPartCostData> {

    @Override
    public boolean execute(IHandle handle, StockPartCostData data) {
        Datetime monthBof = new Datetime(data.getYm()).toMonthBof();
        // For a calculation month of May, initYm is April: the opening is stored under the month
        // before.
        String initYm = monthBof.inc(Datetime.DateType.Month, -1).getYearMonth();
        if (data.getType() == 1)
            return importStock(handle, initYm);

        // Removes every opening row of the company, whatever its ym, before rebuilding.
        MysqlQuery init = new MysqlQuery(handle);
        init.add("select * from %s", "t_stock_part_init");
        init.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        init.open();
        while (!init.eof())
            init.delete();

        MysqlQuery issue = new MysqlQuery(handle);
        issue.add("select b.OrdNo_,b.OrdIt_,b.PartCode_,sum(b.Num_) as Num_,sum(b.Num_*b.CostUP_) as Amount_,");
        issue.add("max(ob.PartCode_) as MakePart_,max(ob.Num_) as MakeNum_");
        issue.add("from %s h", "TranC2H");
        issue.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        issue.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.TBNo_=b.OrdNo_ and ob.It_=b.OrdIt_", "OrdB");
        // Only final issue slips dated before the calculation month and order lines not finished
        // (Finish_ 0) count. Quantities and amounts are summed per order line and material.
        issue.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", true).lt("h.TBDate_", monthBof)
                .eq("ob.Finish_", 0).build();
        issue.add("group by b.OrdNo_,b.OrdIt_,b.PartCode_");
        issue.openReadonly();
        while (issue.fetch()) {
            init.append();
            init.setValue("corp_no_", handle.getCorpNo());
            init.setValue("ym_", initYm);
            init.setValue("tb_no_", issue.getString("OrdNo_"));
            init.setValue("it_", issue.getInt("OrdIt_"));
            init.setValue("part_code_", issue.getString("MakePart_"));
            init.setValue("make_num_", issue.getDouble("MakeNum_"));
            init.setValue("ba_code_", issue.getString("PartCode_"));
            init.setValue("init_num_", issue.getDouble("Num_"));
            init.setValue("init_amount_", Utils.roundTo(issue.getDouble("Amount_"), -2));
            // The cumulative reported quantity before the calculation month, from the shared
            // report query. The order line is passed as text.
            init.setValue("total_num_", QueueStockPartCost.reportNum(handle, issue.getString("OrdNo_"),
                    issue.getString("OrdIt_"), null, monthBof));
            init.post();
        }
        return true;
    }

    /**
     * Values each cost-counted warehouse's stock at the part's purchase price InUP_. Example:
     * stock 12 at 2.5 gives 30.
     */
    private boolean importStock(IHandle handle, String initYm) {
        MysqlQuery init = new MysqlQuery(handle);
        init.add("select * from %s", "t_stock_init_cost");
        init.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        init.open();
        while (!init.eof())
            init.delete();

        MysqlQuery stock = new MysqlQuery(handle);
        stock.add("select s.PartCode_,s.CWCode_,s.Stock_,p.Desc_,p.Spec_,p.Unit_,p.InUP_ from %s s", "StockNum");
        stock.add("inner join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
        stock.add("inner join %s cw on cw.CorpNo_=s.CorpNo_ and cw.Code_=s.CWCode_", "StockCWList");
        // Reads StockNum at initYm only, skipping zero stock and warehouses whose UseCost_ is
        // false. Parts or warehouses missing from PartInfo or StockCWList drop out through the
        // inner joins.
        stock.addWhere().eq("s.CorpNo_", handle.getCorpNo()).eq("s.YM_", initYm).neq("s.Stock_", 0)
                .eq("cw.UseCost_", true).build();
        stock.openReadonly();
        while (stock.fetch()) {
            init.append();
            init.setValue("corp_no_", handle.getCorpNo());
            init.setValue("ym_", initYm);
            init.setValue("part_code_", stock.getString("PartCode_"));
            init.setValue("desc_", stock.getString("Desc_"));
            init.setValue("spec_", stock.getString("Spec_"));
            init.setValue("unit_", stock.getString("Unit_"));
            init.setValue("cw_code_", stock.getString("CWCode_"));
            init.setValue("stock_", stock.getDouble("Stock_"));
            init.setValue("inup_", stock.getDouble("InUP_"));
            init.setValue("amount_", Utils.roundTo(stock.getDouble("Stock_") * stock.getDouble("InUP_"), -2));
            init.post();
        }
        return true;
    }
}
