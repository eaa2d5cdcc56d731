/*
 * Builds a twelve-row monthly series for a bar chart from a stored report snapshot. process opens
 * the Reportmsg record keyed by the ReportMKYearAnalysis enum name, parses its data_ JSON into a
 * DataSet and reads the head fields ADMonthAmount1 to ADMonthAmount12 in month order. Each value
 * goes through appendItem, which reflects over BodyOutEntity to name the amount column after a
 * field's @Column name, so each output row holds key plus that amount column.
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

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ReportTypeEnum;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.entity.Reportmsg;

@CardGroup("TMake")
@LastModified(name = "王小明", date = "2023-08-31")
@Component
@Description("年底生产产值分析数据")
@Permission("make.plan.manage")
public class SvrCardMKYearAnalysis extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardMKYearAnalysis.BodyOutEntity> implements IVuiReportBar {

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key;
        @Column(length = 20, name = "金额")
        double value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        DataSet ds = new DataSet();

        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportMKYearAnalysis.name() });
        // A missing snapshot, or an empty data_ string below, yields an OK result with no rows
        // rather than an error.
        if (report.isEmpty())
            return ds.setOk();
        String json = report.get().getData_();
        if (Utils.isEmpty(json))
            return ds.setOk();
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();
        List<String> groups = new ArrayList<>();
        // For i = 3 the row key is "3月" and the head field read is ADMonthAmount3.
        for (int i = 1; i <= 12; i++) {
            String key = i + "月";
            groups.add(key);
            String field = String.format("%s%s", "ADMonthAmount", i);
            appendItem(ds, key, head.getDouble(field, -2));
        }
        return ds.setOk();
    }

    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key = key;
        body.value = value;
        // Only value passes the name check, so each call appends exactly one row; a further
        // non-key field would add one more row per field for the same month.
        for (Field field : body.getClass().getDeclaredFields()) {
            if (!"key".equals(field.getName())) {
                // A blank @Column name stops the method after logging, so that month gets no row.
                String name = field.getDeclaredAnnotation(Column.class).name();
                if (Utils.isEmpty(name)) {
                    log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                    return;
                }
                double val = 0;
                try {
                    // If reading the field fails, the error is logged and the row is still
                    // appended with 0.
                    val = (double) field.get(body);
                } catch (Exception e) {
                    log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
                }
                ds.append().setValue("key", key).setValue(name, val);
            }
        }
    }

}
