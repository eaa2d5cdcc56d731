/*
 * Turns a precomputed monthly sales-by-category report into chart rows. If demo data is configured
 * for the card, that data is returned instead. Otherwise it parses the JSON payload of a Reportmsg
 * record and sorts the categories by OriAmount_ in descending order. The top six are emitted
 * through appendItem, and the rest are folded into one "剩余" row. The report head's TotalAmount
 * becomes the "subject" text in the output head.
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
@Description(value = "本月销售大类数智分析")
@Permission("sell.report.total")
public class SvrCardClassMonthAnalysis extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardClassMonthAnalysis.BodyOutEntity>
        implements IVuiReportBar {

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "大类")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException {
        // 演示数据
        var sampleData = new SysMenuList().getSampleData(handle, "CardClassMonthAnalysis");
        // Configured demo data wins and is returned unchanged, which skips the report lookup
        // entirely.
        if (sampleData.isPresent()) {
            var dataSet = sampleData.get();
            return dataSet.setOk();
        }
        var ds = new DataSet();
        var report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportClassMonthAnalysis.name() });
        // A missing report record, or an empty payload checked below, gives an empty successful
        // result rather than an error.
        if (report.isEmpty()) {
            return ds.setOk();
        }
        var json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }
        var dataSet = new DataSet().setJson(json);
        var head = dataSet.head();
        // 按金额降序
        dataSet.setSort(new String[] { "OriAmount_ desc" });
        dataSet.first();
        var leftAmount = 0.0d;
        while (dataSet.fetch()) {
            // recNo() follows the appended rows, so it reaches 6 after six categories. For sorted
            // amounts 500, 400, 300, 200, 100, 80, 50, 20, the first six become rows and 50 + 20 =
            // 70 goes into leftAmount.
            if (ds.recNo() >= 6) {
                leftAmount += dataSet.getDouble("OriAmount_", -2);
            } else {
                appendItem(ds, dataSet.getString("Code_"), dataSet.getDouble("OriAmount_", -2));
            }
        }
        // No remainder row is added when the leftover amounts sum to exactly zero.
        if (leftAmount != 0) {
            appendItem(ds, "剩余", leftAmount);
        }
        // The double is concatenated as is, so a TotalAmount of 12345.6 gives "总金额: 12345.6元".
        ds.head().setValue("subject", "总金额: " + head.getDouble("TotalAmount", -2) + "元");
        return ds.setOk();
    }

    private void appendItem(DataSet ds, String key, double value) {
        var body = new BodyOutEntity();
        body.key_ = key;
        body.value_ = value;
        // Only value_ becomes a row, since key_ is skipped. An empty @Column name logs an error
        // and returns without appending. A failed read logs the error and appends 0.0 in place of
        // the value.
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
