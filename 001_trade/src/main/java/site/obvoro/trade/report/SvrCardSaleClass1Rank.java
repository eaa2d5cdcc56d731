/*
 * Ranks top-level product classes by sales amount for a pie card. Configured sample data is
 * returned as is. Otherwise each row from SvrTOrdStatis.getClassRankByBCAmount becomes a
 * class-name/amount pair. An empty ranking yields an empty OK set.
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
import site.obvoro.trade.services.SvrTOrdStatis;

@Component
@Description("最近半年商品大类销售排名数据")
@LastModified(name = "张明", date = "2023-09-27")
@Permission("sell.report.total")
@CardGroup("TOrd")
public class SvrCardSaleClass1Rank extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSaleClass1Rank.BodyOutEntity> implements IVuiReportPie {
    public final static String title = "最近半年商品大类销售排名数据";
    /**
     * Row shape: class name as the key and amount as a double value.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "大类", length = 10)
        String key_;
        @Column(name = "金额", length = 20)
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        // 获取示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardSaleClass1Rank");
        // Sample data, when present, skips the ranking query.
        if(sampleData.isPresent()){
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        // 商品大类排名（按销售金额）
        DataSet origin = new SvrTOrdStatis().getClassRankByBCAmount(handle, DataRow.of());
        // 实例化出参
        DataSet dataOut = new DataSet();
        // 有排名数据则生成数据添加到出参
        if (!origin.eof()) {
            // Rewinds before the fetch loop so iteration starts at the first record.
            origin.first();
            while (origin.fetch()) {
                // Output rows keep the order of the source set.
                dataOut.append().setValue("key_",origin.getString("name_"))
                        .setValue("value_",origin.getDouble("amount_", -2));
            }
        }
        // 返回出参结果
        return dataOut.setOk();
    }
}
