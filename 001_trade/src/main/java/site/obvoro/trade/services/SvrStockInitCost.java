/*
 * Maintains stock costing data: opening costs per part and warehouse, monthly cost adjustments,
 * workshop labor and overhead allocation, part cost worksheets, overhead carry-forward vouchers
 * and cost charge types. Query methods build SQL or entity filters limited to the session's
 * corporation, apply optional filters from headIn and often fill extra display columns after the
 * query runs. Write methods check required fields, load the target entity by key and insert,
 * update or delete it. The heavy calculations are not done here: importProcess, importPart,
 * importInit, createAcc and costCalculate only validate and add a job to a local queue. The
 * charge-type methods total amounts per month and department and pass them to modifyProcessTotal,
 * which rewrites the department totals and redistributes them over the detail rows.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.EnableStockCostCWCode;
import site.obvoro.common.admin.options.corp.StockCostYearMonth;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Productcost;
import site.obvoro.common.core.entity.Stocknum;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.FinancialDocument;
import site.obvoro.common.finance.accounting.QueueCostCreateAcc;
import site.obvoro.common.finance.accounting.entity.QueueCostAccEntity;
import site.obvoro.common.finance.core.AccBaseImpl;
import site.obvoro.common.finance.cost.StockCostTotalData;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.TAccType;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.pdm.bo.QueueStockCostTotal;
import site.obvoro.common.pdm.bo.QueueStockPartCost;
import site.obvoro.common.pdm.bo.QueueStockPartInit;
import site.obvoro.common.pdm.bo.QueueStockProcessCost;
import site.obvoro.common.pdm.bo.StockPartCostData;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.trade.entity.CostChargeTypeEntity;
import site.obvoro.common.trade.entity.MakeChargeCarryEntity;
import site.obvoro.common.trade.entity.StockAccTotalEntity;
import site.obvoro.common.trade.entity.StockCostAdjustEntity;
import site.obvoro.common.trade.entity.StockCostTotalEntity;
import site.obvoro.common.trade.entity.StockInitCostEntity;
import site.obvoro.common.trade.entity.StockPartAdjustEntity;
import site.obvoro.common.trade.entity.StockPartDetailEntity;
import site.obvoro.common.trade.entity.StockPartInitEntity;
import site.obvoro.common.trade.entity.StockProcessDetailEntity;
import site.obvoro.common.trade.entity.StockProcessTotalEntity;

/**
 * Spring bean whose public methods act as service entry points; each one takes the session handle
 * and returns a DataSet, with state 1 or setOk marking success.
 */
@Component
@LastModified(name = "王明", date = "2024-01-31")
public class SvrStockInitCost implements IService {

