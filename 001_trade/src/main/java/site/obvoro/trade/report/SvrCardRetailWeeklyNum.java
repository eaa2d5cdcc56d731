/*
 * Produces per-day retail order counts for a bar card. Sample data wins when present. Otherwise
 * the rows from SvrRetailMCStatis.getWeeklyBE are copied into date/count pairs, and the output
 * fields are given display names from BodyOutEntity.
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
import site.obvoro.common.core.IVuiReport;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.trade.services.SvrRetailMCStatis;

@Component
@Description("最近7天每日零售数据")
@LastModified(name = "张明", date = "2023-09-26")
@Permission("sell.stock.out.retail")
@CardGroup("TOrd")
public class SvrCardRetailWeeklyNum extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardRetailWeeklyNum.BodyOutEntity> implements IVuiReportBar {
    public final static String title = "最近7天每日零售数据";
    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "日期", length = 20)
        String key_;
        @Column(name = "数量", length = 20)
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        // 获取示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardRetailWeeklyNum");
        if(sampleData.isPresent()){
            return sampleData.get().setOk();
        }

        // 实例化接口
        SvrRetailMCStatis svr = new SvrRetailMCStatis();
        // 每日零售数（按零售日期）
        DataSet origin = svr.getWeeklyBE(handle, DataRow.of());
        // 是否有每日零售数，有则生成数据添加到出参,无返回出参结果
        if (origin.eof()) {
            // With no rows, the empty source set itself is returned, so this path carries none of
            // the field display names added below.
            return origin.setOk();
        } else {
            // 实例化出参
            DataSet dataOut = new DataSet().setMeta(true);
            // Rewinds to the first record before the fetch loop so the walk starts at the top of
            // the set.
            origin.first();
            while (origin.fetch()) {
                dataOut.append();
                dataOut.setValue("key_", origin.getString("TBDate_"))
                        .setValue("value_", origin.getInt("num_"));
            }
            // Each field/name pair from buildFields for BodyOutEntity is added to the output's
            // field list, so the columns carry display names.
            IVuiReport.buildFields(SvrCardRetailWeeklyNum.BodyOutEntity.class)
                    .forEach((field, name) -> dataOut.fields().add(field).setName(name));
            // 返回出参结果
            return dataOut.setOk();
        }
    }
}
