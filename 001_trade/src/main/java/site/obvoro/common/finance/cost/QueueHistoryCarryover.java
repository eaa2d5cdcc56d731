package site.obvoro.common.finance.cost;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.queue.AbstractObjectQueue;

import site.obvoro.common.pdm.bo.StockPartCostData;
import site.obvoro.common.trade.entity.InitCostEntity;

/**
 * Carries the closing stock of a costed month over as the opening records (t_init_cost): each part
 * opens on the first day of the next month with the closing stock, unit cost and amount of its
 * month total. The month is the one asked for, or else the last month costed.
 */
public class QueueHistoryCarryover extends AbstractObjectQueue<StockPartCostData> {

    @Override
    public boolean execute(IHandle handle, StockPartCostData data) {
        String ym = data.getYm();
        // With no month given, the latest costed month is carried. With none at all, nothing is
        // written and false is returned.
        if (Utils.isEmpty(ym)) {
            MysqlQuery last = new MysqlQuery(handle);
            last.add("select max(ym_) as ym_ from %s", QueueCostTotal.TABLE);
            last.addWhere().eq("corp_no_", handle.getCorpNo()).build();
            last.openReadonly();
            ym = last.eof() ? "" : last.getString("ym_");
            if (Utils.isEmpty(ym))
                return false;
        }

        MysqlQuery total = new MysqlQuery(handle);
        total.add("select part_code_,stock_,inup_,amount_ from %s", QueueCostTotal.TABLE);
        total.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", ym).build();
        total.openReadonly();
        // A month with no totals leaves the opening records as they are.
        if (total.eof())
            return false;

        // The opening date is the first day of the month after the costed one.
        var tbDate = new Datetime(ym).toMonthBof().inc(Datetime.DateType.Month, 1).toFastDate();
        EntityMany<InitCostEntity> init = EntityMany.open(handle, InitCostEntity.class);
        // The opened records are all deleted before inserting, so the opening is replaced, not
        // added to.
        init.deleteAll();
        while (total.fetch()) {
            String partCode = total.getString("part_code_");
            double stock = total.getDouble("stock_");
            double inup = total.getDouble("inup_");
            double amount = total.getDouble("amount_");
            init.insert(item -> {
                item.setPart_code_(partCode);
                item.setStock_(stock);
                // The whole unit cost goes to material; labour, overhead and other open at zero.
                item.setPart_oriup_(inup);
                item.setWork_oriup_(0.0);
                item.setCharge_oriup_(0.0);
                item.setOther_oriup_(0.0);
                item.setAmount_(amount);
                item.setTb_date_(tbDate);
            });
        }
        return true;
    }

}
