/*
 * Shows one day's sales figures on a bar card from a stored report record rather than a live
 * query. Sample data wins if configured. Otherwise the Reportmsg row for ReportSaleDayAnalysis is
 * opened and its JSON data is parsed. Four head amounts become labelled rows, and the report
 * subject is copied into the output head. A missing record or empty JSON both give an empty OK
 * set.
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

@Component
@Description("昨日销售数据分析")
@LastModified(name = "张明", date = "2023-08-31")
@Permission("sell.report.total")
@CardGroup("TOrd")
public class SvrCardSaleDayAnalysis extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSaleDayAnalysis.BodyOutEntity> implements IVuiReportBar  {

    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "类别", length = 10)
        String key_;
        @Column(name = "数量", length = 20)
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException{

        // 获取示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardSaleDayAnalysis");
        if(sampleData.isPresent()){
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();
        // The record is looked up using the enum constant's name as its key.
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, new String[]{ ReportTypeEnum.ReportSaleDayAnalysis.name()} );
        if(report.isEmpty()) {
            return ds.setOk();
        }

        String json = report.get().getData_();
        if(Utils.isEmpty(json)) {
            return ds.setOk();
        }

        // The four amounts are read from the head of the parsed set, not from its body rows.
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();
        appendItem(ds, "接单", head.getDouble("DayAmountOD", -2));
        appendItem(ds, "销售", head.getDouble("DayAmountBC", -2));
        appendItem(ds, "退货", head.getDouble("DayAmountAG", -2));
        appendItem(ds, "收款", head.getDouble("DayAmountAR", -2));
        ds.head().setValue("subject", head.getString("Subject_"));
        return ds.setOk();
    }

    /**
     * Appends one row for each BodyOutEntity field other than key_, using that field's Column name
     * as the value column. With only value_ present this is one row, so appendItem(ds, "销售", 12.5)
     * adds key_=销售 and 数量=12.5.
     */
    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key_ = key;
        body.value_ = value;
        for(Field field : body.getClass().getDeclaredFields())
            if(!"key_".equals(field.getName())) {
                Column column = field.getDeclaredAnnotation(Column.class);
                String name = column.name();
                // A field without a Column name ends the method, so no row is added for it or for
                // any later field.
                if(Utils.isEmpty(name)) {
                    log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                    return;
                }
                // If reading the field fails, the error is logged and the row is still added with
                // 0.00.
                double val = 0.00;
                try {
                    val = (Double) field.get(body);
                } catch (Exception e) {
                    log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
                }
                ds.append().setValue("key_", key)
                        .setValue(name, val);
            }
    }

}
