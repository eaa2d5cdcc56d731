/*
 * Queue task that recomputes the cost totals for the month of a given date by handing off to
 * QueueCostTotal, and skips months before the opening cost month. The finally block counts the
 * task as done in its group whether it returns, skips or throws, so group progress still moves
 * when the calculation fails.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.QueueGroup;
import cn.cerc.db.queue.sqlmq.SqlmqGroup;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.finance.cost.CalHistoryCostData;
import site.obvoro.common.finance.cost.CostTotalData;
import site.obvoro.common.finance.cost.QueueCostTotal;
import site.obvoro.common.trade.entity.InitCostEntity;

/**
 * 重新计算某日所在月份的商品成本（月加权平均，见 QueueCostTotal），成本期初（t_init_cost）之前的月份不计算；
 * 每处理完一日即计入所属执行群组的完成数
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
        try {
            String ym = data.getDate().getYearMonth();
            // Reads at most one opening-cost row.
            var init = EntityOne.open(handle, InitCostEntity.class, where -> where.sqlText().setMaximum(1));
            // Compares the year-month strings as text: a month earlier than the opening month
            // returns true without recalculating.
            if (init.isPresent() && ym.compareTo(init.get().getTb_date_().getYearMonth()) < 0)
                return true;
            // The result of the monthly calculation becomes this task's result.
            return new QueueCostTotal().execute(handle, new CostTotalData(ym, false));
        } finally {
            if (group != null)
                SqlmqGroup.incrDoneNum(group.code());
        }
    }
}
