/*
 * Returns a twelve-month order amount series for a bar chart. process first asks SysMenuList for
 * sample data under CardODYearAnalysis and, when it is present, returns that set unchanged.
 * Otherwise it loads the Reportmsg record keyed by the ReportODYearAnalysis enum name, parses its
 * data_ JSON and reads head fields ODMonthAmount1 to ODMonthAmount12. appendItem turns each
 * month's value into one row by reflecting over BodyOutEntity: key_ holds the month label, and the
 * amount column takes its name from the @Column name of value_.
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
@Description("年度接单汇总数据")
@Permission("sell.report.total")
public class SvrCardODYearAnalysis extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardODYearAnalysis.BodyOutEntity>
        implements IVuiReportBar {

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 尝试取演示数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardODYearAnalysis");
        // Sample data takes precedence, so no stored report is read while sample data exists.
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }
        DataSet ds = new DataSet();

        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportODYearAnalysis.name() });
        // A missing record and empty JSON both give an OK, empty result.
        if (report.isEmpty())
            return ds.setOk();
        String json = report.get().getData_();
        if (Utils.isEmpty(json))
            return ds.setOk();
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();
        List<String> groups = new ArrayList<>();
        // For i = 12 the label is "12月" and the head field is ODMonthAmount12, so rows come out in
        // month order 1 to 12.
        for (int i = 1; i <= 12; i++) {
            String key = i + "月";
            groups.add(key);
            String field = String.format("%s%s", "ODMonthAmount", i);
            appendItem(ds, key, head.getDouble(field, -2));
        }
        return ds.setOk();
    }

    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key_ = key;
        body.value_ = value;
        for (Field field : body.getClass().getDeclaredFields()) {
            if (!"key_".equals(field.getName())) {
                String name = field.getDeclaredAnnotation(Column.class).name();
                // A blank @Column name stops the method after logging, so no row is appended for
                // that month.
                if (Utils.isEmpty(name)) {
                    log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                    return;
                }
                double val = 0;
                try {
                    // A failed read is logged and the row is still written with 0.
                    val = (double) field.get(body);
                } catch (Exception e) {
                    log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
                }
                // The key column written is key_, the same name as the skipped field.
                ds.append().setValue("key_", key).setValue(name, val);
            }
        }
    }

}
