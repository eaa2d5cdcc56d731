/*
 * Turns a stored JSON snapshot of production amounts per class into chart rows. The six classes
 * with the largest Amount each get their own row, and all the others are summed into a single 剩余
 * row. The snapshot is read from a Reportmsg record keyed by the ReportMKDayAnalysis type name.
 * appendItem writes each row, using the @Column name of BodyOutEntity.value as the field name.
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
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.entity.Reportmsg;

@CardGroup("TMake")
@LastModified(name = "孙丽", date = "2023-08-31")
@Component
@Description("昨天生产统计数据")
@Permission("make.plan.manage")
public class SvrCardMKDayAnalysis extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardMKDayAnalysis.BodyOutEntity>
        implements IVuiReportBar {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        DataSet ds = new DataSet();

        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, ReportTypeEnum.ReportMKDayAnalysis.name());
        // A missing record and empty data both return an empty, successful set rather than an
        // error.
        if (report.isEmpty()) {
            return ds.setOk();
        }

        String json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }

        DataSet dataSet = new DataSet().setJson(json);
        // Sorting largest first before the loop is what makes the first six rows the largest
        // amounts.
        dataSet.setSort(new String[]{"Amount DESC"});
        dataSet.first();
        double leftAmount = 0;
        while (dataSet.fetch()) {
            // Each appendItem call adds one row, so recNo reaches 6 after six classes, and from
            // the seventh class on the amounts go into leftAmount; with nine classes, six are
            // listed and three are summed.
            if (ds.recNo() >= 6) {
                leftAmount += dataSet.getDouble("Amount", -2);
                continue;
            }

            appendItem(ds, dataSet.getString("Class"), dataSet.getDouble("Amount", -2));
        }

        // The remainder row is written only when the leftover amounts total non-zero, so six or
        // fewer classes produce no 剩余 row.
        if (!ds.eof() && leftAmount != 0) {
            appendItem(ds, "剩余", leftAmount);
        }

        return ds.setOk();
    }

    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key = key;
        body.value = value;

        Field[] fields = body.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (!"key".equals(field.getName())) {
                String name = field.getDeclaredAnnotation(Column.class).name();
                // An empty column name stops the call, and nothing is appended for that field.
                if (Utils.isEmpty(name)) {
                    log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                    return;
                } else {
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

    /**
     * appendItem reads this class through reflection, so every declared field other than key adds
     * one output row.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key;
        @Column(length = 20, name = "数量")
        double value;
    }

}
