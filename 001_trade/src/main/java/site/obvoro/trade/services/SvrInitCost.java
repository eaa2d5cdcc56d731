/*
 * Backs the inventory-cost screens of a trading module: maintaining opening (initial) cost
 * records, reporting stock movements and gross profit, and starting background cost jobs. Read
 * methods build a corp-scoped MySQL query over t_init_cost, t_shift_cost or t_stock_cost_total
 * joined to PartInfo, then add derived columns row by row. Write methods first call
 * TAppACLockedSet.checkBusinessColse for the affected year-month, then update entities or push
 * messages onto queues for later processing. Opening component prices are shared between save,
 * appendInitRecord and refetchPrice through getProjectOriUP, which scales a part price by the
 * month's ProjectCostEntity ratios.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.QueueGroup;
import cn.cerc.db.queue.sqlmq.MessageGroupRecord;
import cn.cerc.db.queue.sqlmq.SqlmqGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.StockCostYearMonth;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Aclockedset;
import site.obvoro.common.core.entity.Stocknum;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.accounting.transfer.TransferAccData;
import site.obvoro.common.finance.cost.ActualCostEntity;
import site.obvoro.common.finance.cost.CalHistoryCostData;
import site.obvoro.common.finance.cost.CostTotalData;
import site.obvoro.common.finance.cost.QueueCostTotal;
import site.obvoro.common.finance.cost.QueueHistoryCarryover;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.pdm.bo.QueueCalHistoryCost;
import site.obvoro.common.pdm.bo.StockPartCostData;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.entity.InitCostEntity;
import site.obvoro.common.trade.entity.ProjectCostEntity;
import site.obvoro.common.trade.entity.StockCostTotalEntity;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;

@Component
@LastModified(name = "王明", date = "2023-12-11")
public class SvrInitCost implements IService {

    // 成本期初维护
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.part_oriup_,t.stock_,t.tb_date_,t.amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.work_oriup_,t.charge_oriup_,t.other_oriup_");
        ds.add("from %s t", "t_init_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            // A class path such as "A->B" filters Class1_ = A and Class2_ = B; extra segments
            // beyond the third are ignored.
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) {
                where.eq("p.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("p.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("p.Class3_", partClass[2]);
            }
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        // The part_oriup_ input acts only as a flag: when present it restricts the list to rows
        // whose part price is zero, whatever value was sent.
        if (headIn.hasValue("part_oriup_")) {
            where.eq("t.part_oriup_", 0);
        }
        // maxRecord caps the number of rows returned.
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    // 下载成本期初数据
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.part_oriup_,t.stock_,t.tb_date_,t.amount_,");
        ds.add("p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.work_oriup_,t.charge_oriup_,t.other_oriup_");
        ds.add("from %s t", "t_init_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.eq("t.part_code_", headIn.getString("code"));
        where.build();
        ds.openReadonly();
        return ds.setOk();
    }

    // 商品收发存细账
    public DataSet searchCost(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        // ym_ is required because the date range is built from its month start and month end.
        DataValidateException.stopRun("查询年月不允许为空!", Utils.isEmpty(ym));
        Datetime tbDateFrom = new Datetime(ym).toMonthBof();
        Datetime tbDateTo = new Datetime(ym).toMonthEof();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.tb_no_,t.it_,t.part_code_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,t.lastup_,");
        ds.add("t.num_,t.inup_,t.amount_,t.cost_amount_,t.costup_,t.cost_stock_,t.tb_date_,t.confirm_time_,t.type_,t.UID_,t.tb_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.between("t.tb_date_", tbDateFrom, tbDateTo);
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("TBNo_")) {
            where.eq("t.tb_no_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TB_")) {
            where.eq("t.tb_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        if (headIn.hasValue("partClass")) {
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) {
                where.eq("p.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("p.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("p.Class3_", partClass[2]);
            }
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        where.build();
        // Ordering by part then UID_ matters: after grouping, the first row of each group has the
        // smallest UID_, which is used to find the balance before the month.
        ds.add("order by t.part_code_,t.UID_");
        ds.openReadonly();
        // Rows are grouped by part code; each group keeps the query order.
        Map<String, List<DataRow>> maps = ds.records().stream().collect(Collectors.groupingBy(g -> g.getString("part_code_")));
        DataSet dataSet = new DataSet();
        for (Map.Entry<String, List<DataRow>> map : maps.entrySet()) {
            String partCode = map.getKey();
            List<DataRow> data = map.getValue();
            // The last t_shift_cost row for this part with a lower UID_ carries the running cost
            // balance just before this month.
            int uid = data.get(0).getInt("UID_");
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select cost_amount_,cost_stock_,costup_ from %s", "t_shift_cost");
            SqlWhere mqWhere = mq.addWhere();
            mqWhere.eq("corp_no_", handle.getCorpNo()).eq("part_code_", partCode).lt("UID_", uid).build();
            mq.add("order by UID_ desc");
            mq.setMaximum(1);
            mq.openReadonly();
            dataSet.append();
            dataSet.setValue("subject_", "期初");
            // When no earlier movement exists, the opening balance falls back to the part's
            // opening cost record; its unit cost is the sum of the four component prices, e.g. 5 +
            // 1 + 0.5 + 0.5 = 7. If that record is absent too, the opening row keeps only its
            // subject_.
            if (mq.eof()) {
                var entityInit = EntityOne.open(handle, InitCostEntity.class, partCode);
                if (entityInit.isPresent()) {
                    InitCostEntity init = entityInit.get();
                    dataSet.setValue("cost_stock_", init.getStock_());
                    dataSet.setValue("cost_amount_", init.getAmount_());
                    dataSet.setValue("costup_", Utils.roundTo(init.getPart_oriup_() + init.getWork_oriup_() + init.getCharge_oriup_() + init.getOther_oriup_(), -4));
                }
            } else {
                dataSet.setValue("cost_stock_", mq.getDouble("cost_stock_"));
                dataSet.setValue("cost_amount_", mq.getDouble("cost_amount_"));
                dataSet.setValue("costup_", mq.getDouble("costup_"));
            }
            for (DataRow dataRow : data) {
                dataSet.append();
                dataSet.copyRecord(dataRow);
                dataSet.setValue("subject_", TBType.of(dataRow.getString("tb_")).title());
                // type_ true puts num_, lastup_ and amount_ into the inNum_/inCost_/inAmount_
                // columns; false puts them into the out columns.
                if (dataRow.getBoolean("type_")) {
                    dataSet.setValue("inNum_", dataRow.getDouble("num_"));
                    dataSet.setValue("inCost_", dataRow.getDouble("lastup_"));
                    dataSet.setValue("inAmount_", dataRow.getDouble("amount_"));
                } else {
                    dataSet.setValue("outNum_", dataRow.getDouble("num_"));
                    dataSet.setValue("outCost_", dataRow.getDouble("lastup_"));
                    dataSet.setValue("outAmount_", dataRow.getDouble("amount_"));
                }
            }
        }
        return dataSet.setState(1);
    }

    // 商品毛利分析
    public DataSet searchPartCostTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("成本年月不允许为空", !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,");
        // Documents whose number starts with 'B' add to the sums and all others subtract, so
        // returns are netted against the forward documents.
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.inup_*t.num_ else -t.inup_*t.num_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.amount_  else -t.amount_ end) as amount_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        where.between("t.tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) {
                where.eq("p.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("p.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("p.Class3_", partClass[2]);
            }
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        ds.add("group by t.part_code_");
        ds.openReadonly();
        // profit = BCAmount - amount_; e.g. BCAmount 1000 and amount_ 800 give profit 200 and
        // profitRate 200/1000*100 = 20.00. profitRate is only set when profit is positive, and a
        // zero BCAmount gives 0.
        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            if (ds.getDouble("profit") > 0) {
                ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
            }
        }
        return ds.setState(1);
    }

    // 商品毛利细账
    public DataSet searchCostDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        Datetime tbDateTo = headIn.getDatetime("TBDate_To");
        Datetime tbDateFrom = headIn.getDatetime("TBDate_From");
        // The span is computed from both dates before the TBDate_From check below, so both values
        // are read here whether or not the filter is later applied.
        DataValidateException.stopRun("只允许查询一年内的记录！",
                tbDateTo.subtract(Datetime.DateType.Day, tbDateFrom) > 365);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.tb_date_,t.tb_no_,t.it_,t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.num_,t.inup_,t.amount_,");
        ds.add("t.num_*t.inup_ as BCAmount,t.obj_code_,t.lastup_,t.tb_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("part_code_")) {
            where.eq("t.part_code_", headIn.getString("part_code_"));
        }
        if (headIn.hasValue("brand_")) {
            where.like("p.Brand_", headIn.getString("brand_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("sales_code_")) {
            where.eq("t.sales_code_", headIn.getString("sales_code_"));
        }
        if (headIn.hasValue("class1_")) {
            where.eq("p.Class1_", headIn.getString("class1_"));
        }
        if (headIn.hasValue("tb_no_")) {
            where.eq("t.tb_no_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("cus_code_")) {
            where.eq("t.obj_code_", headIn.getString("cus_code_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            where.between("t.tb_date_", tbDateFrom, tbDateTo.inc(Datetime.DateType.Day, 1));
        }
        where.build();
        ds.add("order by tb_date_,tb_no_,it_");
        ds.openReadonly();

        // Customer records are fetched through a batch cache; an unknown code falls back to
        // showing the code itself as CusName.
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        DataRow head = ds.head();
        while (ds.fetch()) {
            String cusCode = ds.getString("obj_code_");
            cusCache.get(cusCode).ifPresentOrElse(item -> {
                ds.setValue("CusName", item.getShortName_());
            }, () -> {
                ds.setValue("CusName", cusCode);
            });

            double bcAmount = ds.getDouble("BCAmount");
            double amount = ds.getDouble("amount_");
            // For AI and AG lines the sign is reversed: profit is amount - bcAmount and the line
            // is subtracted from the head totals; all other types add to them. E.g. BC with
            // bcAmount 500 and amount 400 gives profit 100 and profitRate 0.2.
            if (ds.getString("tb_").equals(TBType.AI.name()) || ds.getString("tb_").equals(TBType.AG.name())) {
                ds.setValue("profit", Utils.roundTo(amount - bcAmount, -4));
                ds.setValue("profitRate", bcAmount == 0 ? 0 : Utils.roundTo((amount - bcAmount) / bcAmount, -4));
                head.setValue("numTotal", Utils.roundTo(head.getDouble("numTotal") - ds.getDouble("num_"), -4));
                head.setValue("BCAmountTotal", Utils.roundTo(head.getDouble("BCAmountTotal") - bcAmount, -4));
                head.setValue("amountTotal", Utils.roundTo(head.getDouble("amountTotal") - amount, -4));
            } else {
                ds.setValue("profit", Utils.roundTo(bcAmount - amount, -4));
                ds.setValue("profitRate", bcAmount == 0 ? 0 : Utils.roundTo((bcAmount - amount) / bcAmount, -4));
                head.setValue("numTotal", Utils.roundTo(head.getDouble("numTotal") + ds.getDouble("num_"), -4));
                head.setValue("BCAmountTotal", Utils.roundTo(head.getDouble("BCAmountTotal") + bcAmount, -4));
                head.setValue("amountTotal", Utils.roundTo(head.getDouble("amountTotal") + amount, -4));
            }
            // Converts the ratio to a percentage (0.2 becomes 20.00) and forces it to 0 when the
            // line's profit is negative.
            ds.setValue("profitRate", ds.getDouble("profit") < 0 ? 0 : Utils.roundTo(ds.getDouble("profitRate") * 100, -2));
        }
        return ds.setState(1);
    }

    // 客户毛利分析
    public DataSet searchCusCostTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("成本年月不允许为空", !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select obj_code_,sales_code_,");
        ds.add("sum(case when left(tb_no_,1)='B' then num_ else -num_ end) as num_,");
        ds.add("sum(case when left(tb_no_,1)='B' then inup_*num_ else -inup_*num_ end) as BCAmount,");
        ds.add("sum(case when left(tb_no_,1)='B' then amount_ else -amount_ end) as amount_");
        ds.add("from %s", "t_shift_cost");
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.in("tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("cusCode_")) {
            where.eq("obj_code_", headIn.getString("cusCode_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            where.eq("sales_code_", headIn.getString("SalesCode_"));
        }
        where.between("tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        where.build();
        // Only obj_code_ is grouped, so sales_code_ in each row is one of the values in that
        // customer's rows.
        ds.add("group by obj_code_");
        ds.openReadonly();
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (ds.fetch()) {
            String cusCode = ds.getString("obj_code_");
            cusCache.get(cusCode).ifPresentOrElse(item -> {
                ds.setValue("CusName", item.getShortName_());
            }, () -> {
                ds.setValue("CusName", cusCode);
            });
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            if (ds.getDouble("profit") > 0) {
                ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
            }
            // The salesperson name is resolved from the user cache for each customer row.
            ds.setValue("sales_name_", UserList.getName(ds.getString("sales_code_")));
        }
        return ds.setState(1);
    }

    // 月度成本汇总表
    public DataSet searchCostTotal(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.part_code_,p.Desc_,p.Spec_,p.Unit_,t.inup_,t.stock_,t.ym_,t.amount_,t.init_stock_,");
        ds.add("t.init_inup_,t.init_amount_,t.num_AB_,t.amount_AB_,t.num_BC_,t.amount_BC_,t.num_BE_,");
        ds.add("t.amount_BE_,t.num_BG_,t.amount_BG_,t.cost_amount_BG_,t.num_AG_,t.amount_AG_,t.cost_amount_AG_,");
        ds.add("t.num_AI_,t.amount_AI_,t.cost_amount_AI_,t.num_AO_,t.amount_AO_,t.num_BO_,t.amount_BO_,p.Brand_,");
        ds.add("p.Class1_,p.Class2_,p.Class3_,t.cw_code_,t.num_AE_,t.amount_AE_,t.adjust_amount_,");
        ds.add("t.num_AL_,t.amount_AL_,t.num_BR_,t.amount_BR_,t.num_AH_,t.amount_AH_,t.acc_no_");
        ds.add("from %s t", "t_stock_cost_total");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        SqlWhere search = where.AND();
        if (headIn.hasValue("part_code_")) {
            search.like("t.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("partClass")) {
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) {
                where.eq("p.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("p.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("p.Class3_", partClass[2]);
            }
        }
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("ym_")) {
            where.eq("t.ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        ds.openReadonly();
        // The head's acc_no_ is taken from the first summary record of the requested month, or
        // left empty when none exists.
        var entityOne = EntityOne.open(handle,StockCostTotalEntity.class,w -> {
            w.eq("ym_",headIn.getString("ym_"))
                    .sqlText().setMaximum(1);
        });
        ds.head().setValue("acc_no_",entityOne.isEmpty() ? "" : entityOne.get().getAcc_no_());
        // Runs only when a transfer bean for the FT document type is available; wait_to_acc_ is
        // true when source data already exists for the document number FT plus the year-month.
        ITransferAcc bean = ITransferAcc.getBean(new TBType[]{TBType.FT});
        if (bean != null) {
            String tbNo = TBType.FT.name() + headIn.getString("ym_");
            TransferAccData transferAccData = bean.aransferAccData(handle, tbNo);
            String sourceClass = transferAccData.getSourceClass();
            Optional<AcSourceDataEntity> acSourceData = FinanceTools.getAcSourceData(handle, sourceClass, tbNo);
            ds.head().setValue("wait_to_acc_",acSourceData.isPresent());
        }
        // Looks up the month's project cost ratios, keyed by ym_.
        var entityProject = EntityOne.open(handle, ProjectCostEntity.class, headIn.getString("ym_"));
        var entity = entityProject.get();
        int pointUP = CostCalMethod.getPoint(handle);
        while (ds.fetch()) {
            double amount = ds.getDouble("amount_");
            if (entityProject.isPresent()) {
                // Each ratio multiplies the row amount; e.g. amount_ 1000 with work ratio 0.2
                // gives work_amount_ 200 before rounding at the configured scale.
                ds.setValue("work_amount_", Utils.roundTo(entity.getWork_ratio_() * amount, pointUP));
                ds.setValue("charge_amount_", Utils.roundTo(entity.getCharge_ratio_() * amount, pointUP));
                ds.setValue("other_amount_", Utils.roundTo(entity.getOther_ratio_() * amount, pointUP));
            }

            double inup = ds.getDouble("inup_");
            double initInup = ds.getDouble("init_inup_");
            // Divides by init_inup_; rows with no opening price (init_inup_ 0) get a variance rate
            // of 0.
            double costVarianceRate = initInup == 0 ? 0 : Math.abs(Utils.roundTo((inup - initInup) / initInup * 100, -2));
            // Example: inup_ 12 against init_inup_ 10 gives |(12 - 10) / 10 * 100| = 20.00.
            ds.setValue("cost_variance_rate_", costVarianceRate);

            // variance_rate_ selects a band: 0 keeps rates up to 10, 1 keeps 11 to 30, 2 keeps 31
            // and above; rows outside the chosen band are removed from the result.
            if (headIn.hasValue("variance_rate_")) {
                int varianceRate = headIn.getInt("variance_rate_");
                boolean bool1 = varianceRate == 0 && costVarianceRate > 10;
                boolean bool2 = varianceRate == 1 && (costVarianceRate < 11 || costVarianceRate > 30);
                boolean bool3 = varianceRate == 2 && costVarianceRate < 31;
                if (bool1 || bool2 || bool3) {
                    ds.delete();
                }
            }
        }
        return ds.setState(1);
    }

    // 保存成本期初维护
    public DataSet save(IHandle handle, DataSet dataIn) throws DataValidateException {
        // pointUP is the corp's configured rounding scale for unit prices, applied to every price
        // and amount written here.
        int pointUP = CostCalMethod.getPoint(handle);
        int uid = 0;
        while (dataIn.fetch()) {
            double partOriup = Utils.roundTo(dataIn.getDouble("part_oriup_"), pointUP);
            double workOriup = Utils.roundTo(dataIn.getDouble("work_oriup_"), pointUP);
            double chargeOriup = Utils.roundTo(dataIn.getDouble("charge_oriup_"), pointUP);
            double otherOriup = Utils.roundTo(dataIn.getDouble("other_oriup_"), pointUP);

            String partCode = dataIn.getString("part_code_");
            DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
            // Only existing opening records can be edited; a missing part code stops the whole
            // call with a validation error.
            var entity = EntityOne.open(handle, InitCostEntity.class, partCode).isEmptyThrow(() -> new DataValidateException(String.format("商品编号 %s 不存在", partCode)));
            String ym = entity.get().getTb_date_().getYearMonth();
            // The check uses the year-month of the record's own tb_date_, so records dated in a
            // closed month cannot be changed.
            TAppACLockedSet.checkBusinessColse(handle, ym);
            entity.update(item -> {
                item.setPart_oriup_(partOriup);
                item.setWork_oriup_(workOriup);
                item.setCharge_oriup_(chargeOriup);
                item.setOther_oriup_(otherOriup);

                // Amount is stock × total unit price, e.g. stock 10 with prices 5, 1, 0.5 and 0.5
                // gives 70.
                double amount = Utils.roundTo(item.getStock_() * (partOriup + workOriup + chargeOriup + otherOriup), pointUP);
                item.setAmount_(amount);
            });
            uid = entity.get().getUID_();
        }
        return new DataSet().append().setValue("UID_", uid).setState(1);
    }

    // 导入系统初始库存
    public DataSet importStock(IHandle handle, DataSet dataIn) throws DataValidateException {
        // 1、检查成本期初年月
        String initYm = StockCostYearMonth.getYearMonth(handle);
        if (Utils.isEmpty(initYm)) {
            throw new DataValidateException("成本期初年月为空，请在系统参数设置中设置成本年月");
        }
        // 2、根据成本期初年月来获取库存信息
        String ym = new Datetime(initYm).inc(Datetime.DateType.Month, 1).getYearMonth();
        TAppACLockedSet.checkBusinessColse(handle, ym);
        QueueInitCost queue = new QueueInitCost();
        // The message is appended for local queue processing, so this call returns before the
        // import is done.
        queue.appendToLocal(handle, new StockPartCostData(ym));
        return new DataSet().setState(1);
    }

    // 成本单价重新计算
    public DataSet calHistoryInup(IHandle handle, DataRow headIn) throws DataQueryException {
        var aclockOne = EntityMany.open(handle, Aclockedset.class, where -> {
            where.eq("Locked_", false);
        });
        // Takes the YM_ of the first unlocked Aclockedset row as the start month; if there is no
        // unlocked row, get(0) throws IndexOutOfBoundsException.
        var maxYM = aclockOne.stream().sorted(Comparator.comparing(o -> o.getLocked_())).toList().get(0).getYM_().toString();
        Datetime startDate = new Datetime(maxYM);

        String groupCode = buildGroupCode(handle);
        // try-with-resources closes the group once all messages have been queued and the action
        // has been written to the operation log.
        try (QueueGroup group = new QueueGroup(groupCode, 1)) {
            sendMessage(handle, group, startDate, new FastDate());
            String log = String.format("%s 点击了 %s", handle.getSession().getUserName(), "成本单价重新计算");
            HistoryLevel.General.append(handle, HistoryType.操作日志, log);
        }
        return new DataSet().setState(1);
    }

    /**
     * Obtains a message group code keyed by today's date and the corp, refusing to start while the
     * previous group for the same key is still running.
     */
    private String buildGroupCode(IHandle handle) throws DataQueryException {
        String project = String.format("%s%s(%s)", "成本单价重新计算", new FastDate(), handle.getCorpNo());
        Optional<MessageGroupRecord> groupRecord = SqlmqGroup.getLastGroupCode(project, null);
        if (groupRecord.isPresent()) {
            var record = groupRecord.get();
            // An unfinished previous group makes the call fail with its done/total progress in the
            // message.
            if (!record.executeStatus()) {
                throw new DataQueryException(String.format("%s 正在执行中(%s/%s)，请稍等", project, record.doneNum(), record.total()));
            }
        }
        // An empty result from SqlmqGroup.getGroupCode is turned into an error asking the user to
        // retry.
        return SqlmqGroup.getGroupCode(handle, project, new Datetime().toString())
                .orElseThrow(() -> new DataQueryException("您的操作速度过快，请再试一次"));
    }

    /**
     * Queues one QueueCalHistoryCost message per day from startDate through endDate inclusive, in
     * order; e.g. the 1st through the 3rd queues three messages.
     */
    private void sendMessage(IHandle handle, QueueGroup group, Datetime startDate, FastDate endDate) throws DataQueryException {
        Datetime start = startDate;
        while (start.compareTo(endDate) <= 0) {
            CalHistoryCostData data = new CalHistoryCostData(start);
            QueueCalHistoryCost queue = new QueueCalHistoryCost();
            queue.setGroup(group)
                    .setOrder(String.format("%s(%s)", "成本单价重新计算", start));
            queue.appendToLocal(handle, data);
            start = start.inc(Datetime.DateType.Day, 1);
            // Advancing the group after each append gives every day its own step in the group
            // sequence.
            group.next();
        }
    }

    // 新增单个商品的成本期初记录
    public DataSet appendInitRecord(IHandle handle, DataRow headIn) throws DataValidateException {
        String partCode = headIn.getString("part_code_");
        double inup = headIn.getDouble("inup_");
        int pointUP = CostCalMethod.getPoint(handle);

        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        EntityOne.open(handle, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("商品编号 %s 不存在！", partCode)));
        // Any existing opening record supplies the shared opening date; with no opening data the
        // user must import first.
        var entityInit = EntityOne.open(handle, InitCostEntity.class, w -> {
            w.sqlText().setMaximum(1);
        }).isEmptyThrow(() -> new DataValidateException("还未导入期初数据，请先导入期初数据后在增加！"));
        String ym = entityInit.get().getTb_date_().inc(Datetime.DateType.Month, -1).getYearMonth();

        var stock = EntityMany.open(handle, Stocknum.class, ym, partCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("商品编号 %s 的库存不存在！", partCode)));
        // Stock is summed across all Stocknum rows returned for that month and part.
        double stockNum = stock.stream().mapToDouble(Stocknum::getStock_).sum();

        // The call fails if the part already has an opening record; otherwise the empty entity is
        // used for the insert below.
        var entity = EntityOne.open(handle, InitCostEntity.class, partCode)
                .isPresentThrow(() -> new DataValidateException(String.format("商品编号 %s 已存在期初记录，不允许添加！", partCode)));

        // Component prices come from the project ratios of the month before the opening date;
        // missing keys default to 0.
        Map<String, Double> map = getProjectOriUP(handle, inup, ym, pointUP);
        entity.orElseInsert(item -> {
            item.setPart_code_(partCode);
            item.setTb_date_(entityInit.get().getTb_date_());
            item.setStock_(stockNum);
            item.setPart_oriup_(inup);
            item.setWork_oriup_(map.getOrDefault("workOriUP", 0.0));
            item.setCharge_oriup_(map.getOrDefault("chargeOriUP", 0.0));
            item.setOther_oriup_(map.getOrDefault("otherOriUP", 0.0));

            // Example: stock 10 with inup 5 and derived prices 1, 0.5 and 0.5 gives amount 70.
            double amount = Utils.roundTo(stockNum * (inup + item.getWork_oriup_() + item.getCharge_oriup_() + item.getOther_oriup_()), pointUP);
            item.setAmount_(amount);
        });
        return new DataSet().setState(1);
    }

    // 期初结转
    public DataSet historyCarryover(IHandle handle, DataRow headIn) {
        QueueHistoryCarryover queue = new QueueHistoryCarryover();
        queue.appendToLocal(handle, new StockPartCostData());
        return new DataSet().setOk();
    }

    // 项目成本收集
    public DataSet searchProjectCost(IHandle handle, DataRow headIn) {
        String ym = headIn.getString("ym_");
        var entityProject = EntityMany.open(handle, ProjectCostEntity.class, where -> {
            if (Utils.isNotEmpty(ym)) {
                where.eq("ym_", ym);
            }
        });
        // Storage is disabled on this data set before extra actual_* columns are written into its
        // rows.
        DataSet dataProject = entityProject.dataSet().disableStorage();

        var entityActual = EntityMany.open(handle, ActualCostEntity.class);
        DataSet dataActual = entityActual.dataSet();
        while (dataProject.fetch()) {
            // Rows without a matching actual cost month keep their actual_* columns unset.
            if (dataActual.locate("ym_", dataProject.getString("ym_"))) {
                dataProject.setValue("actual_part_cost_", dataActual.getString("part_cost_"));
                dataProject.setValue("actual_work_cost_", dataActual.getString("work_cost_"));
                dataProject.setValue("actual_charge_cost_", dataActual.getString("charge_cost_"));
                dataProject.setValue("actual_other_cost_", dataActual.getString("other_cost_"));
            }
        }
        dataProject.setSort("ym_");
        return dataProject.setOk();
    }

    // 项目成本收集调整
    public DataSet modifyProjectCost(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun("成本年月不允许为空！", Utils.isEmpty(ym));
        TAppACLockedSet.checkBusinessColse(handle, ym);

        int pointUP = CostCalMethod.getPoint(handle);
        double partCost = Utils.roundTo(headIn.getDouble("part_cost_"), pointUP);
        double workCost = Utils.roundTo(headIn.getDouble("work_cost_"), pointUP);
        double chargeCost = Utils.roundTo(headIn.getDouble("charge_cost_"), pointUP);
        double otherCost = Utils.roundTo(headIn.getDouble("other_cost_"), pointUP);
        double amount = Utils.roundTo(partCost + otherCost + chargeCost + workCost, pointUP);

        double partRatio = amount == 0 ? 0 : Utils.roundTo(partCost / amount, -4);
        double workRatio = amount == 0 ? 0 : Utils.roundTo(workCost / amount, -4);
        double chargeRatio = amount == 0 ? 0 : Utils.roundTo(chargeCost / amount, -4);
        // The other ratio is taken as the remainder so the four ratios add up to 1; e.g. costs 60,
        // 20, 10, 10 give ratios 0.6, 0.2, 0.1, 0.1. A zero total makes every ratio 0.
        double otherRatio = amount == 0 ? 0 : Utils.roundTo(1 - partRatio - workRatio - chargeRatio, -4);

        var entity = EntityOne.open(handle, ProjectCostEntity.class, ym);
        entity.update(item -> {
            item.setPart_cost_(partCost);
            item.setWork_cost_(workCost);
            item.setCharge_cost_(chargeCost);
            item.setOther_cost_(otherCost);
            item.setCost_amount_(amount);

            item.setPart_ratio_(partRatio);
            item.setWork_ratio_(workRatio);
            item.setCharge_ratio_(chargeRatio);
            item.setOther_ratio_(otherRatio);
        }).orElseInsert(item -> {
            item.setYm_(ym);
            item.setPart_cost_(partCost);
            item.setWork_cost_(workCost);
            item.setCharge_cost_(chargeCost);
            item.setOther_cost_(otherCost);
            item.setCost_amount_(amount);
            item.setPart_ratio_(partRatio);
            item.setWork_ratio_(workRatio);
            item.setCharge_ratio_(chargeRatio);
            item.setOther_ratio_(otherRatio);
        });
        return new DataSet().setOk();
    }

    // 按项目成本比例推算人工、费用、其他单价
    public static Map<String, Double> getProjectOriUP(IHandle handle, double partOriup, String ym, int pointUP) {
        Map<String, Double> hashMap = new HashMap<>();
        var entityProject = EntityOne.open(handle, ProjectCostEntity.class, ym);
        // Returns an empty map when the month has no project record or its part ratio is 0, which
        // also avoids dividing by zero; callers then default the three prices to 0.
        if (entityProject.isEmpty()) {
            return hashMap;
        }
        ProjectCostEntity projectCostEntity = entityProject.get();
        double partRatio = projectCostEntity.getPart_ratio_();
        if (partRatio == 0) {
            return hashMap;
        }
        // Example: partOriup 6 with part ratio 0.6 gives a full cost of 10; a work ratio of 0.2
        // then yields workOriUP 2.
        hashMap.put("workOriUP", Utils.roundTo(partOriup / partRatio * projectCostEntity.getWork_ratio_(), pointUP));
        hashMap.put("chargeOriUP", Utils.roundTo(partOriup / partRatio * projectCostEntity.getCharge_ratio_(), pointUP));
        hashMap.put("otherOriUP", Utils.roundTo(partOriup / partRatio * projectCostEntity.getOther_ratio_(), pointUP));
        return hashMap;
    }

    // 根据供应商来重新定价
    public DataSet refetchPrice(IHandle handle, DataSet dataSet) throws DataValidateException {
        String initYm = dataSet.head().getString("ym_");
        int pointUP = CostCalMethod.getPoint(handle);
        DataValidateException.stopRun("年月为空，无法重新单价！", Utils.isEmpty(initYm));
        // Records are dated on the first day of the month after the given one, and that following
        // month is the one checked for closing.
        String ym = new Datetime(initYm).inc(Datetime.DateType.Month, 1).getYearMonth();
        FastDate time = new Datetime(ym).toMonthBof().toFastDate();
        TAppACLockedSet.checkBusinessColse(handle, ym);

        List<String> partCodeList = dataSet.records().stream().map(item -> item.getString("part_code_")).collect(Collectors.toList());
        // Deletions and inserts run inside one transaction that is committed only after every part
        // has been processed.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select p.Code_,sum(st.Stock_) as Stock_,p.SupCode_,p.InUP_");
            ds.add("from %s st", "StockNum");
            ds.add("inner join %s p on p.CorpNo_=st.CorpNo_ and p.Code_=st.PartCode_", "PartInfo");
            SqlWhere dsWhere = ds.addWhere();
            // Only parts with non-zero stock in the given month and a PartInfo Classify_ other
            // than 1 are priced.
            dsWhere.eq("st.CorpNo_", handle.getCorpNo())
                    .eq("st.YM_", initYm)
                    .in("st.PartCode_", partCodeList)
                    .neq("st.Stock_", 0);
            dsWhere.neq("p.Classify_", 1).build();

            ds.add("group by st.PartCode_");
            ds.openReadonly();

            // 期初库清理已存在的商品
            var entityInit = EntityMany.open(handle, InitCostEntity.class, w -> {
                w.in("part_code_", partCodeList);
            });
            entityInit.deleteAll();

            BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
            while (ds.fetch()) {
                String partCode = ds.getString("Code_");
                double inup = Utils.roundTo(ds.getDouble("InUP_"), pointUP);

                String supCode = ds.getString("SupCode_");
                // Without a supplier code, or with an unknown supplier, the part keeps its
                // PartInfo InUP_ as the price.
                if (Utils.isNotEmpty(supCode)) {
                    Optional<SupInfoEntity> supOptional = supBatch.get(supCode);
                    if (supOptional.isPresent()) {
                        MysqlQuery mq = new MysqlQuery(handle);
                        mq.add("select h.TaxRate_,b.OriUP_ from %s h", "PartSupplyH");
                        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PartSupplyB");
                        SqlWhere mqWhere = mq.addWhere();
                        mqWhere.eq("h.CorpNo_", handle.getCorpNo()).eq("h.SupCode_", supCode);
                        // Reads one active (Status_ 1) supply price line for this supplier and
                        // part.
                        mqWhere.eq("h.Status_", 1)
                                .eq("b.PartCode_", partCode)
                                .build();
                        mq.setMaximum(1);
                        mq.openReadonly();
                        // With no supply line, InUP_ is treated as tax-inclusive and divided by 1
                        // + the supplier's tax rate; otherwise the line's price is used, e.g.
                        // OriUP_ 113 with TaxRate_ 0.13 gives 100.
                        if (mq.eof()) {
                            inup = Utils.roundTo(inup / (1 + supOptional.get().getTaxRate_()), pointUP);
                        } else {
                            inup = Utils.roundTo(mq.getDouble("OriUP_") / (1 + mq.getDouble("TaxRate_")), pointUP);
                        }
                    }
                }

                Map<String, Double> map = getProjectOriUP(handle, inup, ym, pointUP);
                double partOriup = inup;
                // Inserts only when the part code is not already in the entity's data set.
                if (!entityInit.dataSet().locate("part_code_", partCode)) {
                    entityInit.insert(item -> {
                        item.setPart_code_(partCode);
                        item.setStock_(ds.getDouble("Stock_"));
                        item.setTb_date_(time);
                        item.setPart_oriup_(partOriup);
                        item.setWork_oriup_(map.getOrDefault("workOriUP", 0.0));
                        item.setCharge_oriup_(map.getOrDefault("chargeOriUP", 0.0));
                        item.setOther_oriup_(map.getOrDefault("otherOriUP", 0.0));

                        double amount = Utils.roundTo(ds.getDouble("Stock_") * (partOriup + item.getWork_oriup_() + item.getCharge_oriup_() + item.getOther_oriup_()), pointUP);
                        item.setAmount_(amount);
                    });
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    // 成本计算
    public DataSet costCalculate(IHandle handle, DataRow headIn) throws DataValidateException, UserNotFindException {
        String ym = headIn.getString("ym_");
        Datetime startTime = new Datetime(ym).toMonthBof();
        TAppACLockedSet.checkBusinessColse(handle, ym);

        var entityInit = EntityOne.open(handle, InitCostEntity.class, w -> {
            w.sqlText().setMaximum(1);
        });
        if (entityInit.isPresent()) {
            Datetime initDate = entityInit.get().getTb_date_();
            // Compares months: a requested month before the opening record's month is rejected;
            // without opening data the check is skipped.
            if (startTime.subtract(Datetime.DateType.Month, initDate) < 0) {
                throw new DataValidateException(String.format("计算年月 %s 小于期初日期 %s，无法计算", ym, initDate));
            }
        }

        new QueueCostTotal().appendToLocal(handle, new CostTotalData(ym, false));
        new MVDefaultSender(handle.getUserCode(), "成本计算", "已开始进行成本计算，计算完成后，系统会自动发消息给您")
                .send(handle);
        return new DataSet().setState(1);
    }

    // 品牌毛利分析
    public DataSet searchBrandCostTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("成本年月不允许为空", !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Brand_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.inup_*t.num_ else -t.inup_*t.num_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.amount_  else -t.amount_ end) as amount_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("Brand_")) {
            where.eq("p.Brand_", headIn.getString("Brand_"));
        }
        where.between("t.tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        ds.add("group by p.Brand_");
        ds.openReadonly();

        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            if (ds.getDouble("profit") > 0) {
                ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
            }
        }
        return ds.setState(1);
    }

    // 业务员毛利分析
    public DataSet searchSalesCostTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("成本年月不允许为空", !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select t.sales_code_,count(distinct obj_code_) as cus_num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.inup_*t.num_ else -t.inup_*t.num_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.amount_  else -t.amount_ end) as amount_");
        ds.add("from %s t", "t_shift_cost");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("SalesCode_")) {
            where.eq("t.sales_code_", headIn.getString("SalesCode_"));
        }
        where.between("t.tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        ds.add("group by t.sales_code_");
        ds.openReadonly();

        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            if (ds.getDouble("profit") > 0) {
                ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
            }
            ds.setValue("sales_name_", UserList.getName(ds.getString("sales_code_")));
        }
        return ds.setState(1);
    }

    // 商品分类毛利分析
    public DataSet searchClass1CostTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("成本年月不允许为空", !headIn.hasValue("YM_"));
        FastDate ym = headIn.getFastDate("YM_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Class1_,p.Class2_,p.Class3_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.inup_*t.num_ else -t.inup_*t.num_ end) as BCAmount,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.num_  else -t.num_ end) as num_,");
        ds.add("sum(case when left(t.tb_no_,1)='B' then t.amount_  else -t.amount_ end) as amount_");
        ds.add("from %s t", "t_shift_cost");
        ds.add("inner join %s p on p.CorpNo_=t.corp_no_ and p.Code_=t.part_code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("t.corp_no_", handle.getCorpNo());
        where.in("t.tb_", Arrays.asList(TBType.BC.name(), TBType.BE.name(), TBType.AG.name(), TBType.AI.name()));
        if (headIn.hasValue("Class_")) {
            String[] partClass = headIn.getString("Class_").split("->");
            if (partClass.length > 0) {
                where.eq("p.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("p.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("p.Class3_", partClass[2]);
            }
        }
        where.between("t.tb_date_", ym.toMonthBof().toFastDate(), ym.toMonthEof().toFastDate());
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        // Rows are grouped by Class1_ only, so Class2_ and Class3_ show one value from each group.
        ds.add("group by p.Class1_");
        ds.openReadonly();

        while (ds.fetch()) {
            ds.setValue("profit", ds.getDouble("BCAmount") - ds.getDouble("amount_"));
            if (ds.getDouble("profit") > 0) {
                ds.setValue("profitRate", ds.getDouble("BCAmount") == 0 ? 0 : Utils.roundTo(ds.getDouble("profit") / ds.getDouble("BCAmount") * 100, -2));
            }
        }
        return ds.setState(1);
    }

    // 生成待抛转凭证
    public DataSet createAC(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun("年月为空，无法生成凭证！", Utils.isEmpty(ym));

        ITransferAcc bean = ITransferAcc.getBean(TBType.FT);
        if (bean != null && bean.isToAcc(handle, ym)) {
            throw new DataValidateException("本月已抛转至财务，不允许执行此操作！");
        }
        var aclockOne = EntityOne.open(handle, Aclockedset.class, ym);
        // A month without a lock record, or with an unlocked one, is rejected.
        DataValidateException.stopRun(String.format("%s 业务未关账，请在 <a href='TFrmACLockedSet'>系统关账设置</a> 关账后再生成待抛转凭证！", ym),
                aclockOne.isEmpty() || !aclockOne.get().getLocked_());
        String tbNo = TBType.FT.name() + ym;

        if (bean != null) {
            // The voucher is dated at the last day of the month and queued with the effective
            // state; without a transfer bean nothing is queued and the call still returns OK.
            bean.sendToAccQueue(handle, tbNo, new Datetime(ym).toMonthEof().toFastDate(), TBType.FT, AcSourceDataEntity.TbStateEnum.生效);
        }
        return new DataSet().setOk();
    }
}
