/*
 * Queue task that recalculates one month's stock cost for each part and warehouse, or for a single
 * part when one is given. It collects opening stock and amount, the month's cost adjustments and
 * the month's posted bill lines into one shared map keyed by part and warehouse. It then hands
 * that map to QueueCostTotal to write the totals, and afterwards rewrites the per-line detail rows
 * using inup_ read from the same map entries, so the detail step must stay after writeTotals.
 */
package site.obvoro.common.pdm.bo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.EnableStockCostCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.cost.QueueCostTotal;
import site.obvoro.common.finance.cost.StockCostTotalData;
import site.obvoro.common.stock.entity.StockCWListEntity;

/**
 * 存货成本月结（月加权平均，见 QueueCostTotal），按商品与仓别计算，不计未纳入成本计算的仓别；未启用存货成本按仓别计算时各仓合为“总仓”。
 * 期初取存货期初 t_stock_init_cost（上月为期初年月时）或上月结存，进货加权价计入当月成本调整 t_stock_cost_adjust；领料、出库单与销售一样按此
 * 单价出库。结果写入 t_stock_cost_total，各单据明细的成本写入 t_stock_cost_detail；指定商品时只计算该商品
 */
public class QueueStockCostTotal extends AbstractObjectQueue<StockCostTotalData> {
    private static final String ALL_CW = "总仓";

    @Override
    public boolean execute(IHandle handle, StockCostTotalData data) {
        String ym = data.getYm();
        String partCode = data.getPartCode();
        // bof is the first day of ym, and lastYm is the month before it: a March ym gives
        // February.
        Datetime bof = new Datetime(ym).toMonthBof();
        String lastYm = bof.inc(Datetime.DateType.Month, -1).getYearMonth();
        int pointUP = CostCalMethod.getPoint(handle);
        boolean byCW = EnableStockCostCWCode.isOn(handle);
        // Warehouses whose UseCost_ is not TRUE, including null, are left out of every step below.
        Set<String> noCostCW = EntityMany.open(handle, StockCWListEntity.class).stream()
                .filter(item -> !Boolean.TRUE.equals(item.getUseCost_())).map(StockCWListEntity::getCode_)
                .collect(Collectors.toSet());
        Map<String, Map<String, Double>> items = new LinkedHashMap<>();

        // 期初：存货期初，或上月结存
        MysqlQuery initYm = new MysqlQuery(handle);
        initYm.add("select ym_ from %s", "t_stock_init_cost");
        initYm.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        initYm.setMaximum(1);
        initYm.openReadonly();
        // Opening balances come from the init table only when the previous month is exactly the
        // init month. Otherwise they come from last month's rows in QueueCostTotal.TABLE.
        boolean fromInit = !initYm.eof() && lastYm.equals(initYm.getString("ym_"));
        MysqlQuery init = new MysqlQuery(handle);
        init.add("select part_code_,cw_code_,stock_,amount_ from %s",
                fromInit ? "t_stock_init_cost" : QueueCostTotal.TABLE);
        var where = init.addWhere().eq("corp_no_", handle.getCorpNo());
        // Only the totals table is filtered by month.
        if (!fromInit)
            where.eq("ym_", lastYm);
        if (!Utils.isEmpty(partCode))
            where.eq("part_code_", partCode);
        where.build();
        init.openReadonly();
        while (init.fetch()) {
            if (noCostCW.contains(init.getString("cw_code_")))
                continue;
            // Without per-warehouse costing, every row folds into the single ALL_CW key, so 10
            // units in warehouse A and 5 in B sum to 15 opening units.
            String cwCode = byCW ? init.getString("cw_code_") : ALL_CW;
            Map<String, Double> item = QueueCostTotal.item(items, init.getString("part_code_"), cwCode);
            item.merge("init_stock_", init.getDouble("stock_"), Double::sum);
            item.merge("init_amount_", init.getDouble("amount_"), Double::sum);
        }

        // 当月成本调整
        MysqlQuery adjust = new MysqlQuery(handle);
        adjust.add("select part_code_,cw_code_,amount_ from %s", QueueCostTotal.ADJUST_TABLE);
        where = adjust.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", ym);
        if (!Utils.isEmpty(partCode))
            where.eq("part_code_", partCode);
        where.build();
        adjust.openReadonly();
        while (adjust.fetch()) {
            if (noCostCW.contains(adjust.getString("cw_code_")))
                continue;
            String cwCode = byCW ? adjust.getString("cw_code_") : ALL_CW;
            QueueCostTotal.item(items, adjust.getString("part_code_"), cwCode).merge("adjust_amount_",
                    adjust.getDouble("amount_"), Double::sum);
        }

        // 当月已生效的单据
        List<DataRow> lines = QueueCostTotal.billLines(handle, bof, bof.toMonthEof(), TBType.AB, TBType.BG,
                TBType.BC, TBType.BE, TBType.AG, TBType.AI, TBType.BA, TBType.BO);
        // && binds tighter than ||, so a line is dropped when a part filter is set and differs, or
        // when its warehouse is excluded, even with no part filter.
        lines.removeIf(line -> !Utils.isEmpty(partCode) && !partCode.equals(line.getString("PartCode_"))
                || noCostCW.contains(line.getString("CWCode_")));
        for (DataRow line : lines) {
            // The warehouse is rewritten on the line itself, so the detail loop below looks up the
            // same map key.
            line.setValue("CWCode_", byCW ? line.getString("CWCode_") : ALL_CW);
            QueueCostTotal.addLine(QueueCostTotal.item(items, line.getString("PartCode_"), line.getString("CWCode_")),
                    line);
        }
        QueueCostTotal.writeTotals(handle, ym, partCode, items, pointUP);

        // 单据明细的成本：进货与进货退回按单据金额，其余按进货加权价
        MysqlQuery detail = new MysqlQuery(handle);
        detail.add("select * from %s", "t_stock_cost_detail");
        where = detail.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", ym);
        if (!Utils.isEmpty(partCode))
            where.eq("part_code_", partCode);
        where.build();
        // Existing detail rows for the month, and for the part if one is given, are removed first,
        // so a rerun does not duplicate them.
        detail.open();
        while (!detail.eof())
            detail.delete();
        for (DataRow line : lines) {
            String tb = line.getString("TB_");
            double num = line.getDouble("Num_");
            // AB and BG lines are costed at their own amount: an amount of 100 over 4 units gives
            // a unit cost of 25. A zero quantity falls back to inup_.
            boolean byPrice = TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb);
            double amount = line.getDouble("Amount_");
            double inup = QueueCostTotal.item(items, line.getString("PartCode_"), line.getString("CWCode_"))
                    .get("inup_");
            detail.append();
            detail.setValue("corp_no_", handle.getCorpNo());
            detail.setValue("ym_", ym);
            detail.setValue("tb_no_", line.getString("TBNo_"));
            detail.setValue("it_", line.getInt("It_"));
            detail.setValue("part_code_", line.getString("PartCode_"));
            detail.setValue("cw_code_", line.getString("CWCode_"));
            detail.setValue("num_", num);
            detail.setValue("cost_inup_", byPrice && num != 0 ? Utils.roundTo(amount / num, -4) : inup);
            // Other lines cost quantity times inup_, rounded to two decimals: 3 units at 12.3456
            // give 37.04.
            detail.setValue("cost_amount_", byPrice ? amount : Utils.roundTo(num * inup, -2));
            detail.post();
        }
        return true;
    }
}
