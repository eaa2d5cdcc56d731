/*
 * Builds sales reports from two pairs of header/body order tables (TranB1H/TranB1B and
 * TranB2H/TranB2B), each joined with PartInfo. search and searchDetail both run searchData, which
 * returns signed sums grouped by salesperson, then look up each salesperson's department through
 * UserList, filter rows, and merge them into one output DataSet keyed by DeptCode_ and SalesCode_.
 * searchBussinessDetail instead emits one output row per order line, with no merging. Each public
 * method fills its result from the first table pair and then the second, so rows from both pairs
 * share one DataSet. Cost and profit columns appear only when AllowViewProfit is on.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;

@Component
@LastModified(main = "李明", name = "李明", date = "2024-01-31")
public class SvrBussinessDept implements IService {
    /**
     * Supplies the default currency when headIn has no Currency_, and formats each summed
     * CostAmount_ during merging.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 按部门、部门负责人汇总
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataException {
        DataSet dataOut = new DataSet();
        // Read once and passed down, so that searchData adds the CostAmount_ column only when the
        // merge step also computes profit from it.
        boolean allowViewProfit = AllowViewProfit.isOn(handle);
        // Both calls write into the same dataOut, so a department and assignee pair found in both
        // table pairs ends up as one combined row.
        this.searchDetailByDeptAssignee(handle, headIn, dataOut, "TranB1B", "TranB1H", allowViewProfit);
        this.searchDetailByDeptAssignee(handle, headIn, dataOut, "TranB2B", "TranB2H", allowViewProfit);
        return dataOut.setOk();
    }

    /**
     * 按部门、营销员汇总
     */
    public DataSet searchDetail(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException {
        DataSet buffer = new DataSet();
        boolean allowViewProfit = AllowViewProfit.isOn(handle);
        // As in search, the second call can find rows created by the first and add its sums into
        // them.
        this.searchDetailByDeptDetail(handle, headIn, buffer, "TranB1B", "TranB1H", allowViewProfit);
        this.searchDetailByDeptDetail(handle, headIn, buffer, "TranB2B", "TranB2H", allowViewProfit);
        return buffer.setOk();
    }

    /**
     * 窄表数据报表，实时账
     */
    public DataSet searchBussinessDetail(IHandle handle, DataRow headIn) {
        DataSet buffer = new DataSet();
        // Rows are only appended, so the output lists every line from the first table pair, newest
        // first, followed by every line from the second pair.
        this.searchBussinessDetail(handle, headIn, buffer, "TranB1B", "TranB1H");
        this.searchBussinessDetail(handle, headIn, buffer, "TranB2B", "TranB2H");
        return buffer.setOk();
    }

    /**
     * Reads order lines one by one, not grouped, and copies selected columns into dataOut,
     * skipping lines whose salesperson is unknown or outside the requested department.
     */
    private void searchBussinessDetail(IHandle handle, DataRow headIn, DataSet dataOut, String tableBName, String tableHName) {
        ReportOptions app = new ReportOptions(handle);
        BuildQuery f = new BuildQuery(handle);
        // 商品档单价是否显示，true:显示，false:隐藏
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        f.byField("H.CorpNo_", handle.getCorpNo());
        // 营销日期
        if (headIn.hasValue("start_date_"))
            f.byBetween("H.TBDate_", headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_"));

        // 营销员
        if (headIn.hasValue("SalesCode_"))
            f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
        // Only headers with Final_ = 1 are read. searchData applies its Final_ filter to the body
        // table instead.
        f.byField("H.Final_", 1);
        f.add("select H.TBDate_,H.TB_,H.CusCode_,H.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_,B.SalesScale_,");
        f.add("pi.Class1_,pi.Class2_,pi.Class3_,H.SalesCode_");
        f.add("from %s H", tableHName);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", tableBName);
        // The inner join drops any line whose part code has no PartInfo row, and supplies Class1_
        // to Class3_.
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        f.setOrderText("order by H.TBDate_ desc");
        MysqlQuery ds = f.openReadonly();
        // Customer short names come from this batch cache keyed by CusCode_, not from another SQL
        // join.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        final UserList userList = UserList.build();
        while (ds.fetch()) {
            // 营销员
            String salesCode = ds.getString("SalesCode_");
            Optional<UserInfoEntity.Index_UserCode> salesIndex = userList.get(salesCode);
            // A salesperson code missing from UserList has no department to test, so the line is
            // removed from the query and left out of the output.
            if (salesIndex.isEmpty()) {
                ds.delete();
                continue;
            }
            // 部门
            String deptCode = salesIndex
                    .map(UserInfoEntity::getDeptCode_)
                    .orElse("");
            // Department filtering uses a prefix match, not equality, so filter "01" also matches
            // sub-department codes such as "0101".
            if (headIn.hasValue("DeptCode_") &&
                    !(deptCode.startsWith(headIn.getString("DeptCode_")))) {
                ds.delete();
                continue;
            }
            // A new output row is started only after both filters pass.
            dataOut.append();
            // 营销员
            dataOut.setValue("SalesCode_", salesCode);
            dataOut.setValue("SalesName", UserList.getName(salesCode));
            // 单据类型
            dataOut.setValue("TB_", ds.getString("TB_"));
            // 销售日期
            dataOut.setValue("TBDate_", ds.getFastDate("TBDate_"));
            // 单据单号
            dataOut.setValue("TBNo_", ds.getString("TBNo_"));
            // 客户
            dataOut.setValue("CusCode_", ds.getString("CusCode_"));
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
            // 项次
            dataOut.setValue("It_", ds.getInt("It_"));
            // 货号
            dataOut.setValue("PartCode_", ds.getString("PartCode_"));
            // 品名
            dataOut.setValue("Desc_", ds.getString("Desc_"));
            // 规格型号
            dataOut.setValue("Spec_", ds.getString("Spec_"));
            // 销售数量
            if (!TBType.BC.name().equals(dataOut.getString("TB_")) && !TBType.BE.name().equals(dataOut.getString("TB_"))) {
                // The sign depends on the TB_ value just copied into dataOut: every type except BC
                // and BE is negated. For example, Num_ 5 on an AG line becomes -5, while a BC line
                // keeps 5. searchData negates only types that start with A.
                dataOut.setValue("Num_", -ds.getDouble("Num_"));
                dataOut.setValue("SpareNum_", -ds.getDouble("SpareNum_"));
            } else {
                dataOut.setValue("Num_", ds.getDouble("Num_"));
                dataOut.setValue("SpareNum_", ds.getDouble("SpareNum_"));
            }
            // 商品档单价是否显示
            if (ShowOutUP) {
                // 商品档单价
                dataOut.setValue("GoodUP_", ds.getDouble("GoodUP_"));
                // 折扣
                dataOut.setValue("Discount_", ds.getDouble("Discount_"));
                // 销售单价
                dataOut.setValue("OriUP_", ds.getDouble("OriUP_"));
                // 销售金额
                if (!TBType.BC.name().equals(dataOut.getString("TB_")) && !TBType.BE.name().equals(dataOut.getString("TB_")))
                    dataOut.setValue("Amount_", -ds.getDouble("OriAmount_"));
                else
                    dataOut.setValue("Amount_", ds.getDouble("OriAmount_"));
            }
            // 提成比例
            dataOut.setValue("SalesScale_", ds.getDouble("SalesScale_"));
            // 备注
            dataOut.setValue("Remark_", ds.getString("Remark_"));

            // 分类
            dataOut.setValue("Class1_", ds.getString("Class1_"));
            // Class codes come from the PartInfo join, one set per line.
            dataOut.setValue("Class2_", ds.getString("Class2_"));
            dataOut.setValue("Class3_", ds.getString("Class3_"));
        }
    }

    /**
     * 详细数据，根据部门、营销员分组，实时账
     */
    private void searchDetailByDeptDetail(IHandle handle, DataRow headIn, DataSet dataOut, String tableBName,
                                          String tableHName, boolean allowViewProfit) throws DataException, ServiceExecuteException {
        // ds holds one row per salesperson, already summed by searchData for this table pair.
        MysqlQuery ds = this.searchData(handle, headIn, tableBName, tableHName, allowViewProfit);
        final UserList userList = UserList.build();
        // The currency from headIn takes precedence. Otherwise the company default is used when
        // formatting the merged cost.
        String currency;
        if (headIn.hasValue("Currency_")) {
            currency = headIn.getString("Currency_");
        } else {
            currency = currencyRate.getDefaultCurrency(handle);
        }

        // Department names are resolved from this cache rather than from a join.
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        while (ds.fetch()) {
            // 营销员
            String salesCode = ds.getString("SalesCode_");
            Optional<UserInfoEntity.Index_UserCode> salesIndex = userList.get(salesCode);
            if (salesIndex.isEmpty()) {
                ds.delete();
                continue;
            }
            // SalesName and the department columns are written onto the query row first, so that
            // copyValues carries them into a new output row.
            ds.setValue("SalesName", UserList.getName(salesCode));
            // 部门
            String deptCode = salesIndex
                    .map(UserInfoEntity::getDeptCode_)
                    .orElse("");
            // The same prefix rule as in searchBussinessDetail applies: filter "01" keeps a
            // salesperson in department "0102".
            if (headIn.hasValue("DeptCode_") && !(deptCode.startsWith(headIn.getString("DeptCode_")))) {
                ds.delete();
                continue;
            }
            ds.setValue("DeptCode_", deptCode);
            ds.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));

            // 重复找到一样的数据进行合并，利用汇总功能
            if (!dataOut.locate("DeptCode_;SalesCode_", deptCode, salesCode)) {
                // Because ds is grouped by salesperson, a key is normally seen for the first time
                // in the first table pair. The else branch then runs when the second pair returns
                // the same salesperson.
                dataOut.append().current().copyValues(ds.current());
                dataOut.setValue("SalesCode_", salesCode);
            } else {
                // Each additive column is summed into the existing row. SalesName, DeptName_ and
                // other copied text columns keep the first row's values.
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + ds.getDouble("Num_"));
                dataOut.setValue("SpareNum_", dataOut.getDouble("SpareNum_") + ds.getDouble("SpareNum_"));
                dataOut.setValue("OutAmount_", dataOut.getDouble("OutAmount_") + ds.getDouble("OutAmount_"));
                dataOut.setValue("ListAmount_", dataOut.getDouble("ListAmount_") + ds.getDouble("ListAmount_"));
                dataOut.setValue("Amount_", dataOut.getDouble("Amount_") + ds.getDouble("Amount_"));
                dataOut.setValue("CommissionAmount_", dataOut.getDouble("CommissionAmount_") + ds.getDouble("CommissionAmount_"));
                dataOut.setValue("VirtualNum", dataOut.getDouble("VirtualNum") + ds.getDouble("VirtualNum"));
                dataOut.setValue("VirtualAmount", dataOut.getDouble("VirtualAmount") + ds.getDouble("VirtualAmount"));
                if (allowViewProfit) {
                    // The summed cost is stored as formatAmount's result for the chosen currency
                    // and is read back with getDouble on the next merge and in the profit step.
                    double sumCostAmount = dataOut.getDouble("CostAmount_") + ds.getDouble("CostAmount_");
                    // 按币别格式化金额
                    dataOut.setValue("CostAmount_",
                            currencyRate.formatAmount(handle, currency, sumCostAmount));
                }
            }
            // Profit is recalculated after every append or merge, so it always reflects the
            // running totals. For example, Amount_ 200 and CostAmount_ 150 give Profit_ 50 and
            // ProfitRate_ from 50 / 200 * 100 = 25. When Amount_ is zero, ProfitRate_ is not
            // written.
            if (allowViewProfit) {
                // 毛利
                dataOut.setValue("Profit_", dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_"));
                // 毛利率
                if (dataOut.getDouble("Amount_") != 0)
                    dataOut.setValue("ProfitRate_",
                            Utils.roundTo((dataOut.getDouble("Profit_")
                                    / dataOut.getDouble("Amount_")) * 100, -1));
            }
            // Every merged or appended row is marked with is_total = -1.
            dataOut.setValue("is_total", -1);
        }
    }

    /**
     * 详细数据，根据部门、部门负责人分组，实时账
     */
    private void searchDetailByDeptAssignee(IHandle handle, DataRow headIn, DataSet dataOut, String tableBName,
                                            String tableHName, boolean allowViewProfit) throws DataException {
        // The same grouped query is used, but rows are rolled up to a truncated department code
        // and credited to that department's assignee rather than to the salesperson.
        MysqlQuery ds = this.searchData(handle, headIn, tableBName, tableHName, allowViewProfit);
        String currency;
        if (headIn.hasValue("Currency_")) {
            currency = headIn.getString("Currency_");
        } else {
            currency = currencyRate.getDefaultCurrency(handle);
        }
        UserList userList = UserList.build();
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        while (ds.fetch()) {
            // 营销员
            String salesCode = ds.getString("SalesCode_");
            Optional<UserInfoEntity.Index_UserCode> salesIndex = userList.get(salesCode);
            if (salesIndex.isEmpty()) {
                ds.delete();
                continue;
            }
            // 部门
            String deptCode = salesIndex
                    .map(UserInfoEntity::getDeptCode_)
                    .orElse("");
            // A department code shorter than level_ cannot be cut to that length, so the row is
            // dropped before substring runs.
            if (headIn.hasValue("level_") && deptCode.length() < headIn.getInt("level_")) {
                ds.delete();
                continue;
            }
            // The code is cut to its first level_ characters. For example, "010203" with level_ 4
            // becomes "0102", which merges all sub-departments under that prefix.
            deptCode = deptCode.substring(0, headIn.getInt("level_"));

            ds.setValue("DeptCode_", deptCode);
            // DeptName_ and Assignee_ are filled only when the truncated code exists in the
            // department cache. Otherwise the row carries no assignee and is dropped below.
            deptList.get(deptCode).ifPresent(item -> {
                ds.setValue("DeptName_", item.getName_());
                ds.setValue("Assignee_", item.getAssignee_());
            });
            // 部门负责人
            String assignee = ds.getString("Assignee_");
            // Rows without a department assignee have no key to merge under and are discarded.
            if (Utils.isEmpty(assignee)) {
                ds.delete();
                continue;
            }

            // 重复找到一样的数据进行合并，利用汇总功能
            if (!dataOut.locate("DeptCode_;SalesCode_", deptCode, assignee)) {
                dataOut.append().current().copyValues(ds.current());
                // The copied SalesCode_ and SalesName of the first salesperson are replaced with
                // the assignee's code and name.
                dataOut.setValue("SalesCode_", assignee);
                dataOut.setValue("SalesName", UserList.getName(assignee));
            } else {
                // Sums from each further salesperson, or from the second table pair, are added to
                // the assignee's row.
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + ds.getDouble("Num_"));
                dataOut.setValue("SpareNum_", dataOut.getDouble("SpareNum_") + ds.getDouble("SpareNum_"));
                dataOut.setValue("OutAmount_", dataOut.getDouble("OutAmount_") + ds.getDouble("OutAmount_"));
                dataOut.setValue("ListAmount_", dataOut.getDouble("ListAmount_") + ds.getDouble("ListAmount_"));
                dataOut.setValue("Amount_", dataOut.getDouble("Amount_") + ds.getDouble("Amount_"));
                dataOut.setValue("CommissionAmount_", dataOut.getDouble("CommissionAmount_") + ds.getDouble("CommissionAmount_"));
                dataOut.setValue("VirtualNum", dataOut.getDouble("VirtualNum") + ds.getDouble("VirtualNum"));
                dataOut.setValue("VirtualAmount", dataOut.getDouble("VirtualAmount") + ds.getDouble("VirtualAmount"));
                if (allowViewProfit) {
                    double sumCostAmount = dataOut.getDouble("CostAmount_") + ds.getDouble("CostAmount_");
                    // 按币别格式化金额
                    dataOut.setValue("CostAmount_",
                            currencyRate.formatAmount(handle, currency, sumCostAmount));
                }
            }
            if (allowViewProfit) {
                // 毛利
                dataOut.setValue("Profit_", dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_"));
                // 毛利率
                if (dataOut.getDouble("Amount_") != 0)
                    dataOut.setValue("ProfitRate_",
                            Utils.roundTo((dataOut.getDouble("Profit_")
                                    / dataOut.getDouble("Amount_")) * 100, -1));
            }
            dataOut.setValue("is_total", -1);
        }
    }

    /**
     * Returns one row per salesperson with signed totals for the date range. Lines whose TB_
     * starts with A are subtracted. For example, an A line with Num_ 3 gives -3.
     */
    private MysqlQuery searchData(IHandle handle, DataRow headIn, String tableBName,
                                  String tableHName, boolean allowViewProfit) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.SalesCode_,");
        if (allowViewProfit) {
            // Cost is quantity times CostUP_ divided by the header ExRate_, negated for A types.
            // For example, Num_ 3, CostUP_ 10 and ExRate_ 1 on an A line give -30.
            ds.add("sum(case when left(h.TB_,1)='A' then -b.Num_*b.CostUP_/h.ExRate_ ");
            ds.add("else b.Num_*b.CostUP_/h.ExRate_ end) as CostAmount_,");
        }
        // 单据类别以A开头的取负数
        ds.add("sum(case when left(h.TB_,1)='A' then -b.Num_ else b.Num_ end) as Num_,");
        ds.add("sum(case when left(h.TB_,1)='A' then -b.SpareNum_ else b.SpareNum_ end) as SpareNum_,");
        // Only BC (added) and AG (subtracted) lines count toward OutAmount_. Other types produce
        // NULL in the CASE, and SUM ignores NULL.
        ds.add("sum(case when h.TB_='BC' then b.OriAmount_ ");
        ds.add("else (case when h.TB_='AG' then -b.OriAmount_ end) end) as OutAmount_,");
        ds.add("sum(case when h.TB_='BE' then b.OriAmount_ ");
        // ListAmount_ works like OutAmount_, using BE (added) and AI (subtracted).
        ds.add("else (case when h.TB_='AI' then -b.OriAmount_ end) end) as ListAmount_,");
        ds.add("sum(case when left(h.TB_,1)='A' then -b.OriAmount_ else b.OriAmount_ end) as Amount_,");
        // 提成 = 原币金额x提成比例
        ds.add("sum(case when left(h.TB_,1)='A' then -(b.OriAmount_*b.SalesScale_) else (b.OriAmount_*b.SalesScale_) end) as CommissionAmount_,");
        // 虚拟商品（UPControl_<0）单独统计
        ds.add("sum(case when pi.UPControl_<0 then (case when left(h.TB_,1)='A' then -b.Num_ else b.Num_ end) else 0 end) as VirtualNum,");
        // Virtual items are counted again separately, so they are included in both Num_ and
        // VirtualNum.
        ds.add("sum(case when pi.UPControl_<0 then (case when left(h.TB_,1)='A' then -b.OriAmount_ else b.OriAmount_ end) else 0 end) as VirtualAmount");
        ds.add("from %s h", tableHName);
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableBName);
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // 搜索条件
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
        where.eq("b.Final_", true);
        where.build();
        // The query groups by salesperson only. Department grouping is done by the callers after
        // the UserList lookup.
        ds.add("group by h.SalesCode_");
        // The query is executed here, and the callers walk the rows with fetch.
        ds.openReadonly();
        return ds;
    }

    /**
     * Calls ServiceSign.buildSourceCode for this class. None of the report methods use it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrBussinessDept.class);
    }
}
