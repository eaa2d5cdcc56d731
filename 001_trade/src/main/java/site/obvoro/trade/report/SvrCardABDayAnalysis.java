/*
 * Builds three bar-chart rows holding yesterday's purchase, purchase return and payment amounts.
 * process looks up the Reportmsg record keyed by the ReportABDayAnalysis name and parses its
 * stored JSON into a DataSet. It then copies three head fields into rows of key_ and value_,
 * matching the two columns declared on BodyOutEntity.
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
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.security.Permission;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ReportTypeEnum;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.entity.Reportmsg;

@CardGroup("TPur")
@LastModified(name = "王小明", date = "2023-08-31")
@Component
@Description("昨日进货数据分析")
@Permission("purchase.report.total")
@ServiceCache(expire = 300)
public class SvrCardABDayAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardABDayAnalysis.BodyOutEntity>
        implements IVuiReportBar {

    /**
     * Declares the output columns: key_ carries the category label and value_ the amount read from
     * the cached head row.
     */
    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        DataSet ds = new DataSet();

        // 取数据缓存
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportABDayAnalysis.name() });
        // With no cached report, or with an empty JSON payload, the service still succeeds and
        // returns a data set with no rows.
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
        ds.append().setValue("key_", "进货").setValue("value_", head.getDouble("DayAmountAB", -2));
        ds.append().setValue("key_", "进货退回").setValue("value_", head.getDouble("DayAmountBG", -2));
        ds.append().setValue("key_", "付款").setValue("value_", head.getDouble("DayAmountAP", -2));

        return ds.setOk();
    }
}
