/*
 * Builds twelve-bar chart data of monthly amounts for the year. process returns sample data
 * configured under CardBCYearAnalysis when any exists. Otherwise it parses the JSON of the
 * ReportBCYearAnalysis Reportmsg record. For months 1 to 12 it passes a month label and the head
 * field BCMonthAmount plus the month number to appendItem. appendItem writes a row with key_ and
 * the column named by value_'s @Column annotation.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ReportTypeEnum;
import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.entity.Reportmsg;

@CardGroup("TOrd")
@LastModified(name = "王小明", date = "2023-08-31")
@Component
@Description("年度销售汇总数智分析")
@Permission("sell.report.total")
public class SvrCardBCYearAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardBCYearAnalysis.BodyOutEntity>
        implements IVuiReportBar {

    /**
     * The column name 金额 on value_ is the output column holding each month's amount.
     */
    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "月份")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 存在示例数据时直接返回示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardBCYearAnalysis");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();

        // 取数据缓存
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportBCYearAnalysis.name() });
        // No cached report, or an empty payload, yields an ok data set with no rows.
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        if (Utils.isEmpty(json))
            return ds.setOk();

        // 获取报表对应数据集
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();

        // 填充数据集
        List<String> groups = new ArrayList<>();
        // For i = 3 the label is 3月 and the field read is BCMonthAmount3, so rows come out ordered
        // from month 1 to month 12.
        for (int i = 1; i <= 12; i++) {
            String key = i + "月";
            groups.add(key);

            String field = String.format("%s%s", "BCMonthAmount", i);
            appendItem(ds, key, head.getDouble(field, -2));
        }
        return ds.setOk();
    }

    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key_ = key;
        body.value_ = value;
        // Each non-key field adds its own row; value_ is the only one, so each call adds one row,
        // such as {key_: 3月, 金额: 1500}.
        for (Field field : body.getClass().getDeclaredFields()) {
            if ("key_".equals(field.getName())) {
                continue;
            }

            String name = field.getDeclaredAnnotation(Column.class).name();
            // An empty @Column name ends the call with no row added for that month.
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }
            double val = 0;
            try {
                val = field.getDouble(body);
            } catch (Exception e) {
                // A failed read is logged and the row is still written with 0.
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            ds.append().setValue("key_", key).setValue(name, val);
        }
    }
}
