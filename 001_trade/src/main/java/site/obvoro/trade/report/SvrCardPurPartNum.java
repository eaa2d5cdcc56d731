/*
 * Feeds a bar chart with per-month purchase quantities. process returns sample data stored under
 * CardPurPartNum when it is available. Otherwise it calls SvrPurStatis.countABPerMonth and copies
 * each row's name_ into key_ and its value_ into a column named 数量, which matches the @Column name
 * of BodyOutEntity.value_.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.trade.services.SvrPurStatis;

@CardGroup("TOrd")
@LastModified(name = "王小明", date = "2023-09-27")
@Component
@Description("最近半年每月进货数据")
@Permission("purchase.report.total")
public class SvrCardPurPartNum extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPurPartNum.BodyOutEntity> implements IVuiReportBar {
    public static final String title = "最近半年每月进货数据";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "月份")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        // 尝试取演示数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardPurPartNum");
        // When sample data is present it replaces the live query entirely.
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }
        DataSet dataOut = new DataSet();
        DataSet origin = new SvrPurStatis().countABPerMonth(handle, DataRow.of());
        origin.first();
        while (origin.fetch()) {
            // append moves the cursor to the new row, so the next setValue writes the quantity
            // into that same row.
            dataOut.append().setValue("key_", origin.getString("name_"));
            dataOut.setValue("数量", origin.getDouble("value_", -2));
        }
        return dataOut.setOk();
    }
}
