/*
 * Produces a bar report of stock inbound and outbound amounts for the current account set, with
 * one row per month over the last six months, keyed by two-digit year and month. process first
 * looks for sample data and returns it unchanged if there is any. Otherwise updateInOutStock
 * builds a zero-filled row for each month. It then runs nine grouped queries: three inbound, four
 * outbound, and one each for AE and AL documents, which carry both directions. It adds each
 * query's monthly total into the matching row through their shared 'yyyy-MM' key. Every query
 * filters on the same corp and date range and counts only headers with Status_ 1.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.TBType;

/**
 * All three input type parameters are EmptyEntity, so the service takes no input; every figure
 * comes from the session's corp and the current date.
 */
@CardGroup("TStock")
@LastModified(name = "李明", date = "2024-03-14")
@Component
@Description("出入库统计数据（金额）")
@Permission("stock.report.inout")
@ServiceCache(expire = 1800)
public class SvrCardInOutStock extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardInOutStock.BodyOutEntity> implements IVuiReportBar {

    /**
     * Returns either the stored sample set or the live monthly totals; the live rows are read in
     * the order updateInOutStock built them, oldest month first.
     */
    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 导入示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardInOutStock");
        // When sample data exists for this card, it is returned as is and no database query runs.
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }
        // 实际数据
        var origin = updateInOutStock(handle);
        var dataOut = new DataSet();
        origin.first();
        while (origin.fetch()) {
            // The stored key loses its dashes before parsing, and only the last two year digits
            // and the month are shown in the output key.
            var time = new Datetime(origin.getString("date_").replaceAll("-", ""));// 日期
            // Amounts are divided by 10000 and rounded to whole numbers, so a month total of
            // 1,234,567.89 shows as 123, and a total below 5000 shows as 0.
            var inAmount = Utils.roundTo(origin.getDouble("in_amount_", 0) / 10000, 0);//入库金额
            var outAmount = Utils.roundTo(origin.getDouble("out_amount_", 0) / 10000, 0);//出库金额
            // The field names 入库 and 出库 written here are the same as the column names declared on
            // BodyOutEntity.
            dataOut.append().setValue("key", time.format("yyMM")// 展示至月份
                    ).setValue("入库", inAmount).setValue("出库", outAmount);
        }
        return dataOut.setOk();

    }

    /**
     * Builds one row for each of the last six months, current month included, and sums into it the
     * per-month totals from every document query; a month with no matching documents keeps zero in
     * both amounts.
     */
    @Description("进出库金额统计")
    private DataSet updateInOutStock(IHandle handle) {
        var dataSet = new DataSet();
        var headIn = new DataRow();
        var now = new Datetime();
        // The date range and the number of skeleton rows both derive from this value, so changing
        // it changes both together.
        int months = 6;// 显示近几个月

        // 起始月份-本月最后一天~起始月份-N个月前第一天
        var dateTo = now.toMonthEof();
        // Shifting back months-1 and taking the month start makes the range cover exactly six
        // whole months: if the current month is M, it runs from the first day of M-5 to the last
        // day of M.
        var dateFrom = now.inc(Datetime.DateType.Month, 1 - months).toMonthBof();
        headIn.setValue("DateTo_", dateTo);
        headIn.setValue("DateFrom_", dateFrom);

        // 查询，存放近N个月月份
        for (int i = months - 1; i >= 0; i--) {
            // i counts down from 5 to 0, so rows are appended oldest month first and the last row
            // is the current month; the 'yyyy-MM' text must match the '%Y-%m' key the queries
            // group by, or the locate calls below never match.
            dataSet.append().setValue("date_", dateTo.inc(Datetime.DateType.Month, -i).format("yyyy-MM")).setValue("in_amount_", 0).setValue("out_amount_", 0);
        }
        var corpNo = handle.getCorpNo();

        //入库-AA/AB/AG/AI/AD/AO/AE/AL，出库-BC/BG/BE/BR/BA/BO/BI/AE/AL
        var inA2H = getInA2HByMonth(handle, corpNo, dateFrom, dateTo);//进库A2H：AA、AB
        var inB2H = getInB2HByMonth(handle, corpNo, dateFrom, dateTo);//进库B2H：AG、AI
        var inC2H = getInC2HByMonth(handle, corpNo, dateFrom, dateTo);//进库C2H：AD、AO
        var outB1H = getOutB1HByMonth(handle, corpNo, dateFrom, dateTo);//出库B1H
        var outA2H = getOutA2HByMonth(handle, corpNo, dateFrom, dateTo);//出库A2H
        var outB2H = getOutB2HByMonth(handle, corpNo, dateFrom, dateTo);//出库B2H
        var outC2H = getOutC2HByMonth(handle, corpNo, dateFrom, dateTo);//出库C2H
        // The AE and AL results each carry an inbound column and an outbound column for the same
        // month, so each one feeds both totals below.
        var AE_Amount = getAEInOutAmount(handle, corpNo, dateFrom, dateTo);//盘点单
        var AL_Amount = getALInOutAmount(handle, corpNo, dateFrom, dateTo);//拆装单

        // Each addition is rounded to two decimals straight away, so the running total is kept at
        // two decimals after every step.
        dataSet.first(); // 进出库汇总
        while (dataSet.fetch()) {
            // locate moves the source cursor onto the matching month, and the getDouble that
            // follows reads from it; a month missing from a source is skipped and its total stays
            // as it was.
            if (inA2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + inA2H.getDouble("A2H_in_amount_"), -2));
            }
            if (inB2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + inB2H.getDouble("B2H_in_amount_"), -2));
            }
            if (inC2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + inC2H.getDouble("C2H_in_amount_"), -2));
            }
            if (outB1H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + outB1H.getDouble("B1H_out_amount_"), -2));
            }
            if (outA2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + outA2H.getDouble("A2H_out_amount_"), -2));
            }
            if (outB2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + outB2H.getDouble("B2H_out_amount_"), -2));
            }
            if (outC2H.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + outC2H.getDouble("C2H_out_amount_"), -2));
            }
            // Only the positive part of AE and the Type_ 1 part of AL count toward the inbound
            // total.
            if (AE_Amount.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + AE_Amount.getDouble("AE_in_amount_"), -2));
            }
            if (AL_Amount.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("in_amount_", Utils.roundTo(dataSet.getDouble("in_amount_") + AL_Amount.getDouble("AL_in_amount_"), -2));
            }
            // The AE outbound sum adds only negative amounts, so it is zero or below; Math.abs
            // turns a value such as -350.5 into 350.5, so it raises the outbound total instead of
            // lowering it.
            if (AE_Amount.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + Math.abs(AE_Amount.getDouble("AE_out_amount_")), -2));
            }
            // The AL outbound sum adds Type_ 0 amounts; Math.abs makes a negative sum count as a
            // positive outbound amount as well.
            if (AL_Amount.locate("date_", dataSet.getString("date_"))) {
                dataSet.setValue("out_amount_", Utils.roundTo(dataSet.getDouble("out_amount_") + Math.abs(AL_Amount.getDouble("AL_out_amount_")), -2));
            }
        }
        // Rows stay in ascending month order, with in_amount_ and out_amount_ not yet scaled;
        // process does the division by 10000.
        return dataSet;
    }

    /**
     * 按月查询出库B1H：BC单
     *
     * @param handle   会话服务
     * @param corpNo   帐套
     * @param dateFrom 起始日期
     * @param dateTo   结束日期
     * @return 按月汇总的出库金额
     */
    @Description("获取出库B1H：BC单")
    private DataSet getOutB1HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        // Sums the body OriAmount_ over BC headers with Status_ 1 in the range, grouped by month;
        // a header with no body rows drops out through the inner join.
        var query = new MysqlQuery(handle);
        // The percent signs are doubled because this text also holds a %s placeholder that is
        // filled with the table name.
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as B1H_out_amount_ from %s h", "TranB1H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        query.addWhere().eq("h.CorpNo_", corpNo)// 帐套
                .between("h.TBDate_", dateFrom, dateTo)// 单据起始日期
                .eq("h.TB_", TBType.BC.name())// BC单
                .eq("h.Status_", 1)
                .build();
        // Grouping on the formatted alias gives one row per calendar month, keyed exactly like the
        // skeleton rows.
        query.add("group by date_");// 分组
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * 按月查询出库A2H：BG单
     *
     * @param handle   会话服务
     * @param corpNo   帐套
     * @param dateFrom 起始日期
     * @param dateTo   结束日期
     * @return 按月汇总的出库金额
     */
    @Description("获取出库A2H：BG单")
    private DataSet getOutA2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        var query = new MysqlQuery(handle);
        // Reads the same TranA2H/TranA2B tables as getInA2HByMonth but only BG headers, and unlike
        // the inbound queries it applies no Final_ filter.
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as A2H_out_amount_ from %s h", "TranA2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                // 仅 BG 单
                .eq("h.TB_", TBType.BG.name())
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");// 分组
        query.add("order by date_");
        query.openReadonly();
        return query;
    }


    /**
     * 按月查询出库B2H：BE单
     *
     * @param handle   会话服务
     * @param corpNo   帐套
     * @param dateFrom 起始日期
     * @param dateTo   结束日期
     * @return 按月汇总的出库金额
     */
    @Description("获取出库B2H：BE单")
    private DataSet getOutB2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        var query = new MysqlQuery(handle);
        // Shares TranB2H/TranB2B with getInB2HByMonth; only the document type filter separates
        // outbound from inbound.
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as B2H_out_amount_ from %s h", "TranB2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                // 仅 BE 单
                .eq("h.TB_", TBType.BE.name())
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");// 分组
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * 按月查询出库C2H：BR、BA、BO、BI单
     *
     * @param handle   会话服务
     * @param corpNo   帐套
     * @param dateFrom 起始日期
     * @param dateTo   结束日期
     * @return 按月汇总的出库金额
     */
    @Description("获取出库C2H：BR、BA、BO、BI单")
    private DataSet getOutC2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        var query = new MysqlQuery(handle);
        // TranC2H holds several document types: this query picks BR, BA, BO and BI, while AD and
        // AO go to getInC2HByMonth and AE goes to getAEInOutAmount.
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as C2H_out_amount_ from %s h", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                // 仅 BR、BA、BO、BI 单
                .in("h.TB_", List.of(TBType.BR.name(), TBType.BA.name(), TBType.BO.name(), TBType.BI.name()))
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");// 分组
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * 按月查询进库A2H：AA、AB单
     *
     * @param handle   会话服务
     * @param corpNo   帐套
     * @param dateFrom 起始日期
     * @param dateTo   结束日期
     * @return 按月汇总的进库金额
     */
    @Description("获取进库A2H：AA、AB单")
    private DataSet getInA2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        var query = new MysqlQuery(handle);
        // The inbound queries also require Final_ true on the header, in addition to Status_ 1.
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as A2H_in_amount_ from %s h", "TranA2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                // 仅 AA、AB 单
                .in("h.TB_", List.of(TBType.AA.name(), TBType.AB.name()))
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .build();
        query.add("group by date_");// 分组
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * 按月查询进库B2H：AG、AI单
     *
     * @param handle   会话服务
     * @param corpNo   帐套
     * @param dateFrom 起始日期
     * @param dateTo   结束日期
     * @return 按月汇总的进库金额
     */
    @Description("获取进库B2H：AG、AI单")
    private DataSet getInB2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        var query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as B2H_in_amount_ from %s h", "TranB2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                // 仅 AG、AI 单
                .in("h.TB_", List.of(TBType.AG.name(), TBType.AI.name()))
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .build();
        query.add("group by date_");// 分组
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * 按月查询进库C2H：AD、AO单
     *
     * @param handle   会话服务
     * @param corpNo   帐套
     * @param dateFrom 起始日期
     * @param dateTo   结束日期
     * @return 按月汇总的进库金额
     */
    @Description("获取进库C2H：AD、AO单")
    private DataSet getInC2HByMonth(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        var query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%%Y-%%m') as date_, sum(b.OriAmount_) as C2H_in_amount_ from %s h", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                // 仅 AD、AO 单
                .in("h.TB_", List.of(TBType.AD.name(), TBType.AO.name()))
                .eq("h.Status_", 1)
                .eq("h.Final_", true)
                .build();
        query.add("group by date_");// 分组
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * 查询盘点单AE的进出库金额：正数-进库金额 负数-出库金额
     *
     * @param handle   会话服务
     * @param corpNo   帐套
     * @param dateFrom 起始日期
     * @param dateTo   结束日期
     * @return 按月汇总的进出库金额
     */
    @Description("获取盘点单的进出库金额汇总")
    private DataSet getAEInOutAmount(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        // 按金额正负分组求和
        var query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%Y-%m') as date_,");
        // Splitting by sign in one pass gives separate negative and positive sums per month: body
        // amounts of 200 and -80 give AE_in_amount_ 200 and AE_out_amount_ -80, and a zero amount
        // counts in neither.
        query.add("sum(case when b.OriAmount_< 0 then b.OriAmount_ else 0 end) as AE_out_amount_,");
        query.add("sum(case when b.OriAmount_> 0 then b.OriAmount_ else 0 end) as AE_in_amount_");
        // AE documents are read from the TranC2H/TranC2B pair, the same tables the C2H queries
        // use.
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H", "TranC2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                // 仅 AE单
                .eq("h.TB_", TBType.AE.name())
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");// 分组
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * 查询拆装单AL的进出库金额：Type_=1-进库金额 Type_=0-出库金额
     *
     * @param handle   会话服务
     * @param corpNo   帐套
     * @param dateFrom 起始日期
     * @param dateTo   结束日期
     * @return 按月汇总的进出库金额
     */
    @Description("获取拆装单的进出库金额汇总")
    private DataSet getALInOutAmount(IHandle handle, String corpNo, Datetime dateFrom, Datetime dateTo) {
        // 按明细类型分组求和
        var query = new MysqlQuery(handle);
        query.add("select date_format(h.TBDate_,'%Y-%m') as date_,");
        // Rows are split by body Type_ rather than by sign; a Type_ other than 0 or 1 falls into
        // neither sum.
        query.add("sum(case when b.Type_=0 then b.OriAmount_ else 0 end) as AL_out_amount_,");
        query.add("sum(case when b.Type_=1 then b.OriAmount_ else 0 end) as AL_in_amount_");
        // AL is the only query here that reads TranD2H/TranD2B.
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranD2H", "TranD2B");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", dateFrom, dateTo)
                // 仅 AL 单
                .eq("h.TB_", TBType.AL.name())
                .eq("h.Status_", 1)
                .build();
        query.add("group by date_");// 分组
        query.add("order by date_");
        query.openReadonly();
        return query;
    }

    /**
     * Declares the output columns: key holds the month label, and value1 and value2 carry the
     * column names that match the 入库 and 出库 fields written by process.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key;
        @Column(length = 20, name = "入库")
        double value1;
        @Column(length = 20, name = "出库")
        double value2;
    }

}
