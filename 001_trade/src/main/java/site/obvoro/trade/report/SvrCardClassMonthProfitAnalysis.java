/*
 * Builds chart rows for the current month's gross profit by major category. If demo data is
 * configured for the card, that data is returned instead. Otherwise it parses the JSON payload of
 * the ReportClassMonthProfitAnalysis record and sorts categories by Profit_ in descending order.
 * Six categories are kept as rows and the rest are summed into a "剩余" row. The report head's
 * TotalProfit goes into the output head's "subject". Each row is built by appendItem, which takes
 * the value column's name from the @Column annotation.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.lang.reflect.Field;
import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ReportTypeEnum;
import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.entity.Reportmsg;

@CardGroup("TOrd")
@LastModified(name = "张三", date = "2023-08-31")
@Component
@Description(value = "本月销售大类毛利数智分析")
@Permission("sell.report.total")
public class SvrCardClassMonthProfitAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardClassMonthAnalysis.BodyOutEntity>
        implements IVuiReportBar {

    /**
     * Read by appendItem below, which writes the profit under the value_ field's column name "金额"
     * rather than under "value_".
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "大类")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 演示数据
        var sampleData = new SysMenuList().getSampleData(handle, "CardClassMonthProfitAnalysis");
        // Demo data for the card short-circuits the whole method and is returned as is.
        if (sampleData.isPresent()) {
            var dataSet = sampleData.get();
            return dataSet.setOk();
        }
        var ds = new DataSet();
        var report = EntityOne.open(handle, Reportmsg.class,
                new String[] { ReportTypeEnum.ReportClassMonthProfitAnalysis.name() });
        // A missing record or an empty payload returns an empty successful DataSet, so the card
        // simply has no rows.
        if (report.isEmpty()) {
            return ds.setOk();
        }
        var json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }
        var dataSet = new DataSet().setJson(json);
        var head = dataSet.head();
        // 按毛利降序
        dataSet.setSort(new String[] { "Profit_ DESC" });
        dataSet.first();
        var leftAmount = 0.0d;
        while (dataSet.fetch()) {
            // At most six category rows are emitted. With profits 90, 70, 60, 40, 30, 20, 10, 5,
            // the last two go into leftAmount as 15. Negative profits sort last, so they are
            // summed into the remainder as well.
            if (ds.recNo() >= 6) {
                leftAmount += dataSet.getDouble("Profit_", -2);
            } else {
                appendItem(ds, dataSet.getString("Code_"), dataSet.getDouble("Profit_", -2));
            }
        }
        // Besides needing a nonzero remainder, this also checks ds.eof() before adding the "剩余"
        // row. Remainders that cancel out, such as 10 and -10, add nothing.
        if (!ds.eof() && leftAmount != 0) {
            appendItem(ds, "剩余", leftAmount);
        }
        // TotalProfit is read from the report head, not summed from the rows here, so it covers
        // every category, including those folded into the remainder.
        ds.head().setValue("subject", "总毛利: " + head.getDouble("TotalProfit", -2) + "元");
        return ds.setOk();
    }

    private void appendItem(DataSet ds, String key, double value) {
        var body = new BodyOutEntity();
        body.key_ = key;
        body.value_ = value;
        // After key_ is skipped, value_ is the only field left, so each call appends one row
        // holding key_ and the annotated column. A failed read still appends the row, with 0.0.
        for (Field field : body.getClass().getDeclaredFields()) {
            if ("key_".equals(field.getName())) {
                continue;
            }
            var name = field.getDeclaredAnnotation(Column.class).name();
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }
            var val = 0.0d;
            try {
                val = (double) field.get(body);
            } catch (Exception e) {
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            ds.append().setValue("key_", key).setValue(name, val);
        }
    }
}
