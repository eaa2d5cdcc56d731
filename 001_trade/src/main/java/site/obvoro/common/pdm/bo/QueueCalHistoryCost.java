package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.QueueGroup;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.finance.cost.CalHistoryCostData;
import site.obvoro.common.finance.cost.CostTotalData;
import site.obvoro.common.finance.cost.QueueCostTotal;

/**
 * 重新计算某日所在月份的商品成本（月加权平均，见 QueueCostTotal）
 */
public class QueueCalHistoryCost extends AbstractObjectQueue<CalHistoryCostData> {
    private QueueGroup group;
    private String order = "";

    /** 所属的执行群组 */
    public QueueCalHistoryCost setGroup(QueueGroup group) {
        this.group = group;
        return this;
    }

    /** 作业说明 */
    public QueueCalHistoryCost setOrder(String order) {
        this.order = order;
        return this;
    }

    @Override
    public boolean execute(IHandle handle, CalHistoryCostData data) {
        return new QueueCostTotal().execute(handle, new CostTotalData(data.getDate().getYearMonth(), false));
    }
}
