/*
 * Builds the half-year performance card: one row for each of the current month and the five before
 * it, with order and return totals in units of ten thousand. process first asks SysMenuList for
 * sample data under "CardPerformance" and returns it unchanged when present. Otherwise it calls
 * updatePerformance, which runs two grouped monthly queries and merges them into six fixed month
 * rows, filling months that have no data with zero. process then labels each row by its yyMM month
 * and scales both amounts.
 */
package site.obvoro.trade.kanban.services;

import cn.cerc.db.core.DataException;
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
import site.obvoro.stock.report.SvrCardStockClassAnalysis;

@CardGroup("TOrd")
@Component
@Description("半年业绩统计（元）")
@Permission("sell.report.total")
@LastModified(name = "开发者甲", date = "2024-03-14")
public class SvrCardPerformance extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockClassAnalysis.BodyOutEntity>
        implements IVuiReportBar {

    public static final String title = "半年业绩统计（元）";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn,
            List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        // When sample data exists for this card it takes precedence, so no database query runs.
        Optional<DataSet> autoce = new SysMenuList().getSampleData(handle, "CardPerformance");
        if(autoce.isPresent()) {
            DataSet dataSet = autoce.get();
            return dataSet.setOk();
        }
        DataSet dataSet = updatePerformance(handle);
        DataSet ds = new DataSet();
        while (dataSet.fetch()) {
            // Amounts are divided by 10000 before rounding with scale 0, so a month total of
            // 123456 enters as 12.3456 before rounding; a missing value reads as 0.
            double odAmount = Utils
                    .roundTo(dataSet.getDouble("OD_amount_", 0) / 10000, 0);
            double agAmount = Utils
                    .roundTo(dataSet.getDouble("AG_amount_", 0) / 10000, 0);
            // key_ takes the yyMM label set by updatePerformance, and rows keep its oldest-first
            // order.
            ds.append()
                    .setValue("key_", dataSet.getString("format_date_"))
                    .setValue("订单金额", odAmount)
                    .setValue("退货金额", agAmount);
        }
        return ds.setOk();
    }

    // 按月统计本公司近半年的订单与退货金额
    @Description("半年业绩统计")
    private DataSet updatePerformance(IHandle handle) {
        // Both query windows and the six month labels are derived from this one instant, so they
        // line up.
        Datetime now = new Datetime();

        // 销售
        MysqlQuery queryOD = new MysqlQuery(handle);
        // The % signs are doubled because add formats the text with its arguments, leaving a
        // literal %Y-%m for MySQL date_format; grouping by that string gives one summed row per
        // month.
        queryOD.add(
                "select date_format(TBDate_,'%%Y-%%m') as date_,sum(amount_) as OD_amount_ from %s",
                "OrdH");
        // The window runs from the first day of the month five months back to the last day of the
        // current month, six calendar months in all; only status-1 OD rows of the caller's company
        // count.
        queryOD.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.OD.name()).eq("Status_", 1).build();
        queryOD.add("group by date_");
        queryOD.add("order by date_");
        queryOD.openReadonly();
        // 退货
        MysqlQuery queryAG = new MysqlQuery(handle);
        queryAG.add(
                "select date_format(TBDate_,'%%Y-%%m') as date_,sum(amount_) as AG_amount_ from tranb2h",
                "TranB2H");
        queryAG.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.AG.name()).eq("Status_", 1).build();
        queryAG.add("group by date_");
        queryAG.add("order by date_");
        queryAG.openReadonly();
        // month组装数据
        DataSet result = new DataSet();
        // 构造半年的数据
        for (int i = 5; i >= 0; i--) {
            result.append();
            // 月份
            Datetime date = now.inc(Datetime.DateType.Month, -i);
            String compareStr = date.format("yyyy-MM");
            // locate matches the yyyy-MM string produced by the query's date_format; when it is
            // found, copyRecord brings over date_ and the summed amount.
            if (queryOD.locate("date_", compareStr)) {
                result.copyRecord(queryOD.current());
            } else
                result.setValue("date_", compareStr).setValue("OD_amount_",
                        0);
            result.setValue("OD_amount_", Utils
                    .roundTo(result.getDouble("OD_amount_"), -2));
            if (queryAG.locate("date_", compareStr)) {
                result.copyRecord(queryAG.current());
            } else
                result.setValue("date_", compareStr).setValue("AG_amount_",
                        0);
            result.setValue("AG_amount_", Utils
                    .roundTo(result.getDouble("AG_amount_"), -2));
            // 月
            result.setValue("format_date_", date.format("yyMM"));
        }
        return result;
    }

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "日期")
        String key;

        @Column(length = 20, name = "订货金额")
        double value1;

        @Column(length = 20, name = "退货金额")
        double value2;
    }
}
