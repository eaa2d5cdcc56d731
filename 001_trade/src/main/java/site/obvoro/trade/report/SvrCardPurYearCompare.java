/*
 * Builds a twelve-month purchase comparison. When sample data is configured for the card, that
 * data is returned instead. Otherwise it sums PurH amounts per month for the current year and for
 * the previous year, and keys both sums by a yyMM string. It then emits one row per month of the
 * current year, holding that month's total and the total for the same month a year earlier. A
 * month with no matching purchases comes out as 0.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportLine;
import site.obvoro.common.core.TBType;

@Component
@Description("本年采购数据对比")
@LastModified(name = "张明", date = "2023-09-02")
@Permission("purchase.report.total")
@ServiceCache(expire = 300L)
@CardGroup("TPur")
public class SvrCardPurYearCompare extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPurYearCompare.BodyOutEntity> implements IVuiReportLine {

    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "类别", length = 10)
        String key_;
        @Column(name = "本年", length = 20)
        double value1_;
        @Column(name = "去年", length = 20)
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 获取示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardPurYearCompare");
        // When sample data exists for this card, it is returned as is and neither query runs.
        if(sampleData.isPresent()){
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        // Both maps are keyed by YM_. toMap would throw on a repeated key, but the group by YM_ in
        // each query keeps the keys distinct.
        Map<String, DataRow> thisYearDataMap = this.updatePurYearCompare(handle).records().stream().collect(Collectors.toMap(item -> item.getString("YM_"), Function.identity()));
        Map<String, DataRow> lastYearDataMap = this.lastYearCompare(handle).records().stream().collect(Collectors.toMap(item -> item.getString("YM_"), Function.identity()));

        DataSet dataOut =new DataSet();
        // 从本年1月起逐月生成12个月的对比数据
        Datetime datetime = new Datetime();
        int month = datetime.asLocalDate().getMonthValue();
        // Steps back by the current month count so that the first increment in the loop lands on
        // January. In month 9, going back 9 months gives December of last year, and the first pass
        // moves that to January.
        Datetime date = datetime.inc(Datetime.DateType.Month, (0 - month));
        for (int i = 1; i<= 12; i++) {
            // 本年、年份
            date = date.inc(Datetime.DateType.Month, 1);
            // yyMM matches the '%y%m' format of YM_ in the queries, so a lookup hits only when
            // both sides name the same year and month.
            String ym = date.format("yyMM");
            dataOut.append().setValue("key_", ym);
            if(thisYearDataMap.keySet().contains(ym)) {
                dataOut.setValue("本年", thisYearDataMap.get(ym).getDouble("TotalAmount_", -2));
            } else {
                dataOut.setValue("本年", 0);
            }
            // 去年、年份
            ym = date.inc(Datetime.DateType.Year, -1).format("yyMM");
            // The prior-year key is the same month one year back, so this year's March row looks
            // up last year's March.
            if(lastYearDataMap.keySet().contains(ym)) {
                dataOut.setValue("去年", lastYearDataMap.get(ym).getDouble("TotalAmount_", -2));
            } else {
                dataOut.setValue("去年", 0);
            }
        }
        return dataOut.setOk();
    }

    /** 获取本年年初至本月末的每月采购金额 */
    @Description("本年采购数据")
    private DataSet updatePurYearCompare(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // The doubled %% survives the %s substitution as a single %, which gives date_format its
        // %y%m codes.
        query.add("select date_format(TBDate_, '%%y%%m') as YM_,sum(TOriAmount_) as TotalAmount_ from %s", "PurH");
        // Limits rows to the caller's company, type DA and status 1, from January 1 of this year
        // through the last day of the current month.
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", String.format("%s-01-01", now.getYear()), now.toMonthEof().toString())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1).build();
        query.add("group by YM_");
        query.openReadonly();
        return query;
    }

    /** 获取上期同期 */
    @Description("去年采购数据")
    private DataSet lastYearCompare(IHandle handle) {
        Datetime now = new Datetime();
        // After the one-year shift, the window runs from January 1 of last year to the end of the
        // same month last year. Later months of last year have no totals here and show as 0.
        now = now.inc(Datetime.DateType.Year, -1);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(TBDate_, '%%y%%m') as YM_,sum(TOriAmount_) as TotalAmount_ from %s", "PurH");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", String.format("%s-01-01", now.getYear()), now.toMonthEof().toString())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1).build();
        query.add("group by YM_");
        query.openReadonly();
        return query;
    }
}
