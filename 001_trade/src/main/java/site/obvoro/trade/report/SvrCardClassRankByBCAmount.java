/*
 * Serves the pie card of top product categories by sales amount over the half-year period named in
 * its title. If demo data is configured, that data is returned instead. Otherwise it calls
 * SvrTOrdStatis.getClassRankByBCAmount with an empty parameter row. Each returned row's name_ and
 * amount_ are copied into key_ and value_, and a fixed title is set in the head.
 */
package site.obvoro.trade.report;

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

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportPie;
import site.obvoro.trade.services.SvrTOrdStatis;

// 近半年销售数据 | 金额排名前五的商品大类
@Component
@Scope("prototype")
@CardGroup("TOrd")
@Description("近半年销售数据排名前五的商品大类（金额）")
@Permission("sell.report.total")
@LastModified(name = "张三", date = "2023-09-21")
public class SvrCardClassRankByBCAmount
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardClassRankByBCAmount.BodyOutEntity>
        implements IVuiReportPie {

    /**
     * Declares the output shape. Unlike the monthly cards, process writes key_ and value_ directly
     * rather than going through the annotation names.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "大类")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 演示数据
        var sampleData = new SysMenuList().getSampleData(handle, "CardClassRankByBCAmount");
        if (sampleData.isPresent()) {
            var dataSet = sampleData.get();
            return dataSet.setOk();
        }
        // No row limit or re-sort is applied here, so the card shows as many rows as the
        // statistics call returns, in the order it returns them.
        DataSet origin = new SvrTOrdStatis().getClassRankByBCAmount(handle, DataRow.of());
        DataSet ds = new DataSet();
        ds.head().setValue("title", "近半年销售金额排名前五的商品大类");
        while (origin.fetch()) {
            ds.append()
                    .setValue("key_", origin.getString("name_"))
                    .setValue("value_", origin.getDouble("amount_", -2));
        }
        return ds.setOk();
    }
}
