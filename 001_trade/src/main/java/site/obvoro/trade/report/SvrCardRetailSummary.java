/*
 * Returns a short retail summary of up to four label/count rows: today's retail orders, today's
 * retail returns, salesperson count and member count. Each comes from SvrRetailMCStatis and is
 * added only when its query returns a record. The rows always appear in that order.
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

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportGroup;
import site.obvoro.trade.services.SvrRetailMCStatis;

@Component
@Description("零售单据摘要")
@LastModified(name = "张明", date = "2023-09-26")
@Permission("sell.stock.out.retail")
@CardGroup("TOrd")
public class SvrCardRetailSummary extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardRetailSummary.BodyOutEntity> implements IVuiReportGroup  {
    public final static String title = "零售单据摘要";
    /**
     * Output row shape: a label and its whole-number count.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "键", length = 20)
        String key_;
        @Column(name = "值", length = 20)
        Integer value_;
    }

    /**
     * Each statistic is requested with an empty DataRow, so any filtering is left to the called
     * methods. This card has no sample-data path.
     */
    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        // 实例化出参
        DataSet dataOut = new DataSet();
        // 实例化接口
        SvrRetailMCStatis svr = new SvrRetailMCStatis();
        // 当日零售单数量
        DataSet BENum = svr.getBEToday(handle, DataRow.of());
        // 当日零售退货数量
        DataSet AINum = svr.getAIToday(handle, DataRow.of());
        // 零售销售员人次
        DataSet BEMember = svr.getBEMember(handle, DataRow.of());
        // 零售会员人次
        DataSet VipNum = svr.getBEVipNum(handle, DataRow.of());
        // 是否有当日零售单，有则生成数据添加到出参中
        if (!BENum.eof()) {
            // Reads the count from the record the set currently points at, so each query
            // contributes at most one row.
            dataOut.append().setValue("key_", "当日零售单数量").setValue("value_", BENum.getInt("BE_num_"));
        }
        // 是否有当日零售退货单，有则生成数据添加到出参中
        if (!AINum.eof()) {
            dataOut.append().setValue("key_", "当日零售单退货数").setValue("value_", AINum.getInt("AI_num_"));
        }
        // 是否有零售销售员人次，有则生成数据添加到出参中
        if (!BEMember.eof()) {
            dataOut.append().setValue("key_", "零售销售员数").setValue("value_", BEMember.getInt("sales_num_"));
        }
        // 是否有零售会员人次，有则生成数据添加到出参中
        if (!VipNum.eof()) {
            // This is the last check. If none of the four queries matched, dataOut stays empty but
            // is still returned as OK.
            dataOut.append().setValue("key_", "零售会员人数").setValue("value_", VipNum.getInt("vip_num_"));
        }
        // 返回出参结果
        return dataOut.setOk();
    }
}
