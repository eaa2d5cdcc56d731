/*
 * Searches sales order headers (OrdH) for the current corporation and returns them with extra
 * fields for display. execute turns the optional fields of the input head into filter conditions
 * on a BuildQuery and reads the matching headers once. It then loads every OrdB line of those
 * orders in a single query, grouped by TBNo_. A loop over the headers fills in names, a payment
 * summary, audit and reject remarks and first-line data from user, customer and department caches
 * and those grouped lines. Access filtering and an optional re-sort run after the loop, because
 * they depend on ObjType_, which the loop fills.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.LastModified;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserAccreditVirautl;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllBusiness;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.trade.TradeServices;

@LastModified(name = "李明", date = "2024-01-02")
public class TAppTranOD_serachPlanHead extends Handle {

    public TAppTranOD_serachPlanHead(IHandle handle) {
        super(handle);
    }

    /**
     * Every condition is added to one builder before the select text is assembled, so the order of
     * the byField/byParam calls does not affect the SQL joins. The result is the header query
     * itself, with computed columns added row by row.
     */
    public DataSet execute(DataSet dataIn) throws ServiceExecuteException {
        DataRow headIn = dataIn.head();

        // 先确定单据头符合查询条件
        BuildQuery builder = new BuildQuery(this);
        builder.byField("oh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is checked, but TBDate_To is read as the upper bound as well, so
            // callers are expected to send both.
            builder.byBetween("oh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TB_")) {
            builder.byField("oh.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("CusCode_")) {
            builder.byField("oh.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            builder.byField("oh.RecCode_", headIn.getString("RecCode_"));
        }
        // 单据编号
        if (headIn.hasValue("TBNo_")) {
            builder.byField("oh.TBNo_", headIn.getString("TBNo_"));
        }
        // 单据状态
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            // Status_ -2 or lower is a special value: for example, -2 gives "Status_>-1", which
            // keeps every non-negative status. A value of -1 or higher, such as 1, filters on
            // exactly that status.
            if (status > -2) {
                builder.byField("oh.Status_", status);
            } else {
                builder.byParam("oh.Status_>-1");
            }
        }
        // 按收款方式过滤
        if (headIn.hasValue("NoPay_") && headIn.getDouble("NoPay_") == 0) {
            builder.byParam("oh.CashAmount_=0 and oh.FastAmount_=0 and oh.BankAmount_=0 and oh.PayType_=1");
        }
        if (headIn.hasValue("CashAmount_") && headIn.getDouble("CashAmount_") == 1) {
            builder.byParam("oh.CashAmount_>0 or oh.PayType_=0");
        }
        if (headIn.hasValue("FastAmount_") && headIn.getDouble("FastAmount_") == 2) {
            builder.byParam("oh.FastAmount_>0");
        }
        if (headIn.hasValue("BankAmount_") && headIn.getDouble("BankAmount_") == 3) {
            builder.byParam("oh.BankAmount_>0");
        }
        if (headIn.hasValue("Process_")) {
            // Process_ 3 means "not finished and not negative status" (Process_ 0 or 1 with
            // Status_>=0). Any other value is matched exactly.
            if (headIn.getInt("Process_") == 3) {
                builder.byParam("(oh.Process_<2) and (oh.Status_>=0)");
            } else {
                builder.byField("oh.Process_", headIn.getInt("Process_"));
            }
        } else if (headIn.hasValue("MakePlan")) {
            builder.byParam("oh.Process_<>2");
        }
        if (headIn.hasValue("PrepareStatus_")) {
            // PrepareStatus_ 3 selects values below 2. Other values are matched exactly.
            if (headIn.getInt("PrepareStatus_") == 3) {
                builder.byParam("oh.PrepareStatus_<2");
            } else {
                builder.byField("oh.PrepareStatus_", headIn.getInt("PrepareStatus_"));
            }
        }
        // 管理编号
        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[]{ "oh.ManageNo_", }, headIn.getString("ManageNo_"));
        }
        // 所属仓库
        if (headIn.hasValue("WHCode_")) {
            builder.byField("oh.WHCode_", headIn.getString("WHCode_"));
        }
        // 销售部门
        if (headIn.hasValue("DeptCode_")) {
            builder.byField("oh.DeptCode_", headIn.getString("DeptCode_"));
        }
        // 制单人员
        if (headIn.hasValue("UpdateUser_")) {
            builder.byField("oh.UpdateUser_", headIn.getString("UpdateUser_"));
        }
        // 是否能够查看所有客户
        if (ShowAllCus.isOn(this)) {
            builder.byField("oh.AppUser_", headIn.getString("AppUser_"));
        } else {
            if (ShowAllBusiness.isOn(this)) {
                builder.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=oh.CusCode_ and SalesCode_='%s') or (oh.AppUser_='%s' or oh.SalesCode_='%s')", "CusSales", this.getCorpNo(), this.getUserCode(), this.getUserCode(), this.getUserCode()));
            } else {
                builder.byParam(String.format("oh.AppUser_='%s' or oh.SalesCode_='%s'", this.getUserCode(), this.getUserCode()));
            }
        }
        if (headIn.hasValue("SalesCode_")) {
            builder.byField("oh.SalesCode_", headIn.getString("SalesCode_"));
        }
        // 客户订单号
        if (headIn.hasValue("CusOrdNo_")) {
            builder.byField("oh.CusOrdNo_", headIn.getString("CusOrdNo_"));
        }
        // 模糊查找
        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{ "oh.CusCode_", "oh.TBNo_", "oh.CusOrdNo_", "oh.Remark_", "oh.ManageNo_" }, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ToMK_")) {
            builder.byField("oh.ToMK_", headIn.getInt("ToMK_"));
        }
        // 指定帐套传入ToDA时，只查询ToDA_<>0的单据
        if (headIn.hasValue("ToDA") && "224023".equals(this.getCorpNo())) {
            builder.byParam("oh.ToDA_<>0");
        }
        if (headIn.hasValue("ToDA_")) {
            builder.byField("oh.ToDA_", headIn.getInt("ToDA_"));
        }
        if (headIn.hasValue("ToWK_")) {
            builder.byField("oh.ToWK_", headIn.getInt("ToWK_"));
        }

        var hideDays = new Variant();
        // HideHistory fills hideDays. For example, a value of 30 keeps only orders dated on or
        // after today minus 30 days.
        if (HideHistory.isHideHistoryData(this, hideDays)) {
            builder.byParam(String.format("(oh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -hideDays.getInt()).toString()));
        }

        var hasReview = PdmTools.enableUserAccredit(this);
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 100;

        // When user accreditation is enabled, up to 50,000 headers are fetched. maxRecord (100
        // unless MaxRecord_ is given) is then passed to UserAccreditVirautl.filter after the loop.
        builder.setMaximum(hasReview ? 50_000 : maxRecord);
        // The ob alias used here only exists because the OrdB inner join below is added under the
        // same MKFinish_ condition. MKFinish_ -1 means "any value except 2".
        if (headIn.hasValue("MKFinish_")) {
            if (headIn.getInt("MKFinish_") == -1) {
                builder.byParam("ob.MKFinish_<>2");
            } else {
                builder.byField("ob.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        // The r alias comes from the t_reviewod left join below, which is added only when this
        // same corporation and MakePlan condition holds.
        if ("214021".equals(this.getCorpNo()) && headIn.hasValue("searchText") && headIn.hasValue("MakePlan")) {
            builder.byLink(new String[]{ "r.PartModel_", "r.ConfigGG_", "r.ConfigTDYQ_", "r.ConfigSCYQ_", "r.ConfigML_" }, headIn.getString("searchText"));
        }

        builder.add("select ");
        if (headIn.hasValue("MKFinish_")) {
            // The inner join to OrdB returns one row per order line. distinct folds these back to
            // one row per header.
            builder.add("distinct ");
        }
        if ("214021".equals(this.getCorpNo()) && headIn.hasValue("MakePlan")) {
            builder.add("r.PartModel_,r.ConfigGG_,r.ConfigTDYQ_,r.ConfigSCYQ_,r.ConfigML_,");
        }
        builder.add("oh.* from %s oh ", "OrdH");
        if (headIn.hasValue("MKFinish_")) {
            builder.add("inner join %s ob on oh.CorpNo_=ob.CorpNo_ and oh.TBNo_=ob.TBNo_", "OrdB");
        }
        if ("214021".equals(this.getCorpNo()) && headIn.hasValue("MakePlan")) {
            builder.add("left join %s r on oh.CorpNo_=r.CorpNo_ and oh.TBNo_=r.TBNo_", "t_reviewod");
        }
        builder.setOrderText("order by oh.TBDate_,oh.TBNo_");
        // The query is opened read-only here. The loop below still sets computed fields on its
        // rows in memory.
        SqlQuery query = builder.openReadonly();

        // 读取客户、部门名称缓存
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<DeptEntity> deptCache = EntityQuery.findBatch(this, DeptEntity.class);
        // The workflow setting is read once before the loop and used for every row.
        var workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this
                , DataRow.of("tb", TBType.OD.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");

        // 一次性得到所有子表
        Set<String> tbNos = query.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toSet());
        // With no matching orders, the result is returned at once, so no OrdB query is built with
        // an empty in-list.
        if (Utils.isEmpty(tbNos)) {
            return query.setOk();
        }
        MysqlQuery ordb = new MysqlQuery(this);
        ordb.add("select * from %s", "OrdB");
        ordb.addWhere().eq("CorpNo_", this.getCorpNo()).in("TBNo_", tbNos).build();
        // Ordering by TBNo_ then It_ keeps each group's list in line order, because groupingBy
        // preserves encounter order. The first list element is therefore the lowest It_.
        ordb.add("order by TBNo_,It_");
        ordb.openReadonly();
        Map<String, List<DataRow>> map = ordb.records().stream().collect(Collectors.groupingBy(item -> item.getString("TBNo_")));
        query.first();
        while (query.fetch()) {
            // 读取业务人员
            String appUser = query.getString("AppUser_");
            query.setValue("AppName", UserList.getName(appUser));
            // 读取制单人员
            String updateUser = query.getString("UpdateUser_");
            query.setValue("UpdateName", UserList.getName(updateUser));
            // 读取销售人员
            String salesCode = query.getString("SalesCode_");
            query.setValue("SalesName", UserList.getName(salesCode));

            // 读取客户信息
            String cusCode = query.getString("CusCode_");
            // If the customer is not in the cache, CusName falls back to the raw code and ObjType_
            // and CusType_ stay unset.
            cusCache.get(cusCode).ifPresentOrElse(cusInfo -> {
                query.setValue("ObjType_", cusInfo.getObjType_());
                query.setValue("CusName", cusInfo.getShortName_());
                query.setValue("CusType_", cusInfo.getCusType_());
            }, () -> {
                query.setValue("CusName", cusCode);
            });

            // 读取收货客户名称
            String recCode = query.getString("RecCode_");
            cusCache.get(recCode).ifPresentOrElse(item -> {
                query.setValue("RecName", item.getShortName_());
            }, () -> {
                query.setValue("RecName", recCode);
            });

            // 读取销售部门名称
            query.setValue("DeptName", deptCache.getOrDefault(DeptEntity::getName_, query.getString("DeptCode_")));

            // 读取付款方式描述
            StringBuilder str = new StringBuilder();
            // Each nonzero amount appends a part with a leading space. For example, cash 100 with
            // bank and collection both 0 gives " 现金 100.0 元", because the double is printed with
            // %s.
            double cashAmount = query.getDouble("CashAmount_");
            double bankAmount = query.getDouble("BankAmount_");
            double fastAmount = query.getDouble("FastAmount_");
            if (cashAmount != 0) {
                str.append(String.format(" 现金 %s 元", cashAmount));
            }
            if (bankAmount != 0) {
                str.append(String.format(" %s现金 %s 元", query.getString("BankName_"), bankAmount));
            }
            if (fastAmount != 0) {
                str.append(String.format(" %s代收 %s 元", query.getString("FastCorpNo_"), fastAmount));
            }
            query.setValue("PayTypeDetail", str.toString());

            // For these corporation codes, or when StdCommon.CUSTOMER_HengWang is true,
            // getProducts runs one extra query per order row.
            if ("174012".equals(this.getCorpNo()) || "214007".equals(this.getCorpNo())
                    || "184021".equals(this.getCorpNo()) || "184009".equals(this.getCorpNo())
                    || "194017".equals(this.getCorpNo()) || "194015".equals(this.getCorpNo())
                    || "204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())
                    || "214009".equals(this.getCorpNo()) || "224023".equals(this.getCorpNo())
                    || StdCommon.CUSTOMER_HengWang(this)) {
                query.setValue("Products", getProducts(query.getString("TBNo_")));
            }

            // 读取审核记录
            if (query.getInt("Status_") == 2) {
                // Only orders with Status_ 2 get an audit record. Its "<br>" separators are
                // replaced with "&nbsp;" so it shows on one line.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(this, DataRow.of("TBNo_", query.getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }

            // 显示工作流驳回的原因
            String tbNo = query.getString("TBNo_");
            int status = query.getInt("Status_");
            // The reject reason is looked up only for orders with Status_ 0, and only when
            // workflow is enabled for OD documents.
            if (workFlowEnabled && status == 0) {
                ObvoroCommon.getRejectCheckRemark(this, tbNo)
                        .ifPresent(item -> {
                            query.setValue("check_remark_", item);
                        });
            }
            // 读取首行成品及生产数量合计
            if (map.containsKey(tbNo)) {
                List<DataRow> list = map.get(tbNo);

                // This works because groups built by groupingBy are never empty, so get(0) is
                // safe. FPartCode_, FDesc_ and FSpec_ come from the first line.
                DataRow dataRow = list.get(0);
                query.setValue("FPartCode_", dataRow.getString("PartCode_"));
                query.setValue("FDesc_", dataRow.getString("Desc_"));
                query.setValue("FSpec_", dataRow.getString("Spec_"));

                // MakeNums_ sums MakeNum_ over every line of the order. For example, lines with 2
                // and 3 give 5.
                double makeNums = list.stream().mapToDouble(item -> item.getDouble("MakeNum_")).sum();
                query.setValue("MakeNums_", makeNums);
            }
        }

        // This runs after the loop, because it reads the ObjType_ values set from the customer
        // cache.
        UserAccreditVirautl.filter(query, "ObjType_", maxRecord);
        // For this corporation, the rows read in ascending TBDate_, TBNo_ order are re-sorted in
        // memory by TBNo_ descending.
        if ("152025".equals(this.getCorpNo())) {
            query.setSort("TBNo_ DESC");
        }
        return query.setState(1).disableStorage();
    }

    /**
     * Builds a product summary from at most 3 lines of the order, joined to PartInfo by part code.
     * Each line contributes "Desc,Spec;" (or "Desc;" when Spec_ is empty).
     */
    private String getProducts(String tbNo) {
        var result = new StringBuilder();
        var builder = new BuildQuery(this);
        builder.setMaximum(3);
        builder.byField("b.CorpNo_", this.getCorpNo());
        builder.byField("pi.CorpNo_", this.getCorpNo());
        builder.byField("b.TBNo_", tbNo);
        builder.add("select b.PartCode_,pi.Desc_,pi.Spec_");
        builder.add("from %s b", "OrdB");
        builder.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        builder.open();
        while (!builder.dataSet().eof()) {
            var str = buildDescSpec(builder.dataSet());
            result.append(str).append(";");
            builder.dataSet().next();
        }
        // Keeps the first length-1 characters, which drops the trailing ';'. For example, "A,X;B;"
        // becomes "A,X;B".
        if (!"".equals(result.toString())) {
            result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));
        }

        // Text longer than 50 characters is cut to its first 47 characters plus "...", giving
        // exactly 50.
        if (result.length() > 50) {
            result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");
        }
        return result.toString();
    }

    /**
     * The comma and Spec_ are added only when Spec_ is not the empty string.
     */
    private String buildDescSpec(MysqlQuery dataSet) {
        if (!"".equals(dataSet.getString("Spec_"))) {
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        }
        return dataSet.getString("Desc_");
    }
}
