/*
 * Keeps a running monthly balance per member card in vipamount. update() sums each change into
 * memory keyed by year-month and card number. save() turns each key into one queue message and
 * then clears the map. QueueVipAmount.execute() later applies a message: it creates the month row
 * if missing, seeded from the previous month's closing balance, adds the amounts to that month,
 * and moves the opening and closing balances of every later month by the same net amount.
 */
package site.obvoro.common.trade.retail.services;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.core.VipAmountData;

/**
 * 会员储值月帐（表 vipamount：年月、卡号、期初、增加、减少、期末）：异动当月及以后各月一并更新，当月无记录时由上月期末带入；
 * 在单据事务之外由队列更新
 */
public class VipAmountBook implements IBook {
    private IHandle handle;
    /**
     * Key is "<year-month>`<card number>"; value[0] sums added amounts and value[1] sums returned
     * amounts. LinkedHashMap keeps the order in which keys first appeared.
     */
    private final Map<String, double[]> items = new LinkedHashMap<>();

    @Override
    public void init(UpdateManager manager) {
        this.handle = manager.getHandle();
    }

    @Override
    public boolean accept(IBookData data) {
        return data instanceof VipAmountData;
    }

    @Override
    public void update(IBookData data) throws DataException {
        VipAmountData item = (VipAmountData) data;
        // Changes without a card number or date are dropped and never reach the queue.
        if (Utils.isEmpty(item.getCardNo()) || item.getDate() == null)
            return;
        String key = item.getDate().getYearMonth() + "`" + item.getCardNo();
        // Repeat changes for the same card and month collapse into one entry, for example +100
        // then +50 queued as a single +150.
        double[] amount = items.computeIfAbsent(key, k -> new double[2]);
        amount[0] += item.getAddAmount();
        amount[1] += item.getBackAmount();
    }

    /**
     * 月帐交由队列在单据事务之外更新：单据服务（如 TAppTranBE）随后读到的仍是本单以前的结余，自行加上本单金额
     */
    @Override
    public void save() throws DataException {
        for (Map.Entry<String, double[]> entry : items.entrySet()) {
            // The limit of 2 splits only at the first backtick, so a card number containing a
            // backtick stays whole. The year-month part must be digits for parseInt.
            String[] keys = entry.getKey().split("`", 2);
            DataRow row = DataRow.of("YM_", Integer.parseInt(keys[0]), "CardNo_", keys[1], "AddAmount_",
                    entry.getValue()[0], "BackAmount_", entry.getValue()[1]);
            new QueueVipAmount().appendToLocal(handle, row);
        }
        // Clearing after queuing means a second save() call does not queue the same amounts twice.
        items.clear();
    }

    private static class QueueVipAmount extends AbstractObjectQueue<DataRow> {

        @Override
        public boolean execute(IHandle handle, DataRow row) {
            int ym = row.getInt("YM_");
            String cardNo = row.getString("CardNo_");
            double add = row.getDouble("AddAmount_");
            double back = row.getDouble("BackAmount_");
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "vipamount");
            // Loads this month and all later months for the card, because a change also shifts the
            // balances carried into every later month.
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CardNo_", cardNo).gte("YM_", ym).build();
            query.add("order by YM_");
            query.open();
            if (!query.locate("YM_", ym)) {
                // A missing month starts with opening and closing equal to the latest earlier
                // closing balance, or 0 when the card has no earlier month.
                double init = priorEnd(handle, ym, cardNo);
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("YM_", ym);
                query.setValue("CardNo_", cardNo);
                query.setValue("InitAmount_", init);
                query.setValue("AddAmount_", 0);
                query.setValue("BackAmount_", 0);
                query.setValue("EndAmount_", init);
                query.post();
            }
            query.first();
            // Each row is picked by its YM_ value, not by position, so a newly appended row at the
            // end is still handled correctly. Example: +100 and −30 in 202403 raise that month's
            // closing balance by 70, and a 202404 row with opening 500 and closing 600 becomes 570
            // and 670.
            while (query.fetch()) {
                query.edit();
                if (query.getInt("YM_") == ym) {
                    query.setValue("AddAmount_", query.getDouble("AddAmount_") + add);
                    query.setValue("BackAmount_", query.getDouble("BackAmount_") + back);
                } else {
                    query.setValue("InitAmount_", query.getDouble("InitAmount_") + add - back);
                }
                query.setValue("EndAmount_", query.getDouble("EndAmount_") + add - back);
                query.post();
            }
            return true;
        }

        /**
         * Reads only the single most recent month before ym, through the descending order and
         * setMaximum(1).
         */
        private double priorEnd(IHandle handle, int ym, String cardNo) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select EndAmount_ from %s", "vipamount");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CardNo_", cardNo).lt("YM_", ym).build();
            query.add("order by YM_ desc");
            query.setMaximum(1);
            query.openReadonly();
            return query.eof() ? 0 : query.getDouble("EndAmount_");
        }
    }
}