    // 存货期初 start
    public DataSet search(IHandle handle, DataRow headIn) {
        // Lists opening cost rows joined to the part master so description, spec, unit, brand and
        // class come from PartInfo and not from the cost row.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.inup_,t.stock_,t.ym_,t.amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.cw_code_");
        ds.add("from %s t", "t_stock_init_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        // The keyword conditions go into the group returned by AND() and are joined with or(), so
        // one keyword matches part code, description or spec.
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("t.desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("t.spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            // The class path is split on "->"; for example "Metal->Bolt" filters Class1_ = Metal
            // and Class2_ = Bolt, and any level past the third is ignored.
            var partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                where.eq("p.Class1_", partClass[0]);
            if (partClass.length > 1)
                where.eq("p.Class2_", partClass[1]);
            if (partClass.length > 2)
                where.eq("p.Class3_", partClass[2]);
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("cw_code_")) {
            where.eq("t.cw_code_", headIn.getString("cw_code_"));
        }
        // Any non-empty inup_ value, whatever it is, restricts the list to rows whose unit cost is
        // 0.
        if (headIn.hasValue("inup_")) {
            where.eq("t.inup_", 0);
        }
        // maxRecord caps how many rows the query returns.
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Returns the adjustment rows of one month for one part, across all warehouses, taking the
     * keys "ym" and "code" rather than the column names.
     */
    public DataSet downloadAdjust(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,t.unit_,t.ym_,t.amount_,t.cw_code_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.remark_");
        ds.add("from %s t", "t_stock_cost_adjust");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.eq("t.ym_", headIn.getString("ym"));
        where.eq("t.part_code_", headIn.getString("code"));
        where.build();
        ds.openReadonly();
        // An empty result stops with a validation error instead of returning an empty set.
        DataValidateException.stopRun("未查询到数据！", ds.eof());
        return ds.setOk();
    }

    /**
     * Overwrites the amount of existing opening cost rows and recomputes their unit cost from the
     * stored stock; rows can't be created here, only changed.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        while (dataIn.fetch()) {
            // Rounding precision for amounts and unit costs comes from the company's cost
            // calculation setting.
            int pointUP = CostCalMethod.getPoint(handle);
            var partCode = dataIn.getString("part_code_");
            var cwCode = dataIn.getString("cw_code_");
            DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
            DataValidateException.stopRun("仓别不允许为空！", Utils.isEmpty(cwCode));
            // Opening costs are keyed by part code then warehouse; a missing key stops the whole
            // call with a WorkingException.
            var entity = EntityOne.open(handle, StockInitCostEntity.class, partCode, cwCode);
            entity.isEmptyThrow(() -> new WorkingException(String.format("商品编号 %s 不存在", partCode)));
            entity.update(item -> {
                // The amount is rounded before the unit cost is derived from it, so the unit cost
                // is based on the rounded amount.
                item.setAmount_(Utils.roundTo(dataIn.getDouble("amount_"), pointUP));
                // The unit cost is derived from amount over stock. Example: 100 over 8 gives 12.5.
                // A stock of 0 gives a unit cost of 0.
                item.setInup_(item.getStock_() == 0 ? 0d : Utils.roundTo(item.getAmount_() / item.getStock_(), pointUP));
            });
        }
        return new DataSet().setState(1);
    }

    // 存货期初 end

    // 成本调整 start
    public DataSet searchAdjust(IHandle handle, DataRow headIn) {
        // Same filter pattern as search, but over the cost adjustment table, with an extra month
        // filter.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,t.unit_,t.ym_,t.amount_,t.cw_code_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.remark_");
        ds.add("from %s t", "t_stock_cost_adjust");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("t.desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("t.spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            var partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                where.eq("p.Class1_", partClass[0]);
            if (partClass.length > 1)
                where.eq("p.Class2_", partClass[1]);
            if (partClass.length > 2)
                where.eq("p.Class3_", partClass[2]);
        }
        if (headIn.hasValue("ym_")) {
            where.eq("t.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("cw_code_")) {
            where.eq("t.cw_code_", headIn.getString("cw_code_"));
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    @DataValidates({
            @DataValidate(value = "part_code_", name = "商品编号", message = "商品编号不能为空"),
            @DataValidate(value = "ym_", name = "成本年月", message = "成本年月不能为空")
    })
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        var partCode = headIn.getString("part_code_");
        var ym = headIn.getString("ym_");
        var cwCode = headIn.getString("cw_code_");
        int pointUP = CostCalMethod.getPoint(handle);
        // Runs the business-close check for the month before anything is looked up or written.
        TAppACLockedSet.checkBusinessColse(handle, ym);
        // When per-warehouse costing is off, every adjustment is stored under "总仓"; when it is on,
        // the warehouse must exist and be flagged as part of cost calculation.
        if (!EnableStockCostCWCode.isOn(handle)) {
            cwCode = "总仓";
        } else {
            var entityCWCode = EntityOne.open(handle, StockCWListEntity.class, cwCode);
            entityCWCode.isEmptyThrow(() -> new DataValidateException("该仓别不存在！"));
            if (!entityCWCode.get().getUseCost_()) {
                throw new DataValidateException(String.format("仓别 %s 没有纳入成本计算，不需要添加成本调整明细！", cwCode));
            }
        }
        // cwCode is reassigned above, so the lambda below needs this effectively final copy.
        String cwCode1 = cwCode;
        var amount = headIn.getDouble("amount_");
        var remark = headIn.getString("remark_");
        // The part must exist because its description, spec and unit are copied into the
        // adjustment row.
        var entityPart = EntityOne.open(handle, PartinfoEntity.class, partCode);
        entityPart.isEmptyThrow(() -> new WorkingException(String.format("商品编号 %s 不存在！", partCode)));
        // Adjustments are keyed by month, part and warehouse; an existing key is rejected,
        // otherwise orElseInsert creates the row.
        var entity = EntityOne.open(handle, StockCostAdjustEntity.class, ym, partCode, cwCode);
        entity.isPresentThrow(() -> new DataValidateException("该成本调整金额明细已存在"));
        entity.orElseInsert(item -> {
            item.setPart_code_(partCode);
            item.setYm_(ym);
            item.setCw_code_(cwCode1);
            item.setDesc_(entityPart.get().getDesc_());
            item.setSpec_(entityPart.get().getSpec_());
            item.setUnit_(entityPart.get().getUnit_());
            // Only the amount is rounded; the remark is stored as given.
            item.setAmount_(Utils.roundTo(amount, pointUP));
            item.setRemark_(remark);
        });
        return new DataSet().setState(1);
    }

    /**
     * Updates only the amount of existing adjustment rows; part, month and warehouse identify the
     * row and are not changed.
     */
    public DataSet saveCostAdjust(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        while (dataIn.fetch()) {
            var partCode = dataIn.getString("part_code_");
            var ym = dataIn.getString("ym_");
            var cwCode = dataIn.getString("cw_code_");
            var amount = dataIn.getDouble("amount_");
            int pointUP = CostCalMethod.getPoint(handle);
            DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
            DataValidateException.stopRun("成本年月不允许为空！", Utils.isEmpty(ym));
            DataValidateException.stopRun("仓别不允许为空！", Utils.isEmpty(cwCode));
            // Each row is checked against the business-close state of its own month, so one batch
            // can span several months.
            TAppACLockedSet.checkBusinessColse(handle, ym);
            // The warehouse code is used exactly as sent, with no mapping to "总仓".
            var entity = EntityOne.open(handle, StockCostAdjustEntity.class, ym, partCode, cwCode);
            entity.isEmptyThrow(() -> new WorkingException(String.format("商品编号 %s 不存在", partCode)));
            entity.update(item -> item.setAmount_(Utils.roundTo(amount, pointUP)));
        }
        return new DataSet().setState(1);
    }

    @DataValidates({
            @DataValidate(value = "part_code_", name = "商品编号", message = "商品编号不能为空"),
            @DataValidate(value = "ym_", name = "成本年月", message = "成本年月不能为空"),
            @DataValidate(value = "cw_code_", name = "仓别", message = "仓别不能为空")
    })
    public DataSet deleteCostAdjust(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        var partCode = headIn.getString("part_code_");
        var ym = headIn.getString("ym_");
        var cwCode = headIn.getString("cw_code_");
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        DataValidateException.stopRun("成本年月不允许为空！", Utils.isEmpty(ym));
        DataValidateException.stopRun("仓别不允许为空！", Utils.isEmpty(cwCode));
        TAppACLockedSet.checkBusinessColse(handle, ym);
        var entity = EntityOne.open(handle, StockCostAdjustEntity.class, ym, partCode, cwCode);
        entity.isEmptyThrow(() -> new WorkingException(String.format("商品编号 %s 不存在", partCode)));
        entity.delete();
        return new DataSet().setState(1);
    }
    // 成本调整 end

    // 存货明细 start
    public DataSet searchDetail(IHandle handle, DataRow headIn) throws WorkingException {
        // Lists cost detail rows per source document and then splits the signed quantity into
        // positive inNum_ and outNum_ columns for display.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.cost_inup_,t.num_,t.ym_,t.cost_amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.cw_code_,t.tb_no_,t.it_");
        ds.add("from %s t", "t_stock_cost_detail");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            var partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                where.eq("p.Class1_", partClass[0]);
            if (partClass.length > 1)
                where.eq("p.Class2_", partClass[1]);
            if (partClass.length > 2)
                where.eq("p.Class3_", partClass[2]);
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("cw_code_")) {
            where.eq("t.cw_code_", headIn.getString("cw_code_"));
        }
        if (headIn.hasValue("ym_")) {
            where.eq("t.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.like("t.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("tb_")) {
            where.like("t.tb_no_", headIn.getString("tb_"));
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.add("order by t.part_code_");
        ds.openReadonly();
        // Each row is rewritten in memory after the query; the returned set carries the added
        // columns.
        while (ds.fetch()) {
            // The first two characters of tb_no_ are read as the document type; TBType.of maps
            // them to the cases below.
            var tb = ds.getString("tb_no_").substring(0, 2);
            // 入库数量、出库数量均以正值显示
            switch (TBType.of(tb)) {
                // 入库数量正负值同时存在，负值按出库处理
                case AE, AL, AH -> {
                    if (ds.getDouble("num_") < 0) {
                        ds.setValue("outNum_", ds.getDouble("num_") * -1);
                        ds.setValue("cost_amount_", ds.getDouble("cost_amount_") * -1);
                    } else {
                        ds.setValue("inNum_", ds.getDouble("num_"));
                    }
                }
                // 入库数量默认为正值
                case AB, AI, AG, AO, AD, AM ->
                    ds.setValue("inNum_", ds.getDouble("num_"));
                // 出库数量为正值
                case BG, BC, BE, BO, BR, BI ->
                    ds.setValue("outNum_", ds.getDouble("num_"));
                // This type is the mirror of the first case: a positive quantity is outgoing, and
                // a negative one becomes incoming with the cost sign flipped.
                case BA -> {
                    if (ds.getDouble("num_") < 0) {
                        ds.setValue("inNum_", ds.getDouble("num_") * -1);
                        ds.setValue("cost_amount_", ds.getDouble("cost_amount_") * -1);
                    } else {
                        ds.setValue("outNum_", ds.getDouble("num_"));
                    }
                }
                // One row with a type not listed stops the whole query, so a new document type
                // must be added here before it can appear in the cost detail.
                default -> throw new WorkingException("该单别不存在！");
            }
        }
        return ds.setState(1);
    }
    // 存货明细 end

    // 成本结存 start
    public DataSet searchTotal(IHandle handle, DataRow headIn) {
        // Lists month-end cost balances with per-type quantity and amount columns and then
        // compares each balance's unit cost against a reference price.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.SupCode_,p.Unit_,t.inup_,t.stock_,t.ym_,t.amount_,t.init_stock_,");
        ds.add("t.init_inup_,t.init_amount_,t.WAP_,t.num_AB_,t.amount_AB_,t.num_BC_,t.amount_BC_,t.num_BE_,");
        ds.add("t.amount_BE_,t.num_BG_,t.amount_BG_,t.cost_amount_BG_,t.num_AG_,t.amount_AG_,t.cost_amount_AG_,");
        ds.add("t.num_AI_,t.amount_AI_,t.cost_amount_AI_,t.num_AO_,t.amount_AO_,t.num_BO_,t.amount_BO_,p.Brand_,");
        ds.add("p.Class1_,p.Class2_,p.Class3_,t.cw_code_,t.num_AE_,t.amount_AE_,t.adjust_amount_,p.InUP_ as part_inup_,");
        ds.add("t.num_BA_,t.amount_BA_,t.num_AD_,t.amount_AD_,t.num_BI_,t.amount_BI_,t.num_AL_,t.amount_AL_,");
        ds.add("t.num_BR_,t.amount_BR_,t.num_AH_,t.amount_AH_,p.BomLevel_");
        ds.add("from %s t", "t_stock_cost_total");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("PartSource_")) {
            where.eq("p.PartSource_", headIn.getInt("PartSource_"));
        }
        if (headIn.hasValue("partClass")) {
            var partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                where.eq("p.Class1_", partClass[0]);
            if (partClass.length > 1)
                where.eq("p.Class2_", partClass[1]);
            if (partClass.length > 2)
                where.eq("p.Class3_", partClass[2]);
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("cw_code_")) {
            where.eq("t.cw_code_", headIn.getString("cw_code_"));
        }
        if (headIn.hasValue("ym_")) {
            where.eq("t.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.openReadonly();
        // Collects the distinct part codes of the result so reference costs can be fetched in one
        // query.
        var partCode = ds.records().stream().map(m -> m.getString("part_code_")).distinct().toList();
        DataSet dataSet = new DataSet();
        if (!Utils.isEmpty(partCode)) {
            // Finds the most recent month in Productcost by sorting on YM_ descending and keeping
            // one row.
            var where1 = SqlWhere.create(handle, Productcost.class);
            where1.sqlText().setMaximum(1);
            var sqlText = where1.build().add("order by YM_ desc");
            var entity = EntityOne.open(handle, Productcost.class, sqlText);
            if (entity.isPresent()) {
                // Loads that month's Productcost rows for just the listed parts; if Productcost is
                // empty, dataSet stays empty and no reference cost is applied.
                var entity1 = EntityMany.open(handle, Productcost.class,
                        where2 -> {
                            where2.eq("YM_", entity.get().getYM_());
                            where2.in("PartCode_", partCode);
                        });
                dataSet = entity1.dataSet();
            }

        }

        while (ds.fetch()) {
            // 100 is the default difference, used when the balance unit cost is 0 and no ratio can
            // be taken.
            double differenceInup = 100;
            // For BomLevel_ 0 the reference is the part master price with the supplier's tax
            // removed; for example 113 with tax rate 0.13 gives 100.
            if (ds.getInt("BomLevel_") == 0) {
                if (!Utils.isEmpty(ds.getString("SupCode_"))) {
                    EntityOne<SupInfoEntity> entity = EntityOne.open(handle, SupInfoEntity.class, ds.getString("SupCode_"));
                    if (entity.isPresent())
                        ds.setValue("part_inup_", Utils.roundTo(ds.getDouble("part_inup_") / (1 + entity.get().getTaxRate_()), -4));
                }
            } else {
                // For other BOM levels the reference is TotalUP_ from the latest Productcost
                // month, if that part is there.
                if (!dataSet.eof() && dataSet.locate("PartCode_", ds.getString("part_code_")))
                    ds.setValue("part_inup_", dataSet.getString("TotalUP_"));
            }
            // The difference is |reference - unit cost| / unit cost as a percentage, capped at
            // 100; for example reference 110 and unit cost 100 give 10.
            if (ds.getDouble("inup_") != 0) {
                var num = Utils.roundTo(Math.abs(ds.getDouble("part_inup_") - ds.getDouble("inup_")), -4);
                differenceInup = Utils.roundTo(num / ds.getDouble("inup_") * 100, -2);
                differenceInup = differenceInup > 100 ? 100 : differenceInup;
            }
            ds.setValue("difference_inup_", differenceInup);
            // With a difference_inup_ threshold, rows at or below it are removed, leaving only
            // parts whose cost differs by more than the threshold.
            if (headIn.hasValue("difference_inup_") && differenceInup <= headIn.getDouble("difference_inup_"))
                ds.delete();
        }
        return ds.setState(1);
    }
    // 结存 end

    // 车间报工计算 start
    public DataSet searchProcessDetail(IHandle handle, DataRow headIn) {
        // Lists workshop report detail rows joined to their report headers so the header's
        // WorkType_ can be shown and filtered.
        var ds = new MysqlQuery(handle);
        ds.add("select d.part_code_,d.desc_ as Desc_,d.spec_ as Spec_,d.unit_,d.num_,d.ym_,d.share_num_,");
        ds.add("d.tb_no_,d.it_,d.dept_code_,d.dept_name_,d.ord_no_,d.ord_it_,h.WorkType_,d.work_amount_,d.make_amount_");
        ds.add("from %s d", "t_stock_process_detail");
        ds.add("inner join %s h on d.corp_no_=h.CorpNo_ and d.tb_no_=h.TBNo_", "ProDayH");
        var where = ds.addWhere();
        where.eq("d.corp_no_", handle.getCorpNo());
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("d.part_code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("d.desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("d.spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("ym_")) {
            where.eq("d.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.eq("d.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("dept_code_")) {
            where.eq("d.dept_code_", headIn.getString("dept_code_"));
        }
        if (headIn.hasValue("WorkType_")) {
            where.eq("h.WorkType_", headIn.getString("WorkType_"));
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.add("order by d.part_code_");
        ds.openReadonly();
        return ds.setState(1);
    }

    // 导入车间数据操作
    public DataSet importProcess(IHandle handle, DataRow headIn) throws DataValidateException {
        // Only checks the month and queues the workshop import job; the import itself runs in
        // QueueStockProcessCost.
        DataValidateException.stopRun("计算年月为空，请重新选择计算年月!", !headIn.hasValue("ym_"));
        var ym = headIn.getString("ym_");
        var queue = new QueueStockProcessCost();
        queue.appendToLocal(handle, new StockPartCostData(ym));
        return new DataSet().setState(1);
    }

    // 重新计算报工单
    public DataSet importPart(IHandle handle, DataRow headIn) throws DataValidateException {
        // Queues recalculation of report costs for a month, refusing months at or before the
        // opening month of the part cost worksheet.
        DataValidateException.stopRun("计算年月为空，请重新选择计算年月!", !headIn.hasValue("ym_"));
        var ym = headIn.getString("ym_");
        Datetime time = null;
        var startTime = new Datetime(ym).toMonthBof();
        // Any single opening worksheet row is read for its month, so all opening rows are expected
        // to share one month.
        var entityInit = EntityOne.open(handle, StockPartInitEntity.class, where -> {
            where.sqlText().setMaximum(1);
        });
        if (entityInit.isPresent()) {
            time = new Datetime(String.valueOf(entityInit.get().getYm_()));
            // A difference of 0 or less months is rejected; for example opening 202401 with ym
            // 202401 gives 0 and stops here.
            if (startTime.subtract(DateType.Month, time) <= 0) {
                throw new DataValidateException("计算年月小于或等于期初年月，无法计算！");
            }
        }
        var queue = new QueueStockPartCost();
        var data = new StockPartCostData(ym);
        // time stays null when no opening rows exist, and the job receives that null as its
        // initial time.
        data.setInitTime(time);
        queue.appendToLocal(handle, data);
        return new DataSet().setState(1);
    }

    // 初始化报工数据
    public DataSet importInit(IHandle handle, DataRow headIn) throws DataValidateException {
        // Queues initialisation of report cost data for the month after the configured stock cost
        // month; for example 202312 gives 202401.
        var type = headIn.getInt("type");
        var initYm = StockCostYearMonth.getYearMonth(handle);
        if (Utils.isEmpty(initYm))
            throw new DataValidateException("存货成本年月为空，请在系统参数设置中设置成本年月");
        var ym = new Datetime(initYm).inc(DateType.Month, 1).getYearMonth();
        var queue = new QueueStockPartInit();
        var data = new StockPartCostData(ym);
        data.setType(type);
        queue.appendToLocal(handle, data);
        return new DataSet().setState(1);
    }
    // 修改汇总数据，装配明细数据
    public DataSet modifyProcessDetail(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        // Runs in one transaction: share points are saved first, then every affected department's
        // totals and allocations are rebuilt before commit.
        try (Transaction tx = new Transaction(handle)) {
            var pointUP = CostCalMethod.getPoint(handle);
            var data = new DataSet();
            while (dataIn.fetch()) {
                // tb_no_ arrives as "document-sequence"; for example "PD001-3" gives document
                // PD001 and sequence 3.
                var arr = dataIn.getString("tb_no_").split("-");
                var tbNo = arr[0];
                var it = arr[1];
                var ym = dataIn.getString("ym_");
                var shareNum = dataIn.getDouble("share_num_");
                DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
                DataValidateException.stopRun("单序不允许为空！", Utils.isEmpty(it));
                DataValidateException.stopRun("分摊点数不允许为负数！", shareNum < 0);
                var entity = EntityOne.open(handle, StockProcessDetailEntity.class, ym, tbNo, it);
                entity.isEmptyThrow(() -> new DataValidateException(String.format("报工单号 %s 的单序 %s 不存在", tbNo, it)));
                entity.update(item -> {
                    item.setShare_num_(shareNum);
                });
                // Records each distinct month and department touched, so each department is
                // rebuilt once even if many of its rows changed.
                if (!data.locate("ym_;dept_code_", entity.get().getYm_(), entity.get().getDept_code_())) {
                    data.append();
                    data.setValue("ym_", entity.get().getYm_());
                    data.setValue("dept_code_", entity.get().getDept_code_());
                }
            }
            while (data.fetch()) {
                var ym = data.getString("ym_");
                var deptCode = data.getString("dept_code_");
                var entityDetail = EntityMany.open(handle, StockProcessDetailEntity.class, where -> {
                    where.eq("ym_", ym);
                    where.eq("dept_code_", deptCode);
                });
                // The total share counts every detail row of the department and month, including
                // rows not in dataIn.
                var totalNum = entityDetail.stream().mapToDouble(m -> m.getShare_num_()).sum();
                var entityTotal = EntityOne.open(handle, StockProcessTotalEntity.class, ym, deptCode);
                entityTotal.isEmptyThrow(() -> new DataValidateException(String.format("年月 %s 的部门 %s 不存在", ym, deptCode)));
                entityTotal.update(item -> {
                    item.setTotal_num_(totalNum);
                    // With a positive total share the rates are cost per share point; for example
                    // labor 1000 over 8 points gives 125. A zero total gives zero rates.
                    if (item.getTotal_num_() > 0) {
                        item.setLabor_cost_rate_(Utils.roundTo(item.getLabor_cost_() / item.getTotal_num_(), -2));
                        item.setMake_cost_rate_(Utils.roundTo(item.getMake_cost_() / item.getTotal_num_(), -2));
                    } else {
                        item.setLabor_cost_rate_(0.0);
                        item.setMake_cost_rate_(0.0);
                    }
                });
                var total = entityTotal.get();
                var sumLaborAmount = 0.0;
                var sumMakeAmount = 0.0;
                var max = entityDetail.size();
                var i = 1;
                for (var item : entityDetail) {
                    // Each row gets cost / total share × its share points, the same allocation
                    // modifyProcessTotal uses.
                    double workAmount = Utils.roundTo(total.getLabor_cost_() / total.getTotal_num_() * item.getShare_num_(), pointUP);
                    double makeAmount = Utils.roundTo(total.getMake_cost_() / total.getTotal_num_() * item.getShare_num_(), pointUP);
                    var cenNumWork = Utils.roundTo(sumLaborAmount + workAmount, -4);
                    var cenNumMake = Utils.roundTo(sumMakeAmount + makeAmount, -4);
                    // The last row, or any row whose running sum would reach the total, gets the
                    // remainder instead; with labor 90 and shares 1, 2, 3 the rows get 15, 30 and
                    // 45, so the parts always add up to the total.
                    if (i < max && cenNumWork < total.getLabor_cost_()) {
                        item.setWork_amount_(workAmount);
                        sumLaborAmount = cenNumWork;
                    } else {
                        item.setWork_amount_(Utils.roundTo(total.getLabor_cost_() - sumLaborAmount, -4));
                        sumLaborAmount = total.getLabor_cost_();
                    }
                    if (i < max && cenNumMake < total.getMake_cost_()) {
                        item.setMake_amount_(makeAmount);
                        sumMakeAmount = cenNumMake;
                    } else {
                        item.setMake_amount_(Utils.roundTo(total.getMake_cost_() - sumMakeAmount, -4));
                        sumMakeAmount = total.getMake_cost_();
                    }
                    // Each detail row is posted one by one inside the open transaction.
                    item.post();
                    i++;
                }
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    // 制造费用/人工费用分摊计算
    public DataSet searchProcessTotal(IHandle handle, DataRow headIn) {
        // Lists department totals of labor and manufacturing cost with their per-share rates.
        var ds = new MysqlQuery(handle);
        ds.add("select ym_,dept_code_,dept_name_,total_num_,labor_cost_,make_cost_,ba_cost_,labor_cost_rate_,make_cost_rate_");
        ds.add("from %s", "t_stock_process_total");
        var where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("ym_")) {
            where.eq("ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("dept_code_")) {
            where.eq("dept_code_", headIn.getString("dept_code_"));
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.openReadonly();
        // Each registered SvrStockInitCost_ProcessTotalImpl plugin gets the result and requested
        // month and can add or change fields before it is returned.
        var pluginsList = PluginsFactory.getPluginsList(handle, SvrStockInitCost_ProcessTotalImpl.class);
        pluginsList.forEach(plugins -> {
            plugins.searchField(handle, ds, headIn.getString("ym_"));
        });
        return ds.setState(1);
    }

    // 修改汇总数据，装配明细数据
    public DataSet modifyProcessTotal(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Sets labor and manufacturing cost for department totals, recomputes the rates and
        // spreads both costs over the department's detail rows. It opens no transaction, so the
        // charge-type methods that call it keep it inside theirs.
        var pointUP = CostCalMethod.getPoint(handle);
        while (dataIn.fetch()) {
            var ym = dataIn.getString("ym_");
            var deptCode = dataIn.getString("dept_code_");
            var laborCost = dataIn.getDouble("labor_cost_");
            var makeCost = dataIn.getDouble("make_cost_");
            // Negative costs are rejected before anything for the row is written.
            DataValidateException.stopRun("年月不允许为空！", Utils.isEmpty(ym));
            DataValidateException.stopRun("部门代码不允许为空！", Utils.isEmpty(deptCode));
            DataValidateException.stopRun("工费不允许为负数！", laborCost < 0);
            DataValidateException.stopRun("制造费用不允许为负数！", makeCost < 0);
            var entity = EntityOne.open(handle, StockProcessTotalEntity.class, ym, deptCode);
            // When a department has no total row, that row is skipped and the later rows in
            // dataIn are still processed.
            if (entity.isEmpty())
                continue;
            entity.update(item -> {
                item.setLabor_cost_(laborCost);
                item.setMake_cost_(makeCost);
                // Rates follow the same rule as in modifyProcessDetail: cost over total share when
                // positive, otherwise 0.
                if (item.getTotal_num_() > 0) {
                    item.setLabor_cost_rate_(Utils.roundTo(item.getLabor_cost_() / item.getTotal_num_(), -2));
                    item.setMake_cost_rate_(Utils.roundTo(item.getMake_cost_() / item.getTotal_num_(), -2));
                } else {
                    item.setLabor_cost_rate_(0.0);
                    item.setMake_cost_rate_(0.0);
                }
            });
            // The totals are read back after the update, so the allocation below uses the new
            // costs.
            var total = entity.get();
            var sumLaborAmount = 0.0;
            var sumMakeAmount = 0.0;
            // Detail rows are loaded only after the totals are saved, and every row of the
            // department and month is reallocated.
            var entityDetail = EntityMany.open(handle, StockProcessDetailEntity.class, where -> {
                where.eq("ym_", ym);
                where.eq("dept_code_", deptCode);
            });
            var max = entityDetail.size();
            var i = 1;
            for (var item : entityDetail) {
                // Per-row amount is cost / total share × share points; see the worked example in
                // modifyProcessDetail.
                double workAmount = Utils.roundTo(total.getLabor_cost_() / total.getTotal_num_() * item.getShare_num_(), pointUP);
                double makeAmount = Utils.roundTo(total.getMake_cost_() / total.getTotal_num_() * item.getShare_num_(), pointUP);
                var cenNumWork = Utils.roundTo(sumLaborAmount + workAmount, -4);
                var cenNumMake = Utils.roundTo(sumMakeAmount + makeAmount, -4);
                // The remainder rule keeps the sum of row amounts equal to the department cost
                // despite rounding.
                if (i < max && cenNumWork < total.getLabor_cost_()) {
                    item.setWork_amount_(workAmount);
                    sumLaborAmount = cenNumWork;
                } else {
                    item.setWork_amount_(Utils.roundTo(total.getLabor_cost_() - sumLaborAmount, -4));
                    sumLaborAmount = total.getLabor_cost_();
                }
                if (i < max && cenNumMake < total.getMake_cost_()) {
                    item.setMake_amount_(makeAmount);
                    sumMakeAmount = cenNumMake;
                } else {
                    item.setMake_amount_(Utils.roundTo(total.getMake_cost_() - sumMakeAmount, -4));
                    sumMakeAmount = total.getMake_cost_();
                }
                item.post();
                i++;
            }
        }
        return new DataSet().setState(1);
    }

    // 计算报工单
    public DataSet searchPartTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        // Lists the part cost worksheet of one month and adds the opening unit cost and the unit
        // cost of received goods.
        DataValidateException.stopRun("查询年月不允许为空！", !headIn.hasValue("ym_"));
        var ds = new MysqlQuery(handle);
        ds.add("select t.ym_,t.tb_no_,t.it_,t.part_code_,t.make_num_,t.init_amount_,t.init_work_amount_,");
        ds.add("t.init_make_amount_,t.amount_,t.work_amount_,t.make_amount_,t.end_amount_,t.end_work_amount_,");
        ds.add("t.end_make_amount_,t.in_num_,t.total_num_,t.in_amount_,t.finish_,p.Desc_,p.Spec_,p.Unit_");
        ds.add("from %s t", "t_stock_part_total");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("p.Code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("ym_")) {
            where.eq("t.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.eq("t.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.add("order by t.tb_no_ desc");
        ds.openReadonly();
        // The month's cost balances are loaded once and located by part code for each worksheet
        // row.
        var dataSet = EntityQuery.findDataSet(handle, StockCostTotalEntity.class,
                where1 -> where1.eq("ym_", headIn.getString("ym_")));
        int pointUP = CostCalMethod.getPoint(handle);
        while (ds.fetch()) {
            // locate matches on part code only, so with per-warehouse balances the first matching
            // warehouse row is used.
            if (dataSet.locate("part_code_", ds.getString("part_code_"))) {
                ds.setValue("init_inup_", dataSet.getDouble("init_inup_"));
                // The received unit cost is received amount over received quantity, for example
                // 250 over 10 gives 25, and is 0 when nothing was received.
                ds.setValue("in_inup_", ds.getDouble("in_num_") == 0 ? 0 : Utils.roundTo(ds.getDouble("in_amount_") / ds.getDouble("in_num_"), pointUP));
            }
        }
        return ds.setState(1);
    }

    // 计算报工单明细
    public DataSet searchPartDetail(IHandle handle, DataRow headIn) {
        // Lists worksheet detail rows with two joins to the part master: p1 for the finished part
        // and p2 for the consumed material.
        var ds = new MysqlQuery(handle);
        ds.add("select t.ym_,t.tb_no_,t.it_,t.part_code_,t.make_num_,t.ba_code_,t.ba_num_,t.init_ba_num_,");
        ds.add("t.amount_,p1.Desc_,p1.Spec_,p1.Unit_,p2.Desc_ as BADesc_,t.finish_,t.init_ba_amount_,t.end_ba_amount_,");
        ds.add("p2.Spec_ as BASpec_,p2.Unit_ as BAUnit_,t.in_amount_,t.in_num_,t.total_num_,t.end_ba_num_");
        ds.add("from %s t", "t_stock_part_detail");
        ds.add("inner join %s p1 on p1.CorpNo_=t.corp_no_ and p1.Code_=t.part_code_", "PartInfo");
        ds.add("inner join %s p2 on p2.CorpNo_=t.corp_no_ and p2.Code_=t.ba_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("p1.Code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p1.Desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p1.Spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("ba_code_")) {
            // The material keyword gets its own AND() group, so it must match together with the
            // finished-part keyword when both are given.
            search.AND().like("p2.Code_", headIn.getString("ba_code_"), LinkOptionEnum.All).or()
                    .like("p2.Desc_", headIn.getString("ba_code_"), LinkOptionEnum.All).or()
                    .like("p2.Spec_", headIn.getString("ba_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("ym_")) {
            where.eq("t.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.eq("t.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        // The free-text search is trimmed and matched against code, description and spec of both
        // parts and against the document number.
        if (headIn.hasValue("search_text_")) {
            var searchText = headIn.getString("search_text_").trim();
            where.AND().like("p1.Code_", searchText, LinkOptionEnum.All).or()
                    .like("p1.Desc_", searchText, LinkOptionEnum.All).or()
                    .like("p1.Spec_", searchText, LinkOptionEnum.All).or()
                    .like("p2.Code_", searchText, LinkOptionEnum.All).or()
                    .like("p2.Desc_", searchText, LinkOptionEnum.All).or()
                    .like("p2.Spec_", searchText, LinkOptionEnum.All).or()
                    .like("t.tb_no_", searchText, LinkOptionEnum.All);
        }
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    // 修改报工单期初明细
    public DataSet savePartInit(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        // Sets the opening amount of existing worksheet opening rows, keyed by document, sequence
        // and material code.
        int pointUP = CostCalMethod.getPoint(handle);
        while (dataIn.fetch()) {
            var tbNo = dataIn.getString("tb_no_");
            var it = dataIn.getString("it_");
            var baCode = dataIn.getString("ba_code_");
            var initAmount = dataIn.getDouble("init_amount_");
            DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("单序不允许为空！", Utils.isEmpty(it));
            // Unlike document and sequence, the material code is not checked for empty before the
            // lookup.
            var entity = EntityOne.open(handle, StockPartInitEntity.class, tbNo, it, baCode);
            entity.isEmptyThrow(() -> new WorkingException(String.format("订单 %s-%s 材料 %s 的明细不存在 ", tbNo, it, baCode)));
            entity.update(item -> {
                item.setInit_amount_(Utils.roundTo(initAmount, pointUP));
            });
        }
        return new DataSet().setState(1);
    }

    // 计算期初汇总
    public DataSet searchPartInit(IHandle handle, DataRow headIn) {
        // Lists worksheet opening rows with names for both the finished part and the material from
        // two part-master joins.
        var ds = new MysqlQuery(handle);
        ds.add("select t.ym_,t.tb_no_,t.it_,t.part_code_,t.make_num_,t.ba_code_,t.init_num_,t.init_amount_,");
        ds.add("t.total_num_,p1.Spec_,p1.Unit_,p1.Desc_,p2.Spec_ as BASpec_,p2.Unit_ as BAUnit_,p2.Desc_ as BADesc_");
        ds.add("from %s t", "t_stock_part_init");
        ds.add("inner join %s p1 on p1.CorpNo_=t.corp_no_ and p1.Code_=t.part_code_", "PartInfo");
        ds.add("inner join %s p2 on p2.CorpNo_=t.corp_no_ and p2.Code_=t.ba_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        if (headIn.hasValue("tb_no_")) {
            where.eq("t.tb_no_", headIn.getString("tb_no_"));
        }
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("p1.Code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p1.Desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p1.Spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("ba_code_")) {
            search.AND().like("p2.Code_", headIn.getString("ba_code_"), LinkOptionEnum.All).or()
                    .like("p2.Desc_", headIn.getString("ba_code_"), LinkOptionEnum.All).or()
                    .like("p2.Spec_", headIn.getString("ba_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.add("order by t.tb_no_ desc");
        ds.openReadonly();
        return ds.setState(1);
    }

    // 成本调整金额明细
    public DataSet searchPartAdjust(IHandle handle, DataRow headIn) throws DataValidateException {
        // Reads worksheet adjustment rows of one month through the entity layer and then fills
        // display columns for both part codes.
        DataValidateException.stopRun("成本年月不允许为空！", !headIn.hasValue("ym_"));
        var ds = EntityQuery.findDataSet(handle, StockPartAdjustEntity.class, where -> {
            if (headIn.hasValue("ym_")) {
                where.eq("ym_", headIn.getString("ym_"));
            }
            if (headIn.hasValue("tb_no_")) {
                where.eq("tb_no_", headIn.getString("tb_no_"));
            }
            if (headIn.hasValue("part_code_")) {
                where.eq("part_code_", headIn.getString("part_code_"));
            }
            if (headIn.hasValue("ba_code_")) {
                where.eq("ba_code_", headIn.getString("ba_code_"));
            }
            if (headIn.hasValue("maxRecord")) {
                where.sqlText().setMaximum(headIn.getInt("maxRecord"));
            }
        }).disableStorage();
        // All part-master rows are loaded as a batch so each lookup below needs no further query.
        var partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        while (ds.fetch()) {
            var part = partBatch.get(ds.getString("part_code_"));
            // Parts missing from the master leave their display columns unset rather than failing.
            if (part.isPresent()) {
                ds.setValue("Desc_", part.get().getDesc_());
                ds.setValue("Spec_", part.get().getSpec_());
                ds.setValue("Unit_", part.get().getUnit_());
            }
            var baPart = partBatch.get(ds.getString("ba_code_"));
            if (baPart.isPresent()) {
                ds.setValue("BADesc_", baPart.get().getDesc_());
                ds.setValue("BASpec_", baPart.get().getSpec_());
                ds.setValue("BAUnit_", baPart.get().getUnit_());
            }
        }
        return ds.setState(1);
    }

    // 计算材料明细
    public DataSet searchMK(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("成本年月不允许为空！", !headIn.hasValue("ym_"));
        // Same pattern as searchPartAdjust, applied to worksheet material detail rows.
        var ds = EntityQuery.findDataSet(handle, StockPartDetailEntity.class, where -> {
            if (headIn.hasValue("ym_")) {
                where.eq("ym_", headIn.getString("ym_"));
            }
            if (headIn.hasValue("tb_no_")) {
                where.eq("tb_no_", headIn.getString("tb_no_"));
            }
            if (headIn.hasValue("part_code_")) {
                where.eq("part_code_", headIn.getString("part_code_"));
            }
            if (headIn.hasValue("ba_code_")) {
                where.eq("ba_code_", headIn.getString("ba_code_"));
            }
            if (headIn.hasValue("maxRecord")) {
                where.sqlText().setMaximum(headIn.getInt("maxRecord"));
            }
        }).disableStorage();
        var partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        while (ds.fetch()) {
            var part = partBatch.get(ds.getString("part_code_"));
            if (part.isPresent()) {
                ds.setValue("Desc_", part.get().getDesc_());
                ds.setValue("Spec_", part.get().getSpec_());
                ds.setValue("Unit_", part.get().getUnit_());
            }
            var baPart = partBatch.get(ds.getString("ba_code_"));
            if (baPart.isPresent()) {
                ds.setValue("BADesc_", baPart.get().getDesc_());
                ds.setValue("BASpec_", baPart.get().getSpec_());
                ds.setValue("BAUnit_", baPart.get().getUnit_());
            }
        }
        return ds.setState(1);
    }

    /**
     * Adds worksheet adjustment rows for the month in the input head, each starting with amount 0;
     * the amount is set later with modifyPartAdjust.
     */
    public DataSet appendPartAdjust(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        DataValidateException.stopRun("成本年月不允许为空！", !dataIn.head().hasValue("ym_"));
        var ym = dataIn.head().getString("ym_");
        // All adjustment rows of the month are loaded once and used for the duplicate check on
        // document, sequence and material.
        var entity = EntityMany.open(handle, StockPartAdjustEntity.class, ym);
        while (dataIn.fetch()) {
            var tbNo = dataIn.getString("tb_no_");
            var it = dataIn.getString("it_");
            var partCode = dataIn.getString("part_code_");
            var baCode = dataIn.getString("ba_code_");
            DataValidateException.stopRun("订单单号不允许为空！", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("订单单序不允许为空！", Utils.isEmpty(it));
            DataValidateException.stopRun("成品料号不允许为空！", Utils.isEmpty(partCode));
            DataValidateException.stopRun("材料料号不允许为空！", Utils.isEmpty(baCode));
            if (entity.dataSet().locate("tb_no_;it_;ba_code_", tbNo, it, baCode)) {
                throw new DataValidateException(String.format("订单 %s-%s 的材料 %s 已加入调整明细，请不要重复添加！", tbNo, it, baCode));
            } else {
                entity.insert(item -> {
                    // Month and sequence are parsed as integers, so a non-numeric value stops with
                    // a NumberFormatException.
                    item.setYm_(Integer.parseInt(ym));
                    item.setTb_no_(tbNo);
                    item.setIt_(Integer.valueOf(it));
                    item.setPart_code_(partCode);
                    item.setBa_code_(baCode);
                    item.setAmount_(0d);
                });
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Deletes one worksheet adjustment row, keyed by month, document, sequence and material.
     */
    public DataSet deletePartAdjust(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        var ym = headIn.getString("ym_");
        var tbNo = headIn.getString("tb_no_");
        var it = headIn.getString("it_");
        var baCode = headIn.getString("ba_code_");
        DataValidateException.stopRun("成本年月不允许为空！", Utils.isEmpty(ym));
        DataValidateException.stopRun("订单单号不允许为空！", Utils.isEmpty(tbNo));
        DataValidateException.stopRun("订单单序不允许为空！", Utils.isEmpty(it));
        DataValidateException.stopRun("材料料号不允许为空！", Utils.isEmpty(baCode));
        var entity = EntityOne.open(handle, StockPartAdjustEntity.class, ym, tbNo, it, baCode);
        entity.isEmptyThrow(() -> new WorkingException(String.format("订单 %s-%s 的材料 %s 不存在，无法删除！", tbNo, it, baCode)));
        entity.delete();
        return new DataSet().setState(1);
    }

    public DataSet modifyPartAdjust(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        // Updates adjustment amounts in one transaction, so one missing row rolls back the whole
        // batch.
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                var ym = dataIn.getString("ym_");
                var tbNo = dataIn.getString("tb_no_");
                var it = dataIn.getString("it_");
                var baCode = dataIn.getString("ba_code_");
                var amount = dataIn.getDouble("amount_");
                DataValidateException.stopRun("成本年月不允许为空！", Utils.isEmpty(ym));
                DataValidateException.stopRun("订单单号不允许为空！", Utils.isEmpty(tbNo));
                DataValidateException.stopRun("订单单序不允许为空！", Utils.isEmpty(it));
                DataValidateException.stopRun("材料料号不允许为空！", Utils.isEmpty(baCode));
                var entity = EntityOne.open(handle, StockPartAdjustEntity.class, ym, tbNo, it, baCode);
                entity.isEmptyThrow(() -> new DataValidateException(String.format("订单 %s-%s 的材料 %s 不存在，无法修改！", tbNo, it, baCode)));
                entity.update(item -> {
                    // The amount is stored as sent, without the rounding other writers apply.
                    item.setAmount_(amount);
                });
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Lists rows waiting for or done with voucher posting, filterable by posting status through
     * the AccNoEnum values.
     */
    public DataSet searchAcc(IHandle handle, DataRow headIn) {
        var ds = new MysqlQuery(handle);
        ds.add("select t.ym_,t.tb_no_,t.it_,t.part_code_,t.num_,p.Desc_,p.Spec_,p.Unit_,");
        ds.add("t.amount_,t.work_amount_,t.make_amount_,t.ac_no_,t.to_acc_");
        ds.add("from %s t", "t_stock_acc_total");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("p.Code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("to_acc_")) {
            where.eq("t.to_acc_", headIn.getEnum("to_acc_", StockAccTotalEntity.AccNoEnum.class));
        }
        if (headIn.hasValue("ym_")) {
            where.eq("t.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.eq("t.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    public DataSet createAcc(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        // Marks all posting rows of a month as in progress and queues the voucher job.
        try (var tx = new Transaction(handle)) {
            var query = new MysqlQuery(handle);
            query.add("select * from %s", "t_stock_acc_total");
            var where = query.addWhere();
            where.eq("corp_no_", handle.getCorpNo());
            where.eq("to_acc_", StockAccTotalEntity.AccNoEnum.结转中.ordinal());
            where.build();
            query.openReadonly();
            // Any row of the company still in progress, from any month, blocks a new run.
            if (!query.eof())
                throw new DataValidateException(String.format("队列已有 %s 条数据在结转中，不要重复结转", query.size()));
            var satEamy = EntityMany.open(handle, StockAccTotalEntity.class,
                    where1 -> where1.eq("ym_", headIn.getString("ym_")));
            // Every row of the requested month is marked as in progress and committed before the
            // queue job is added. The job then sees the committed flags.
            satEamy.updateAll(item -> item.setTo_acc_(StockAccTotalEntity.AccNoEnum.结转中));
            tx.commit();
            new QueueCostCreateAcc()
                    .appendToLocal(handle, new QueueCostAccEntity(headIn.getString("ym_")));

        }
        return new DataSet().setState(1);
    }

    /**
     * Checks the month against the opening cost month, queues the stock cost calculation and
     * optionally messages the user.
     */
    public DataSet costCalculate(IHandle handle, DataRow headIn)
            throws DataValidateException, UserNotFindException {
        var ym = headIn.getString("ym_");
        var isTask = headIn.getBoolean("isTask");
        var startTime = new Datetime(ym).toMonthBof();
        var partCode = headIn.getString("part_code_");
        // Any single opening cost row is read for its month, so all opening rows are expected to
        // share one month.
        var entityInit = EntityOne.open(handle, StockInitCostEntity.class, where -> {
            where.sqlText().setMaximum(1);
        });
        String initYm = "";
        if (entityInit.isPresent()) {
            initYm = entityInit.get().getYm_();
            var initTime = new Datetime(initYm);
            // Months at or before the opening month are rejected; for example opening 202401 and
            // ym 202401 stop here.
            if (startTime.subtract(DateType.Month, initTime) <= 0) {
                throw new DataValidateException(String.format("计算年月 %s 小于或等于期初年月 %s，无法计算", ym, initYm));
            }
        }
        // part_code_ is passed to the job as given and may be empty.
        new QueueStockCostTotal().appendToLocal(handle, new StockCostTotalData(ym, partCode));
        // Scheduled runs set isTask and get no start message.
        if (!isTask) {
            new MVDefaultSender(handle.getUserCode(), "存货成本计算",
                    "已开始进行存货成本计算，计算完成后，系统会自动发消息给您").send(handle);
        }
        return new DataSet().setState(1);
    }
    /**
     * 获取部门结转明细，展示部门对应的[贷方科目][借方科目][发生额]
     *
     * @apiNote <ul><li>dept_code_：部门编码 -> 用于首次加载部门转结列表，非必填</li>
     *          <li>cr_acc_code_：贷方科目 -> 用于科目切换的联动查询，非必填</li>
     *          <li>dr_acc_code_：借方科目 -> 用于科目切换的联动查询，非必填</li>
     *          <li>ym_：月份 -> 用于联动查询部门的[发生额]，非科目切换时必填</li></ul>
     *
     * @param handle sess 句柄
     * @param headIn ：数据来源
     * @return 部门结转明细
     * @throws DataValidateException 管控错误
     * @throws DataQueryException 查询错误
     **/
    public DataSet searchMakeAcc(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // ym_ 仅在非科目切换下，进行的筛选门控
        var ym = headIn.getString("ym_");
        // Edits that send isModify skip the month requirement and, later, the amount lookup.
        if (!headIn.hasValue("isModify"))
            DataValidateException.stopRun("年月不允许为空！", Utils.isEmpty(ym));

        // 查询制造费用结转原始数据
        var entityMany = EntityMany.open(handle, MakeChargeCarryEntity.class, where2 -> {
            // 按部门、贷方科目、借方科目筛选
            if (headIn.hasValue("dept_code_"))
                where2.eq("dept_code_", headIn.getString("dept_code_"));
            if (headIn.hasValue("cr_acc_code_"))
                where2.eq("cr_acc_code_", headIn.getString("cr_acc_code_"));
            if (headIn.hasValue("dr_acc_code_"))
                where2.eq("dr_acc_code_", headIn.getString("dr_acc_code_"));
        });
        // 筛选所有部门+贷方科目（发生额统一在从 ac_accounting_obj_amount 查询出来，并比对进行赋值）
        var deptCodes = new ArrayList<String>();
        var crAccCodes = new ArrayList<String>();
        // The lists collect one entry per carry-forward row and may hold duplicates; they only
        // feed the IN filters below.
        for (var item : entityMany) {
            deptCodes.add(item.getDept_code_());
            crAccCodes.add(item.getCr_acc_code_());
        }
        MysqlQuery mq = null;
        if (!headIn.hasValue("isModify") && !Utils.isEmpty(deptCodes) && !Utils.isEmpty(crAccCodes)) {
            // 查询对应的年月以及部门代码+会计科目+对应金额，插补至列表
            mq = new MysqlQuery(handle);
            // The amount is the month's movement, end minus opening balance; for example opening
            // 1000 and end 1500 give 500.
            mq.add("select d.Code_,d.ObjCode_,a.acc_code_,(end_amount_-init_amount_) as amount_");
            mq.add("from %s d", "dept");
            // Departments are linked to accounting amounts through their accounting object code,
            // not their department code.
            mq.add("inner join %s a on d.CorpNo_=a.corp_no_ and d.ObjCode_=a.code_",
                    "ac_accounting_obj_amount");
            var where = mq.addWhere();
            where.eq("d.CorpNo_", handle.getCorpNo()).eq("a.ym_", ym).in("d.Code_", deptCodes);
            where.in("a.acc_code_", crAccCodes).build();
            mq.openReadonly();
        }

        // 开始插补
        var ds = entityMany.dataSet().setReadonly(false);
        // Department rows are loaded as a batch, and unknown codes get the default returned by
        // getOrDefault.
        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        while (ds.fetch()) {
            var deptName = deptList.getOrDefault(DeptEntity::getName_, ds.getString("dept_code_"));
            var deptObjCode = deptList.getOrDefault(DeptEntity::getObjCode_, ds.getString("dept_code_"));
            // Account names are looked up per row through FinanceTools, one call for the credit
            // account and one for the debit account.
            ds.setValue("cr_acc_name_", FinanceTools.GetAccName(handle, ds.getString("cr_acc_code_")));
            ds.setValue("dr_acc_name_", FinanceTools.GetAccName(handle, ds.getString("dr_acc_code_")));
            ds.setValue("dept_name_", deptName);
            ds.setValue("dept_obj_code_", deptObjCode);
            // 门控 mq 必须建立，才允许进行插补
            if (mq != null && mq.locate("Code_;acc_code_", ds.getString("dept_code_"), ds.getString("cr_acc_code_"))) {
                // Rows without a matching account movement keep the amount already in the
                // carry-forward row.
                ds.setValue("amount_", mq.getDouble("amount_"));
            }
        }
        return ds.setState(1);
    }
    /**
     * 追加制造费用结转 -部门结转明细 -单条记录
     *
     * @apiNote <ul><li>dept_code_：部门编码 -> 手动输入</li>
     *          <li>cr_acc_code_：贷方科目 -> 手动输入</li>
     *          <li>dr_acc_code_：借方科目 -> 手动输入</li></ul>
     *
     * @param handle sess 句柄
     * @param headIn ：数据来源
     * @return 结果
     * @throws DataValidateException 管控错误
     * @throws WorkingException 查询错误
     **/
    public DataSet appendCarryRecord(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        var deptCode = headIn.getString("dept_code_");
        var crAccCode = headIn.getString("cr_acc_code_");
        var drAccCode = headIn.getString("dr_acc_code_");
        DataValidateException.stopRun("部门不允许为空！", Utils.isEmpty(deptCode));
        DataValidateException.stopRun("贷方科目代码不允许为空！", Utils.isEmpty(crAccCode));
        DataValidateException.stopRun("借方科目代码不允许为空！", Utils.isEmpty(drAccCode));
        // Carry-forward rows are keyed by department, credit account and debit account; the same
        // triple can't be added twice.
        var entity = EntityOne.open(handle, MakeChargeCarryEntity.class, deptCode, crAccCode, drAccCode);
        entity.isPresentThrow(() -> new DataValidateException("记录已存在，不允许重复添加！"));
        entity.orElseInsert(item -> {
            item.setDept_code_(deptCode);
            item.setCr_acc_code_(crAccCode);
            item.setDr_acc_code_(drAccCode);
        });
        return new DataSet().setState(1);
    }
    /**
     * 更新制造费用结转 -原始单条记录
     *
     * <p>[部门代码]+[贷方科目]+[借方科目]的组合不允许重复</p>
     *
     * @apiNote <ul><li>UID_：记录编号 -> 由 searchMakeAcc 填入，记录了原始数据的唯一编码</li>
     *          <li>dept_code_：部门编码 -> 手动输入</li>
     *          <li>cr_acc_code_：贷方科目 -> 手动输入</li>
     *          <li>dr_acc_code_：借方科目 -> 手动输入</li></ul>
     *
     * @param handle sess 句柄
     * @param headIn ：数据来源
     * @return 结果
     * @throws DataValidateException 管控错误
     * @throws WorkingException 查询错误
     **/
    public DataSet modifyCarryRecord(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Renames a carry-forward row found by UID_ to a new department and account triple.
        var uid = headIn.getString("UID_");
        var deptCode = headIn.getString("dept_code_");
        var crAccCode = headIn.getString("cr_acc_code_");
        var drAccCode = headIn.getString("dr_acc_code_");

        DataValidateException.stopRun("部门不允许为空！", Utils.isEmpty(deptCode));
        DataValidateException.stopRun("贷方科目代码不允许为空！", Utils.isEmpty(crAccCode));
        DataValidateException.stopRun("借方科目代码不允许为空！", Utils.isEmpty(drAccCode));

        var entity = EntityOne.open(handle, MakeChargeCarryEntity.class, where -> where.eq("UID_", uid))
                .isEmptyThrow(() -> new DataValidateException("记录不存在！"));
        // The duplicate check runs only when the triple changes, so saving a row unchanged doesn't
        // trip over itself.
        if (!entity.get().getDept_code_().equals(deptCode)
                || !entity.get().getCr_acc_code_().equals(crAccCode)
                || !entity.get().getDr_acc_code_().equals(drAccCode))
            EntityOne.open(handle, MakeChargeCarryEntity.class, deptCode, crAccCode, drAccCode)
                    .isPresentThrow(() -> new DataValidateException("该记录已经存在，不允许重复登记"));
        // 过关后，才能进行原始单条记录的修改
        entity.update(item-> {
            item.setDept_code_(deptCode);
            item.setCr_acc_code_(crAccCode);
            item.setDr_acc_code_(drAccCode);
        });
        return new DataSet().setState(1);
    }
    /**
     * 删除制造费用结转 -原始单条记录
     *
     * @apiNote <ul><li>dept_code_：部门编码 -> 手动输入</li>
     *          <li>cr_acc_code_：贷方科目 -> 手动输入</li>
     *          <li>dr_acc_code_：借方科目 -> 手动输入</li></ul>
     *
     * @param handle sess 句柄
     * @param headIn ：数据来源
     * @return 结果
     * @throws DataValidateException 管控错误
     * @throws WorkingException 查询错误
     **/
    public DataSet deleteCarryRecord(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Deletes a carry-forward row found by its triple rather than by UID_.
        var deptCode = headIn.getString("dept_code_");
        var crAccCode = headIn.getString("cr_acc_code_");
        var drAccCode = headIn.getString("dr_acc_code_");
        DataValidateException.stopRun("部门不允许为空！", Utils.isEmpty(deptCode));
        DataValidateException.stopRun("贷方科目代码不允许为空！", Utils.isEmpty(crAccCode));
        DataValidateException.stopRun("借方科目代码不允许为空！", Utils.isEmpty(drAccCode));
        var entity = EntityOne.open(handle, MakeChargeCarryEntity.class, deptCode, crAccCode, drAccCode)
                .isEmptyThrow(() -> new DataValidateException("该记录不存在，无法删除！"));
        entity.delete();
        return new DataSet().setState(1);
    }

    public DataSet createMakeAcc(IHandle handle, DataSet dataIn)
            throws DataValidateException, ServiceException, DataQueryException {
        // Builds a single "分摊汇总" voucher of type AC dated the last day of the month, from every
        // input row that has an amount and no voucher yet.
        try (Transaction tx = new Transaction(handle)) {
            var ym = dataIn.head().getString("ym_");
            DataValidateException.stopRun("年月不允许为空！", Utils.isEmpty(ym));
            var dataSet = new DataSet();
            var abr = Application.getBean(handle, FinancialDocument.class);
            abr.setSubject("分摊汇总");
            abr.setTB(TBType.AC.name());
            abr.setTBDate(new Datetime(ym).toMonthEof().toFastDate());
            var deptList = EntityQuery.findBatch(handle, DeptEntity.class);
            dataIn.first();
            while (dataIn.fetch()) {
                // Rows with zero amount or an existing ac_no_ are skipped, so rows already posted
                // are not posted again.
                if (dataIn.getDouble("amount_") != 0 && Utils.isEmpty(dataIn.getString("ac_no_"))) {
                    var deptCode = dataIn.getString("dept_code_");
                    var crAccCode = dataIn.getString("cr_acc_code_");
                    var drAccCode = dataIn.getString("dr_acc_code_");
                    DataValidateException.stopRun("部门不允许为空！", Utils.isEmpty(deptCode));
                    DataValidateException.stopRun("贷方科目代码不允许为空！", Utils.isEmpty(crAccCode));
                    DataValidateException.stopRun("借方科目代码不允许为空！", Utils.isEmpty(drAccCode));
                    dataSet.append();
                    dataSet.setValue("dept_code_", deptCode);
                    dataSet.setValue("cr_acc_code_", crAccCode);
                    dataSet.setValue("dr_acc_code_", drAccCode);
                    var deptName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
                    var objCode = deptList.getOrDefault(DeptEntity::getObjCode_, deptCode);
                    // Both voucher lines share a description built as month, "制费结转" and department
                    // name, and both carry the department's accounting object code.
                    var desc = String.format("%s-制费结转-%s", ym, deptName);
                    // Each row adds a debit and a credit line for the same amount, so every pair
                    // balances.
                    abr.addRecord(AccBaseImpl.accDr, drAccCode, dataIn.getDouble("amount_"), "", "", objCode, desc, 0.0);
                    abr.addRecord(AccBaseImpl.accCr, crAccCode, dataIn.getDouble("amount_"), "", "", objCode, desc, 0.0);
                }
            }
            // An input with no eligible rows stops before an empty voucher is saved.
            if (dataSet.size() == 0) {
                throw new DataValidateException("没有可生成凭证的记录！");
            }
            // A failed save throws before commit, so nothing from this call is committed.
            if (!abr.saveToBook(1, TAccType.记账凭证)) {
                throw new DataValidateException("生成凭证失败！");
            }
            // The result lists the posted rows, with the new voucher number in its head.
            dataSet.head().setValue("ac_no_", abr.getAccNo());
            tx.commit();
            return dataSet.setState(1);
        }
    }
    // 成本计算 end

    // 手动添加期初库存金额 start
    public DataSet appendInitRecord(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Adds an opening cost row for a part and warehouse from a unit cost, taking stock from
        // the stock balance of the existing opening month.
        var partCode = headIn.getString("part_code_");
        var cwCode = headIn.getString("cw_code_");
        double inup = headIn.getDouble("inup_");
        int pointUP = CostCalMethod.getPoint(handle);
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        DataValidateException.stopRun("仓别不允许为空！", Utils.isEmpty(cwCode));
        var cwCodeEntity = EntityOne.open(handle, StockCWListEntity.class, cwCode);
        cwCodeEntity.isEmptyThrow(() -> new WorkingException(String.format("仓别 %s 不存在！", cwCode)));
        // The warehouse must take part in cost calculation, the same condition append checks for
        // adjustments.
        DataValidateException.stopRun(String.format("仓别 %s 未纳入成本计算！", cwCode), !cwCodeEntity.get().getUseCost_());
        var partEntity = EntityOne.open(handle, PartinfoEntity.class, partCode);
        partEntity.isEmptyThrow(() -> new DataValidateException(String.format("商品编号 %s 不存在！", partCode)));
        // An opening cost row must already exist; its month decides which stock balance is read,
        // so opening rows are expected to share one month.
        var entityInit = EntityOne.open(handle, StockInitCostEntity.class, where -> where.sqlText().setMaximum(1));
        entityInit.isEmptyThrow(() -> new DataValidateException("还未导入期初数据，请先导入期初数据后在增加！"));
        var ym = entityInit.get().getYm_();
        // Stock balances are keyed by month, part and warehouse; without one the record can't be
        // created.
        var stock = EntityOne.open(handle, Stocknum.class, ym, partCode, cwCode);
        stock.isEmptyThrow(() -> new DataValidateException(String.format("商品编号 %s 仓别 %s 的库存不存在！", partCode, cwCode)));
        var entity = EntityOne.open(handle, StockInitCostEntity.class, partCode, cwCode);
        entity.isPresentThrow(() -> new DataValidateException(String.format("商品编号 %s 仓别 %s 已存在期初记录，不允许添加！", partCode, cwCode)));
        entity.orElseInsert(item -> {
            item.setYm_(ym);
            item.setPart_code_(partCode);
            item.setDesc_(partEntity.get().getDesc_());
            item.setSpec_(partEntity.get().getSpec_());
            item.setUnit_(partEntity.get().getUnit_());
            item.setCw_code_(cwCode);
            item.setStock_(stock.get().getStock_());
            item.setInup_(Utils.roundTo(inup, pointUP));
            // The amount is rounded unit cost times stock; for example 12.5 × 8 gives 100.
            item.setAmount_(Utils.roundTo(item.getInup_() * item.getStock_(), pointUP));
        });
        return new DataSet().setState(1);
    }
    // 手动添加期初库存金额 end
    
    /**
     * 组合汇总 + 自定义结构数量、单位
     *
     * @param handle sess 句柄
     * @param headIn 数据来源
     * @exception DataValidateException 管控错误
     * @return 组合汇总
     **/
    public DataSet partGroupTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        // ym_ 筛选
        String ym = headIn.getString("ym_");
        // Sums the worksheet per part for one month, adding across all documents of that part.
        DataValidateException.stopRun("查询年月不允许为空！", Utils.isEmpty(ym));
        var ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,sum(t.make_num_) as make_num_,sum(t.init_amount_) as init_amount_,sum(t.amount_) as amount_,");
        ds.add("sum(t.work_amount_) as work_amount_,sum(t.make_amount_) as make_amount_,sum(t.end_amount_) as end_amount_,");
        ds.add("sum(t.in_num_) as in_num_,sum(t.total_num_) as total_num_,sum(t.in_amount_) as in_amount_,");
        // 同时，带出真实的部件名，进行展示
        ds.add("p.Desc_,p.Spec_,p.Unit_");
        ds.add("from %s t", "t_stock_part_total");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.eq("t.ym_", ym);
        var search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("p.Code_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.desc_", headIn.getString("part_code_"), LinkOptionEnum.All).or()
                    .like("p.spec_", headIn.getString("part_code_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            var partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                where.eq("p.Class1_", partClass[0]);
            if (partClass.length > 1)
                where.eq("p.Class2_", partClass[1]);
            if (partClass.length > 2)
                where.eq("p.Class3_", partClass[2]);
        }
        if (headIn.hasValue("maxRecord"))
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        where.build();
        // Grouping is by part code only; description, spec and unit come from the single joined
        // part row.
        ds.add("group by part_code_");
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Lists issue and receipt documents of one order line and material in a date range and prices
     * them at the material's monthly weighted average cost.
     */
    public DataSet searchBADetail(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("订单单号不允许为空！", !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun("订单单序不允许为空！", !headIn.hasValue("It_"));
        DataValidateException.stopRun("领料料号不允许为空！", !headIn.hasValue("ba_code_"));
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));
        var cdsTmp = new MysqlQuery(handle);
        // TranC2H holds document headers and TranC2B their lines; both are joined on corporation
        // and document number.
        cdsTmp.add("select h.TB_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,");
        cdsTmp.add("h.DeptCode_,h.TBDate_,b.CWCode_ from %s h", "TranC2H");
        cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        var where = cdsTmp.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("BANo_")) {
            where.eq("h.TBNo_", headIn.getString("BANo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        where.eq("b.OrdNo_", headIn.getString("TBNo_"));
        where.eq("b.OrdIt_", headIn.getInt("It_"))
                .eq("b.PartCode_", headIn.getString("ba_code_"));
        where.in("h.TB_", Arrays.asList(TBType.BA.name(), TBType.AM.name()))
                .eq("h.Status_", 1)
                .build();
        cdsTmp.openReadonly();
        // The distinct document months decide which cost balance months are loaded.
        var yms = cdsTmp.records().stream().map(m -> m.getFastDate("TBDate_").getYearMonth())
                .distinct().collect(Collectors.toList());
        DataSet dataSet = new DataSet();
        if (!Utils.isEmpty(yms)) {
            // Balances are fetched once for all those months, restricted to the material code.
            var entity = EntityMany.open(handle, StockCostTotalEntity.class,
                    where1 -> where1.in("ym_", yms).eq("part_code_", headIn.getString("ba_code_")));
            dataSet = entity.dataSet();
        }
        var deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        var pointUP = CostCalMethod.getPoint(handle);
        while (cdsTmp.fetch()) {
            var ym = cdsTmp.getFastDate("TBDate_").getYearMonth();
            var partCode = cdsTmp.getString("PartCode_");
            // 按仓别成本 start
            var cwCode = EnableStockCostCWCode.isOn(handle) ? cdsTmp.getString("CWCode_") : "总仓";
            // 按仓别成本 end
            cdsTmp.setValue("DeptName_", deptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_")));

            // A document gets a price only when a balance exists for its month, part and
            // warehouse; for example WAP 2.5 and quantity 4 give amount 10.
            if (dataSet.locate("ym_;part_code_;cw_code_", ym, partCode, cwCode)) {
                cdsTmp.setValue("InUP_", dataSet.getDouble("WAP_"));
                cdsTmp.setValue("Amount_", Utils.roundTo(dataSet.getDouble("WAP_") * cdsTmp.getDouble("Num_"), pointUP));
            }
        }
        return cdsTmp.setOk();
    }
    /**
     * 搜索成本费用分类
     *
     * @param handle sess 句柄
     * @param headIn 数据来源
     * @throws DataValidateException 管控错误
     * @return 查询结果
     **/
    public DataSet searchChargeType(IHandle handle, DataRow headIn) throws DataValidateException {
        // Lists cost charge types by UID_ or by month, with optional department and account
        // filters, and adds account, department and type names.
        DataValidateException.stopRun("查询年月不允许为空！", !headIn.hasValue("ym_") && !headIn.hasValue("UID_"));
        DataSet dataSet = EntityQuery.findDataSet(handle, CostChargeTypeEntity.class, where -> {
            if (headIn.hasValue("UID_")) {
                where.eq("UID_", headIn.getString("UID_"));
            }
            if (headIn.hasValue("ym_")) {
                where.eq("ym_", headIn.getInt("ym_"));
            }
            if (headIn.hasValue("dept_code_")) {
                where.eq("dept_code_", headIn.getString("dept_code_"));
            }
            if (headIn.hasValue("acc_code_")) {
                where.eq("acc_code_", headIn.getString("acc_code_"));
            }
        }).disableStorage();
        var accBatch = EntityQuery.findBatch(handle, Acctype2Entity.class);
        var findBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        while (dataSet.fetch()) {
            var accName = accBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("acc_code_"));
            var deptName = findBatch.getOrDefault(DeptEntity::getName_, dataSet.getString("dept_code_"));
            dataSet.setValue("acc_name_", accName);
            dataSet.setValue("dept_name_", deptName);
            // The type name shown is the enum constant's name.
            dataSet.setValue("cost_type_name_", dataSet.getEnum("cost_type_", CostChargeTypeEntity.CostTypeEnum.class).name());
        }
        return dataSet.setOk();
    }
    /**
     * 追加成本分类
     *
     * @param handle sess 句柄
     * @param headIn 数据来源
     * @throws DataValidateException 管控错误
     * @throws DataQueryException 查询错误
     * @return 结果
     **/
    public DataSet appendChargeType(IHandle handle, DataRow headIn)
            throws DataValidateException, DataQueryException {
        // Adds a charge type for a month, department and account, then rebuilds that department's
        // labor and manufacturing totals in the same transaction.
        DataValidateException.stopRun("成本年月不能为空!", !headIn.hasValue("ym_"));
        DataValidateException.stopRun("部门不能为空!", !headIn.hasValue("dept_code_"));
        DataValidateException.stopRun("成本分类不能为空!", !headIn.hasValue("cost_type_"));
        DataValidateException.stopRun("科目代码不能为空!", !headIn.hasValue("acc_code_"));
        try (Transaction tx = new Transaction(handle)) {
            var ym = headIn.getString("ym_");
            var deptCode = headIn.getString("dept_code_");
            var costType = headIn.getEnum("cost_type_", CostChargeTypeEntity.CostTypeEnum.class);
            var amount = headIn.getDouble("amount_");
            var accCode = headIn.getString("acc_code_");
            boolean autoValue = headIn.getBoolean("auto_value_");
            int pointUP = CostCalMethod.getPoint(handle);

            // The negative check covers the amount sent, which is checked before any automatic
            // value replaces it.
            DataValidateException.stopRun("金额不允许为负数!", amount < 0);

            var entityDept = EntityOne.open(handle, DeptEntity.class, deptCode);
            entityDept.isEmptyThrow(() -> new DataQueryException("部门不存在!"));

            // With auto_value_ set, the amount comes from the accounting figures for the
            // department's object code, month and account.
            if (autoValue) {
                amount = QueueStockProcessCost.accAmount(handle, entityDept.get().getObjCode_(), ym, accCode, deptCode);
            }

            // All charge types of the month and department are loaded once; a second row with the
            // same account is rejected.
            var entity = EntityMany.open(handle, CostChargeTypeEntity.class, ym, deptCode);
            if (entity.dataSet().locate("ym_;dept_code_;acc_code_", ym, deptCode, accCode)) {
                throw new DataQueryException("该成本费用分类已存在!");
            } else {
                CostChargeTypeEntity item = new CostChargeTypeEntity();
                item.setYm_(Integer.valueOf(ym));
                item.setDept_code_(deptCode);
                item.setCost_type_(costType);
                item.setAcc_code_(accCode);
                item.setAmount_(Utils.roundTo(amount, pointUP));
                item.setAuto_value_(autoValue);
                entity.post(item);
            }

            // 更新汇总表人工费用、制造费用
            var dataSet = new DataSet();
            dataSet.append();
            dataSet.setValue("ym_", ym);
            dataSet.setValue("dept_code_", deptCode);

            // The sums iterate over the same loaded set that received the new row and add up every
            // charge type of the department.
            for (var item : entity) {
                if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.人工费用) {
                    dataSet.setValue("labor_cost_", dataSet.getDouble("labor_cost_") + item.getAmount_());
                }
                if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.制造费用) {
                    dataSet.setValue("make_cost_", dataSet.getDouble("make_cost_") + item.getAmount_());
                }
            }

            // If the department has no total row for the month, modifyProcessTotal skips it and
            // only the charge type is saved.
            modifyProcessTotal(handle, dataSet);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * @param handle sess 句柄
     * @param headIn 数据来源
     * @throws DataValidateException 管控错误
     * @throws DataQueryException 查询错误
     * @return 结果
     **/
    public DataSet modifyChargeType(IHandle handle, DataRow headIn)
    throws DataValidateException, DataQueryException {
        // Updates a charge type found by UID_ and rebuilds department totals for its old and, if
        // changed, its new month and department.
        DataValidateException.stopRun("uid不能为空!", !headIn.hasValue("UID_"));
        DataValidateException.stopRun("成本年月不能为空!", !headIn.hasValue("ym_"));
        DataValidateException.stopRun("部门不能为空!", !headIn.hasValue("dept_code_"));
        DataValidateException.stopRun("成本分类不能为空!", !headIn.hasValue("cost_type_"));
        DataValidateException.stopRun("科目代码不能为空!", !headIn.hasValue("acc_code_"));
        try (Transaction tx = new Transaction(handle)) {
            var uid = headIn.getString("UID_");
            var ym = headIn.getString("ym_");
            var deptCode = headIn.getString("dept_code_");
            var costType = headIn.getEnum("cost_type_", CostChargeTypeEntity.CostTypeEnum.class);
            var amount = headIn.getDouble("amount_");
            var accCode = headIn.getString("acc_code_");
            boolean autoValue = headIn.getBoolean("auto_value_");
            int pointUP = CostCalMethod.getPoint(handle);

            DataValidateException.stopRun("金额不允许为负数!", amount < 0);

            var entityDept = EntityOne.open(handle, DeptEntity.class, deptCode);
            entityDept.isEmptyThrow(() -> new DataQueryException("部门不存在!"));

            if (autoValue) {
                amount = QueueStockProcessCost.accAmount(handle, entityDept.get().getObjCode_(), ym, accCode, deptCode);
            }

            var entityOne = EntityOne.open(handle, CostChargeTypeEntity.class, where -> where.eq("UID_", uid));
            entityOne.isEmptyThrow(() -> new DataQueryException("该成本费用分类不存在!"));
            var entity = entityOne.get();
            String oldYM = String.valueOf(entity.getYm_());
            String oldDeptCode = entity.getDept_code_();
            String oldAccCode = entity.getAcc_code_();

            var dataSet = new DataSet();
            // When month, department or account changes, the new key must be free and is added to
            // the set of totals to rebuild.
            if (!oldYM.equals(ym) || !oldDeptCode.equals(deptCode) || !oldAccCode.equals(accCode)) {
                EntityOne.open(handle, CostChargeTypeEntity.class, ym, deptCode, accCode).isPresentThrow(() -> new DataQueryException("该成本费用分类已存在，不允许重复登记"));
                dataSet.append();
                dataSet.setValue("ym_", ym);
                dataSet.setValue("dept_code_", deptCode);
            }
            entity.setYm_(Integer.valueOf(ym));
            entity.setDept_code_(deptCode);
            entity.setCost_type_(costType);
            entity.setAcc_code_(accCode);
            entity.setAmount_(Utils.roundTo(amount, pointUP));
            entity.setAuto_value_(autoValue);
            entityOne.post(entity);

            // Loads charge types for every pairing of old and new month with old and new
            // department; pairings outside the two keys are skipped below.
            var entityMany = EntityMany.open(handle, CostChargeTypeEntity.class, where -> where.in("ym_", Arrays.asList(oldYM, ym)).in("dept_code_", Arrays.asList(oldDeptCode, deptCode)));

            // 更新汇总表人工费用、制造费用
            dataSet.append();
            dataSet.setValue("ym_", oldYM);
            dataSet.setValue("dept_code_", oldDeptCode);

            for (var item : entityMany) {
                if (!dataSet.locate("ym_;dept_code_", item.getYm_(), item.getDept_code_())) {
                    continue;
                }
                if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.人工费用) {
                    dataSet.setValue("labor_cost_", dataSet.getDouble("labor_cost_") + item.getAmount_());
                }
                if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.制造费用) {
                    dataSet.setValue("make_cost_", dataSet.getDouble("make_cost_") + item.getAmount_());
                }
            }

            modifyProcessTotal(handle, dataSet);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * @param handle sess 句柄
     * @param dataIn 数据来源
     * @throws DataValidateException 管控错误
     * @throws DataQueryException 查询错误
     * @return 结果
     **/
    public DataSet modifyChargeTypeAll(IHandle handle, DataSet dataIn)
    throws DataValidateException, DataQueryException {
        // Updates the amounts of many charge types by UID_ and rebuilds the totals of every
        // department involved in one transaction.
        try (Transaction tx = new Transaction(handle)) {
            int ym = 0;
            List<String> deptCodes = new ArrayList<>();
            while (dataIn.fetch()) {
                var uid = dataIn.getString("UID_");
                var amount = dataIn.getDouble("amount_");
                DataValidateException.stopRun("uid不能为空!", Utils.isEmpty(uid));
                DataValidateException.stopRun("金额不允许为负数!", amount < 0);
                int pointUP = CostCalMethod.getPoint(handle);

                var entityOne = EntityOne.open(handle, CostChargeTypeEntity.class, where -> where.eq("UID_", uid));
                entityOne.isEmptyThrow(() -> new DataQueryException("该成本费用分类不存在!"));
                var entity = entityOne.get();
                // The month of the last fetched row is used for the whole rebuild.
                ym = entity.getYm_();
                deptCodes.add(entity.getDept_code_());

                entity.setAmount_(Utils.roundTo(amount, pointUP));
                entityOne.post(entity);
            }

            int ym1 = ym;
            // An empty input stops here, before any totals are rebuilt.
            DataValidateException.stopRun("修改的记录为空!", Utils.isEmpty(deptCodes));
            var entityMany = EntityMany.open(handle, CostChargeTypeEntity.class, where -> where.eq("ym_", ym1).in("dept_code_", deptCodes));

            // 更新汇总表人工费用、制造费用
            var dataSet = new DataSet();
            // Builds one row per department, created on first sight and added to afterwards, so
            // each department gets its full labor and manufacturing sums.
            for (var item : entityMany) {
                var deptCode = item.getDept_code_();
                if (dataSet.locate("ym_;dept_code_", ym, deptCode)) {
                    if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.人工费用) {
                        dataSet.setValue("labor_cost_", dataSet.getDouble("labor_cost_") + item.getAmount_());
                    }
                    if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.制造费用) {
                        dataSet.setValue("make_cost_", dataSet.getDouble("make_cost_") + item.getAmount_());
                    }
                } else {
                    dataSet.append();
                    dataSet.setValue("ym_", ym);
                    dataSet.setValue("dept_code_", deptCode);
                    if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.人工费用) {
                        dataSet.setValue("labor_cost_", item.getAmount_());
                    }
                    if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.制造费用) {
                        dataSet.setValue("make_cost_", item.getAmount_());
                    }
                }
            }

            modifyProcessTotal(handle, dataSet);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * 删除成本费用分类
     *
     * @param handle sess 句柄
     * @param headIn 数据来源
     * @throws DataValidateException 管控错误
     * @throws DataQueryException 查询错误
     * @return 结果
     **/
    public DataSet deleteChargeType(IHandle handle, DataRow headIn)
    throws DataValidateException, DataQueryException {
        // Deletes a charge type by UID_ and rebuilds its department's totals from the charge types
        // that remain.
        DataValidateException.stopRun("uid不能为空!", !headIn.hasValue("UID_"));
        var uid = headIn.getString("UID_");

        try (Transaction tx = new Transaction(handle)) {
            var entityOne = EntityOne.open(handle, CostChargeTypeEntity.class, where -> where.eq("UID_", uid));
            entityOne.isEmptyThrow(() -> new DataQueryException("该成本费用分类不存在!"));
            var entity = entityOne.get();
            String ym = String.valueOf(entity.getYm_());
            String deptCode = entity.getDept_code_();
            entityOne.delete();

            // Reloaded after the delete, so the removed row is no longer counted; with none left,
            // both costs are set to 0.
            var entityMany = EntityMany.open(handle, CostChargeTypeEntity.class, ym, deptCode);
            var dataSet = new DataSet();
            dataSet.append();
            dataSet.setValue("ym_", ym);
            dataSet.setValue("dept_code_", deptCode);

            for (var item : entityMany) {
                if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.人工费用) {
                    dataSet.setValue("labor_cost_", dataSet.getDouble("labor_cost_") + item.getAmount_());
                }
                if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.制造费用) {
                    dataSet.setValue("make_cost_", dataSet.getDouble("make_cost_") + item.getAmount_());
                }
            }
            modifyProcessTotal(handle, dataSet);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * 按月查询成本结存汇总信息
     * 
     * @param handle sess 句柄
     * @param headIn 数据来源
     * @return 查询成本结存汇总信息
     */
    public DataSet searchCostTotalAll(IHandle handle, DataRow headIn) {
        // Sums month-end cost balances across all parts and warehouses, giving one row per month.
        var ds = new MysqlQuery(handle);
        ds.add("select ym_,sum(amount_) as amount_,sum(init_amount_) as init_amount_,sum(amount_AB_) as amount_AB_,");
        ds.add("sum(amount_BC_) as amount_BC_,sum(amount_BE_) as amount_BE_,sum(cost_amount_BG_) as cost_amount_BG_,");
        ds.add("sum(cost_amount_AG_) as cost_amount_AG_,sum(cost_amount_AI_) as cost_amount_AI_,sum(amount_AH_) as amount_AH_,");
        ds.add("sum(amount_AO_) as amount_AO_,sum(amount_BO_) as amount_BO_,sum(amount_AE_) as amount_AE_,");
        ds.add("sum(adjust_amount_) as adjust_amount_,sum(amount_AL_) as amount_AL_,sum(amount_BR_) as amount_BR_");
        ds.add("from %s", "t_stock_cost_total");
        var where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("ym_")) {
            where.eq("ym_", headIn.getString("ym_"));
        }
        where.build();
        ds.add("group by ym_");
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Returns the opening cost rows of one part across all warehouses, selected by the key "code".
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        var ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.inup_,t.stock_,t.ym_,t.amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.cw_code_");
        ds.add("from %s t", "t_stock_init_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.eq("t.part_code_", headIn.getString("code"));
        where.build();
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * Extension point that searchProcessTotal calls for each registered implementation after its
     * query is open.
     */
    public interface SvrStockInitCost_ProcessTotalImpl extends PluginsImpl {

        /**
         * Receives the open department totals and the requested ym_, which may be empty, and may
         * add or change fields of ds.
         */
        void searchField(IHandle handle, DataSet ds, String ym);
    }
}
