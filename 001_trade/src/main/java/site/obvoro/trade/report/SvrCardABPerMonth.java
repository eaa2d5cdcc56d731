/*
 * Produces line-chart data of monthly purchase amounts by reshaping the result of
 * SvrPurStatis.countABPerMonth, which is called with an empty DataRow. process walks the returned
 * rows and hands each row's name_ and value_ to appendItem. appendItem writes them as key plus the
 * value column named by BodyOutEntity's @Column annotation.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.lang.reflect.Field;
import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportLine;
import site.obvoro.trade.services.SvrPurStatis;

@CardGroup("TPur")
@LastModified(name = "王小明", date = "2023-09-02")
@Component
@Description("采购金额汇总")
@Permission("purchase.report.total")
public class SvrCardABPerMonth
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardABPerMonth.BodyOutEntity>
        implements IVuiReportLine {

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "月份")
        String key;
        @Column(length = 20, name = "数量")
        double value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        DataSet origin = new SvrPurStatis().countABPerMonth(handle, DataRow.of());
        DataSet dataOut = new DataSet();
        origin.first();
        while (origin.fetch()) {
            appendItem(dataOut, origin.getString("name_"), origin.getDouble("value_", -2));
        }

        return dataOut.setOk();
    }

    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key = key;
        body.value = value;
        // One row is appended per non-key field, and value is the only such field, so each call
        // adds exactly one row; for example, key k with value 500 gives {key: k, 数量: 500}.
        for (Field field : body.getClass().getDeclaredFields()) {
            if ("key".equals(field.getName())) {
                continue;
            }

            String name = field.getDeclaredAnnotation(Column.class).name();
            // An empty @Column name stops the method before any row is appended for that field.
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }
            double val = 0;
            try {
                val = field.getDouble(body);
            } catch (Exception e) {
                // If reading the field fails, the row is still appended with 0.
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            ds.append().setValue("key", key).setValue(name, val);
        }
    }
}
