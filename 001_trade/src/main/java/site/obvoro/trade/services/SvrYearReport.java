/*
 * Produces yearly statistics broken down by month. compute clears and rebuilds the stored
 * YearReportEntity rows for one year and document type, using the monthly part totals that getData
 * reads from the order, purchase or transfer tables. search reads those stored rows back, keeps
 * only parts matching the part filters, and adds part details and stock. searchFinance works
 * separately: it sums receivable or payable amounts from Arapamount per customer or supplier and
 * month, without stored report rows. search returns rows for a year and type only after compute
 * has run for them.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Arapamount;
import site.obvoro.common.core.entity.Partstock;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.trade.entity.YearReportEntity;

@Component
@Description(value = "接单年报统计")
@LastModified(name = "赵大力", date = "2024-03-27", main = "王小明")
public class SvrYearReport implements IService {

    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrYearReport.class);
    }

    /**
     * 查询各个零件年报明细
     * 
     * @param headIn：
     *                       year_: 年份
     *                       tb_：统计单别
     *                       Brand_：品牌
     *                       Class1_：类1
     *                       Class2_：类2
     *                       Class3_：类3
     *                       Desc_：零件名称
     *                       Spec_：规格型号
     *                       SearchText_：搜索文字
     *                       MaxRecord_：最大记录数
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String year = headIn.getString("year_");
        DataValidateException.stopRun("查询年份不能为空！", Utils.isEmpty(year));
        TBType tb = headIn.getEnum("tb_", TBType.class);

        // SearchText_ may hold a list of part codes. When it yields entries, parts are matched by
        // exact code; otherwise the raw text is matched fuzzily against code, name and spec.
        List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));

        Map<String, PartinfoEntity> part = new HashMap<>();
        EntityQuery.findMany(handle, PartinfoEntity.class, where -> {
            where.setDataRow(headIn).eq("Class1_").eq("Class2_")
                    .eq("Class3_").eq("Brand_").eq("Desc_")
                    .eq("Spec_");

            if (headIn.hasValue("SearchText_")) {
                if (items.size() > 0) {
                    where.in("Code_", items);
                } else {
                    where.AND().like("Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                            .or()
                            .like("Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                            .or()
                            .like("Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
                }
            }
        }).forEach(item -> part.put(item.getCode_(), item));

        // Only stored rows for the requested year and type are read, narrowed to the matched part
        // codes when there are any.
        SqlWhere where = SqlWhere.create(handle, YearReportEntity.class);
        where.setDataRow(headIn).eq("year_").eq("tb_", tb.name());
        if (!part.isEmpty()) {
            where.in("obj_code_", part.keySet());
        }
        SqlText sql = where.build();
        if (headIn.hasValue("MaxRecord_")) {
            sql.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // disableStorage keeps the value edits below from being written back to the report table.
        DataSet dataOut = EntityMany.open(handle, YearReportEntity.class, sql)
                .dataSet()
                .disableStorage();

        // Stock is loaded only for matched parts and keyed by code, so each report row finds its
        // stock figure in one lookup.
        Map<String, Partstock> stock = new LinkedHashMap<>();
        if (!part.isEmpty()) {
            EntityQuery.findMany(handle, Partstock.class, w -> {
                w.in("Code_", part.keySet());
            }).forEach(item -> stock.put(item.getCode_(), item));
        }

        // Each row is enriched from the matched part, or deleted when its code matched no part. If
        // no part matched, part is empty and every fetched row is deleted, so the result is empty.
        while (dataOut.fetch()) {
            String objCode = dataOut.getString("obj_code_");

            if (part.containsKey(objCode)) {
                PartinfoEntity partInfo = part.get(objCode);
                dataOut.setValue("Unit_", partInfo.getUnit_());
                dataOut.setValue("Brand_", partInfo.getBrand_());
                dataOut.setValue("Class1_", partInfo.getClass1_());
                dataOut.setValue("Class2_", partInfo.getClass2_());
                dataOut.setValue("Class3_", partInfo.getClass3_());
                dataOut.setValue("Desc_", partInfo.getDesc_());
                dataOut.setValue("Spec_", partInfo.getSpec_());
                // Stock_ is left unset for parts that have no Partstock record.
                if (!stock.isEmpty() && stock.containsKey(objCode)) {
                    dataOut.setValue("Stock_", stock.get(objCode).getStock_());
                }
            } else {
                dataOut.delete();
            }
        }
        // Sorting by part attributes groups rows by brand and class, whatever order the database
        // returned them in.
        dataOut.setSort(new String[] { "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_" });
        return dataOut.setOk();
    }

    /**
     * 重新计算各零件每月数量并写入年报
     * 
     * @param headIn
     *               year_:年份;
     *               tb_：统计单别
     */
    public DataSet compute(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("year_");
        DataValidateException.stopRun("年份不能为空！", Utils.isEmpty(year));
        TBType tb = headIn.getEnum("tb_", TBType.class);
        DataValidateException.stopRun("统计单别不允许为空！", !headIn.hasValue("tb_"));

        // Every existing report row for this year and type is deleted first, so a rerun replaces
        // the data rather than adding to it.
        EntityMany<YearReportEntity> open = EntityMany.open(handle, YearReportEntity.class, year, tb.name());
        open.deleteAll();

        DataSet data = getData(handle, tb, year);
        // Once the old rows are deleted, a year with no source documents ends up with no report
        // rows at all.
        if (data.eof())
            return new DataSet().setOk();

        FieldDefs fields = open.dataSet().fields();
        // getData returns one row per month and part, so each group holds up to twelve rows for
        // one part code.
        data.records().stream().collect(Collectors.groupingBy(i -> i.getString("PartCode_"))).forEach((k, v) -> {
            DataRow dataRow = new DataRow(fields).setValue("year_", year);
            dataRow.setValue("tb_", tb.name()).setValue("obj_code_", k);
            dataRow.setValue("total_num_", 0);
            // Each month's quantity goes into its own numN_ column and is also added to
            // total_num_. Example: rows for month 3 with 5 and month 7 with 2 give num3_=5,
            // num7_=2 and total_num_=7.
            v.forEach((item) -> {
                // 创建字段并赋值
                String feild = String.format("num%d_", item.getInt("TBMonth_"));
                dataRow.setValue(feild, item.getDouble("Num_"));
                dataRow.setValue("total_num_", dataRow.getDouble("total_num_") + dataRow.getDouble(feild));
            });
            YearReportEntity yp = dataRow.asEntity(YearReportEntity.class);
            // The UID is cleared and the entity is bound to open before post, so it is saved
            // through the same collection that was just emptied.
            yp.setUID_(null).setEntityHome(open);
            yp.post();
        });

        return new DataSet().setOk();
    }

    /**
     * Sums quantity by month and part for approved documents (Status_=1) of one type and year in
     * the current company.
     */
    private DataSet getData(IHandle handle, TBType tb, String year) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        switch (tb) {
            // OD uses the order tables and DA the purchase tables. AB and BG share the transfer
            // tables and are told apart by TB_. Any other type is rejected with
            // DataValidateException.
            case OD, DA, AB, BG -> {
                String tableH = tb == TBType.OD ? "OrdH" : tb == TBType.DA ? "PurH" : "TranA2H";
                String tableB = tb == TBType.OD ? "OrdB" : tb == TBType.DA ? "PurB" : "TranA2B";
                query.add("select month(h.TBDate_) as TBMonth_,b.PartCode_,sum(b.Num_) as Num_ from %s h", tableH);
                query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableB);
                query.add("where h.CorpNo_='%s' and TB_='%s'", handle.getCorpNo(), tb.name());
                // 年份直接拼入 SQL，只保留数字
                query.add("and year(h.TBDate_)=%s and h.Status_=1", year.replaceAll("[^0-9]", ""));
                // For order and purchase lines, lines whose Finish_ is 2 are excluded.
                if (tb == TBType.OD || tb == TBType.DA) {
                    query.add(" and b.Finish_<>2");
                }
                query.add("group by month(h.TBDate_),b.PartCode_");
            }
            default -> throw new DataValidateException("找不到单别：" + tb);
        }
        return query.openReadonly();
    }

    /**
     * 查询各个客户应收或供应商应付年报明细
     * 
     * @param headIn：
     *                       year_: 年份
     *                       tb_：单别，CR 为应收，其余为应付
     *                       Code_：客户或供应商代码
     *                       SalesCode_：业务员
     *                       searchArea：区域
     *                       SearchText_：简称
     */
    public DataSet searchFinance(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("year_");
        DataValidateException.stopRun("查询年份不能为空！", Utils.isEmpty(year));
        TBType tb = headIn.getEnum("tb_", TBType.class);

        // A path such as "A/B/C" is split into Area1_=A, Area2_=B and Area3_=C. Shorter paths fill
        // only the leading levels, and segments past the third are ignored.
        if (headIn.hasValue("searchArea")) {
            String[] area = headIn.getString("searchArea").split("/");
            if (area.length > 2) {
                headIn.setValue("Area1_", area[0]);
                headIn.setValue("Area2_", area[1]);
                headIn.setValue("Area3_", area[2]);
            } else if (area.length > 1) {
                headIn.setValue("Area1_", area[0]);
                headIn.setValue("Area2_", area[1]);
            } else {
                headIn.setValue("Area1_", area[0]);
            }
        }

        Map<String, DataRow> cus = new HashMap<>();
        // CR selects customers for receivables, filtered by type, salesperson and area. Any other
        // type selects suppliers, filtered only by code and salesperson.
        if (tb == TBType.CR) {
            EntityQuery.findDataSet(handle, CusInfoEntity.class, where -> {
                where.setDataRow(headIn)
                        .eq("Code_")
                        .eq("CusType_");
                where.eq("SalesCode_")
                        .eq("Area1_")
                        .eq("Area2_")
                        .eq("Area3_");
                if (headIn.hasValue("SearchText_")) {
                    where.like("ShortName_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);
                }
            }).forEach(item -> cus.put(item.getString("Code_"), item));
        } else {
            EntityQuery.findDataSet(handle, SupInfoEntity.class, where -> {
                where.setDataRow(headIn)
                        .eq("Code_")
                        .eq("SalesCode_");
                if (headIn.hasValue("SearchText_")) {
                    where.like("ShortName_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);
                }
            }).forEach(item -> cus.put(item.getString("Code_"), item));
        }

        SqlWhere where = SqlWhere.create(handle, Arapamount.class);
        where.setDataRow(headIn).eq("left(YM_, 4)", year);
        if (!cus.isEmpty()) {
            where.in("ObjCode_", cus.keySet());
        }
        // The ledger type follows the branch above: AR for CR, AP for everything else.
        SqlText sql = where.eq("TB_", tb == TBType.CR ? "AR" : "AP").build();
        sql.setMaximum(-1);
        DataSet query = EntityMany.open(handle, Arapamount.class, sql).dataSet()
                .disableStorage();

        // Ledger rows are grouped by object code so that each customer or supplier is totalled in
        // one pass.
        Map<String, List<DataRow>> map = query.records().stream().collect(Collectors.groupingBy(i -> i.getString("ObjCode_")));
        var dataOut = new DataSet();
        // Output rows come from the filtered counterparties in HashMap order, and any without
        // ledger rows are skipped. If no counterparty matched, the result is empty, even though
        // the ledger query then runs with no code filter.
        for (String objCode : cus.keySet()) {
            if (!map.containsKey(objCode))
                continue;
            DataRow cusInfo = cus.get(objCode);
            dataOut.append();
            dataOut.setValue("obj_code_", objCode);
            dataOut.setValue("obj_name_", cusInfo.getString("ShortName_"));
            map.get(objCode).forEach(i -> {
                // The month is what remains of YM_ once the year text is removed. For example,
                // "202403" with year "2024" gives "03", which parses to 3.
                int month = Integer.parseInt(i.getString("YM_").replace(year, ""));
                // The net amount is additions minus returns plus adjustments. Example: 100 − 20 +
                // (−5) = 75, which is added to that month's numN_ and to total_num_.
                double amount = i.getDouble("AddAmount_") - i.getDouble("BackAmount_") + i.getDouble("AdjAmount_");

                String numStr = String.format("num%d_", month);
                dataOut.setValue(numStr, dataOut.getDouble(numStr) + amount);
                dataOut.setValue("total_num_", dataOut.getDouble("total_num_") + amount);

                // Actual collected or paid amounts accumulate separately, per month in back_numN_
                // and overall in total_back_num_.
                String backNumStr = String.format("back_num%d_", month);
                dataOut.setValue(backNumStr, dataOut.getDouble(backNumStr) + i.getDouble("ActualAmount_"));
                dataOut.setValue("total_back_num_", dataOut.getDouble("total_back_num_") + i.getDouble("ActualAmount_"));
            });
        }
        return dataOut.setOk();
    }
}
