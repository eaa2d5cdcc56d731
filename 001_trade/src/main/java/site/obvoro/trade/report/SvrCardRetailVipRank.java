/*
 * Ranks retail members by amount. When sample data is configured, it is returned instead.
 * Otherwise the ranking rows come from SvrRetailMCStatis, and each member name and amount is
 * copied into a key/value row. When there are no rows, an empty OK set is returned.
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
import site.obvoro.common.core.IVuiReportPie;
import site.obvoro.trade.services.SvrRetailMCStatis;

@Component
@Description("最近半年零售会员排名前五")
@LastModified(name = "张明", date = "2023-09-26")
@Permission("sell.stock.out.retail")
@CardGroup("TOrd")
public class SvrCardRetailVipRank extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardRetailVipRank.BodyOutEntity> implements IVuiReportPie {
    public final static String title = "最近半年零售会员排名前五";
    /**
     * Row shape: member name as the key and the ranked amount as a double.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "会员", length = 20)
        String key_;
        @Column(name = "金额", length = 20)
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        // 获取示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardRetailVipRank");
        // Sample data, when present, replaces the live ranking entirely.
        if(sampleData.isPresent()){
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        // 实例化接口
        SvrRetailMCStatis svr = new SvrRetailMCStatis();
        // 零售会员排名前五（按零售金额）
        DataSet origin = svr.getVipRankByBEAmount(handle, DataRow.of());
        // 实例化出参
        DataSet dataOut = new DataSet();
        // 是否有零售会员排名前五（按零售金额），有则生成数据添加到出参,无返回出参结果
        if (origin.eof()) {
            // An empty ranking yields an empty output set rather than an error.
            return dataOut.setOk();
        } else {
            // Each fetched record becomes one output row, in the order returned. No top-five cut
            // is made here, so the row count is whatever the called method yields.
            while (origin.fetch()) {
                dataOut.append().setValue("key_",origin.getString("name_"))
                        .setValue("value_",origin.getDouble("amount_", -2));
            }
        }
        // 返回出参结果
        return dataOut.setOk();
    }
}
