package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.finance.cost.CostTotalData;
import site.obvoro.common.finance.cost.QueueCostTotal;
import site.obvoro.common.finance.cost.StockCostTotalData;

/**
 * 商品成本调整后，重新计算该月的库存成本汇总（月加权平均，见 QueueCostTotal）
 */
public class QueueStockCostTotal extends AbstractObjectQueue<StockCostTotalData> {

    @Override
    public boolean execute(IHandle handle, StockCostTotalData data) {
        return new QueueCostTotal().execute(handle, new CostTotalData(data.getYm(), false));
    }
}
