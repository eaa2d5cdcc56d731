/*
 * Builds bar-chart data of gift amounts for yesterday, this month and this year. process returns
 * sample data configured under CardBCSaleAnalyse when any exists. Otherwise it parses the JSON of
 * the ReportBCSaleAnalyse Reportmsg record and, through appendItem, writes one row per period
 * holding the total gift amount and the per-party average. It also copies the record's Subject_
 * into the output head as subject.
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

@CardGroup("TOrd")
@LastModified(name = "王小明", date = "2023-08-31")
@Component
@Description("年度批发赠品数据分析")
@Permission("sell.report.total")
public class SvrCardBCSaleAnalyse
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardBCSaleAnalyse.BodyOutEntity>
        implements IVuiReportBar {

    /**
     * The column names 赠送金额 and 赠送每家平均金额 become the output column names for value1_ and value2_;
     * key_ is written under its own field name.
     */
    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "日期")
        String key_;
        @Column(length = 20, name = "赠送金额")
        double value1_;
        @Column(length = 20, name = "赠送每家平均金额")
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 存在示例数据时直接返回示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardBCSaleAnalyse");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();

        // 取数据缓存
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportBCSaleAnalyse.name() });
        // No cached report, or an empty payload, yields an ok data set with no rows and no
        // subject.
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
        appendItem(ds, "昨日", head.getDouble("DayAmount", -2), head.getDouble("DayAvgAmount", -2));
        appendItem(ds, "本月", head.getDouble("MonthAmount", -2), head.getDouble("MonthAvgAmount", -2));
        appendItem(ds, "本年", head.getDouble("YearAmount", -2), head.getDouble("YearAvgAmount", -2));
        ds.head().setValue("subject", head.getString("Subject_"));
        return ds.setOk();
    }

    private void appendItem(DataSet ds, String key, double value1, double value2) {
        BodyOutEntity body = new BodyOutEntity();
        body.key_ = key;
        body.value1_ = value1;
        body.value2_ = value2;
        // The row is appended once before the loop so both values land in the same row, giving two
        // value columns per period rather than one row per field.
        ds.append().setValue("key_", key);
        for (Field field : body.getClass().getDeclaredFields()) {
            if ("key_".equals(field.getName())) {
                continue;
            }

            String name = field.getDeclaredAnnotation(Column.class).name();
            // Returning here leaves the already-appended row holding key_ plus any values set
            // before this field.
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }
            double val = 0;
            try {
                val = field.getDouble(body);
            } catch (Exception e) {
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            ds.setValue(name, val);
        }
    }
}
