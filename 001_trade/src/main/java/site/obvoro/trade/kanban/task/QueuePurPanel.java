/*
 * Builds the purchasing kanban for one company from MySQL purchase, sales-order and stock-in
 * tables, and stores it in Redis as JSON fields of one hash. Each queue message carries a company
 * number. execute derives the hash key and runs six update methods in turn. Each update method
 * writes one field, and the small get methods supply the single numbers for the top and center
 * fields. The key's expiry is set only after every field has been written.
 */
package site.obvoro.trade.kanban.task;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.utils.NumberFormatUtil;
import site.obvoro.kanban.IKanbanQueue;
import site.obvoro.kanban.KanbanConfig;
import site.obvoro.kanban.KanbanQueueData;
import site.obvoro.trade.kanban.services.SvrPurPanel;

/**
 * Queue consumer for KanbanQueueData messages. Each message refreshes every field of the company's
 * purchasing kanban hash.
 */
@Component
@Description("采购看板数据汇总执行器")
@LastModified(name = "李明", date = "2024-01-08")
public class QueuePurPanel extends AbstractObjectQueue<KanbanQueueData> implements IKanbanQueue {

    /**
     * Returns a fixed true and reads no state.
     */
    public boolean isPushMode() {
        return true;
    }

    /**
     * Reports the entity type, matching the generic parameter of the queue base class.
     */
    public Class<KanbanQueueData> getClazz() {
        return KanbanQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, KanbanQueueData entity) {
        String corpNo = entity.getCorpNo();
        // A message without a company number is skipped but still returns true, so it counts as
        // handled.
        if (Utils.isEmpty(corpNo)) {
            return true;
        }

        // The key combines the service class name, the company number and the number 10, so every
        // update method of one run writes into the same hash.
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{String.join(".", SvrPurPanel.class.getSimpleName(), corpNo), Utils.intToStr(10)});

        // Each call opens its own query and Redis connection, so a failure in a later call leaves
        // the fields written by earlier calls in place.
        updateTopData(handle, corpNo, key);
        updateCenterData(handle, corpNo, key);
        updatePartPur(handle, corpNo, key);
        updateSupTradeTop(handle, corpNo, key);
        updatePurYearCompare(handle, corpNo, key);
        updateTranDAProcess(handle, corpNo, key);

        //数据缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            // EXPIRE has no effect on a missing key, so it must run after the hset calls that
            // create the hash. Each run restarts the timeout for the whole hash.
            redis.expire(key, KanbanConfig.time_out);
        }
        return true;
    }

    private void updateTopData(IHandle handle, String corpNo, String key) {
        DataSet topData = new DataSet();
        // Builds a one-row dataset with five figures, each computed by its own query. Only the
        // monthly amount goes through the number formatter.
        topData.append()
                .setValue("month_pur_amount_", NumberFormatUtil.formatChineseNum(getMonthPurAmount(handle, corpNo)))
                .setValue("delay_tranDA_num_", getDelayTranDA(handle, corpNo))
                .setValue("pur_sup_num_", getPurSupNum(handle, corpNo))
                .setValue("unpack_tranDA_num_", getUnpackTranDA(handle, corpNo))
                .setValue("wait_pur_", getWaitPur(handle, corpNo));

        //数据缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "top_data_", topData.json());
        }
    }

    private void updateCenterData(IHandle handle, String corpNo, String key) {
        DataSet centerData = new DataSet();
        // Builds a one-row dataset with today's deliveries, draft orders awaiting review and
        // today's stock-in quantity.
        centerData.append()
                .setValue("pack_today_", getPackToday(handle, corpNo))//今日交货采购单
                .setValue("wait_check_tranDA_", getWaitCheckTranDA(handle, corpNo))//待审核采购(草稿)
                .setValue("instock_part_num_", getInStockPartNum(handle, corpNo));//今日入库商品数

        //数据缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "center_data_", centerData.json());
        }
    }

    @Description("今年商品采购数据")
    private void updatePartPur(IHandle handle, String corpNo, String key) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.Class1_,sum(B.Num_) as num_ from %s H", "PurH");
        ds.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurB");
        ds.add("inner join %s pi on B.CorpNo_=pi.CorpNo_ and B.PartCode_=pi.Code_", "PartInfo");
        // Only confirmed purchase orders of type DA dated in the current calendar year are summed,
        // per first-level part class.
        ds.addWhere().eq("H.CorpNo_", corpNo)
                .between("H.TBDate_", new Datetime(now.getYear() + "-01-01").toDayStart(), new Datetime(now.getYear() + "-12-31").toDayEnd())
                .eq("H.TB_", TBType.DA.name())
                .eq("H.Status_", 1)
                .build();
        ds.add("group by pi.Class1_");
        ds.add("order by num_ desc");
        ds.openReadonly();

        // With no rows the method returns before writing, so part_pur_ keeps the value from an
        // earlier run.
        if (ds.eof()) {
            return;
        }
        //只展示4个最大的分类 剩下的归为其他
        double total = ds.records().stream().mapToDouble(row -> row.getDouble("num_")).sum();
        DataSet result = new DataSet();
        // If the total is not positive, an empty result is still written.
        if (total > 0) {
            ds.first();
            double sum = 0;

            while (ds.fetch()) {
                // The list is sorted by quantity, so once past the fourth record the remaining
                // share is reported as one 其他 row and the loop ends. For example, quantities 50,
                // 30, 10, 6, 4 give 50, 30, 10, 6 and then 其他 = 100 − 96 = 4. With four or fewer
                // classes no 其他 row is added.
                if (ds.recNo() > 4) {
                    result.append().setValue("Class1_", "其他").setValue("rate_", Utils.roundTo(100 - sum, -1));
                    break;
                }
                double rate = Utils.roundTo(ds.getDouble("num_") / total * 100, -1);
                // The running sum uses the rounded rates, so the 其他 share absorbs the rounding
                // differences of the first four.
                sum += rate;
                // A class with no value is shown as 未知.
                result.append().setValue("Class1_", ds.current().hasValue("Class1_") ? ds.getString("Class1_") : "未知").setValue("rate_", rate);
            }
        }

        //数据缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "part_pur_", result.json());
        }
    }

    @Description("供应商交易排名TOP")
    private void updateSupTradeTop(IHandle handle, String corpNo, String key) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select si.Name_,sum(h.TOriAmount_) as amount_ from %s h", "PurH");
        ds.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        // Same year window and status filter as the part-class chart, summed per supplier.
        ds.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", new Datetime(now.getYear() + "-01-01").toDayStart(), new Datetime(now.getYear() + "-12-31").toDayEnd())
                .eq("h.TB_", TBType.DA.name())
                .eq("h.Status_", 1)
                .build();
        ds.add("group by h.SupCode_");
        ds.add("order by amount_ desc");
        // Keeps only the five suppliers with the largest amounts.
        ds.setMaximum(5);
        ds.openReadonly();

        if (ds.eof()) {
            return;
        }

        //修正金额单位
        ds.first();
        // Rows are sorted descending, so the first row picks one unit for all rows. For example,
        // 250,000,000 becomes 2.5 亿元. The comparison is strict, so exactly 100,000,000 falls into
        // the 万元 branch as 10000.
        if (ds.getDouble("amount_") > 100000000) {
            // The unit is stored in the dataset head, not per row.
            ds.head().setValue("unit_", "亿元");
            while (ds.fetch()) {
                ds.setValue("amount_", Utils.roundTo(ds.getDouble("amount_") / 100000000, -2));
            }
        } else if (ds.getDouble("amount_") > 10000) {
            ds.head().setValue("unit_", "万元");
            while (ds.fetch()) {
                ds.setValue("amount_", Utils.roundTo(ds.getDouble("amount_") / 10000, -2));
            }
        } else {
            ds.head().setValue("unit_", "元");
        }

        //数据缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "sup_trade_top_", ds.json());
        }
    }

    @Description("最近6个月采购数据对比")
    private void updatePurYearCompare(IHandle handle, String corpNo, String key) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select extract(year_month from TBDate_) as YM_,sum(TOriAmount_) as this_amount_ from %s", "PurH");
        // The window runs from the start of the month five months back to the end of this month,
        // six calendar months in all. Months without orders produce no row.
        ds.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1)
                .build();
        // Rows come out in whatever order MySQL returns the groups, since no order clause is
        // added.
        ds.add("group by YM_");
        ds.openReadonly();

        //数据缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "pur_year_compare_", ds.json());
        }
    }

    @Description("采购单进度数据")
    private void updateTranDAProcess(IHandle handle, String corpNo, String key) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select C.ShortName_ as SupName,H.TBDate_,H.ReceiveDate_,B.Finish_ from %s H", "PurH");
        ds.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurB");
        ds.add("inner join %s C on C.CorpNo_=H.CorpNo_ and C.Code_=H.SupCode_", "supinfo");
        // Covers the previous and the current month. The join returns one row per order line, so
        // an order appears once for each of its lines.
        ds.addWhere().eq("H.CorpNo_", corpNo)
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -1).toMonthBof(), now.toMonthEof())
                .eq("H.TB_", TBType.DA.name())
                .eq("H.Status_", 1)
                .build();
        ds.add("order by H.TBDate_ desc, H.supcode_");
        // Caps the list at 100 lines, newest order dates first.
        ds.setMaximum(100);
        ds.openReadonly();

        // The head maps the Finish_ codes 0, 1 and 2 to their labels, so the client can translate
        // each row's status.
        ds.head().setValue("0", "未完成")
                .setValue("1", "已完成")
                .setValue("2", "已结案");
        if (!ds.eof()) {
            ds.first();
            while (ds.fetch()) {
                // Both dates are replaced in place by their month-day text.
                ds.setValue("TBDate_", ds.getDatetime("TBDate_").getMonthDay());
                ds.setValue("ReceiveDate_", ds.getDatetime("ReceiveDate_").getMonthDay());
            }
        }

        //数据缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "tranDA_process_", ds.json());
        }
    }

    @Description("月采购金额")
    private int getMonthPurAmount(IHandle handle, String corpNo) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select sum(TOriAmount_) as month_pur_amount_ from %s", "PurH");
        ds.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1)
                .build();
        ds.openReadonly();
        // Rounds the month's summed amount up to a whole number before it reaches the number
        // formatter.
        return Utils.ceil(ds.getDouble("month_pur_amount_"));
    }

    @Description("交期延误采购单")
    private int getDelayTranDA(IHandle handle, String corpNo) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(distinct H.TBNo_) as delay_tranDA_num_ from %s H", "PurH");
        ds.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurB");
        // Counts orders from the six-month window that have at least one unfinished line and a
        // receive date already in the past. DISTINCT keeps an order with several such lines from
        // counting more than once.
        ds.addWhere().eq("H.CorpNo_", corpNo)
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("H.TB_", TBType.DA.name())
                .eq("H.Status_", 1)
                .eq("B.Finish_", 0)
                .lt("H.ReceiveDate_", now)
                .build();
        ds.openReadonly();
        return ds.getInt("delay_tranDA_num_");
    }

    @Description("采购单供应商数量")
    private int getPurSupNum(IHandle handle, String corpNo) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(distinct SupCode_) as pur_sup_num_ from %s", "PurH");
        // The range ends at the last moment of the current year. Its start is a Datetime built
        // from the previous year's year number.
        ds.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_",
                        new Datetime(now.inc(Datetime.DateType.Year, -1).getYear()),
                        new Datetime(now.getYear() + "-12-31").toDayEnd())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1)
                .build();
        ds.openReadonly();
        return ds.getInt("pur_sup_num_");
    }

    @Description("未交货采购单数量")
    private int getUnpackTranDA(IHandle handle, String corpNo) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(distinct H.TBNo_) as unpack_tranDA_num_ from %s H", "PurH");
        ds.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurB");
        // Same as the delayed-order count but without the receive-date condition, so delayed
        // orders are included here too.
        ds.addWhere().eq("H.CorpNo_", corpNo)
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("H.TB_", TBType.DA.name())
                .eq("H.Status_", 1)
                .eq("B.Finish_", 0)
                .build();
        ds.openReadonly();
        return ds.getInt("unpack_tranDA_num_");
    }

    @Description("待采购订单数量")
    private int getWaitPur(IHandle handle, String corpNo) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as wait_pur_num_ from %s", "OrdH");
        // Counts sales orders (OrdH) from the month start two months back through this month with
        // ToMK_ = 1 and ToDA_ = 0.
        ds.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.inc(Datetime.DateType.Month, -2).toMonthBof(), now.toMonthEof())
                .eq("Status_", 1)
                .eq("ToMK_", 1)
                .eq("ToDA_", 0)
                .build();
        ds.openReadonly();
        return ds.getInt("wait_pur_num_");
    }

    @Description("今日交货采购单")
    private int getPackToday(IHandle handle, String corpNo) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as pack_today_ from %s", "PurH");
        // Filters on the receive date alone, so any order due today counts whatever its order date
        // is.
        ds.addWhere().eq("CorpNo_", corpNo)
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1)
                .between("ReceiveDate_", now.toDayStart(), now.toDayEnd())
                .build();
        ds.openReadonly();
        return ds.getInt("pack_today_");
    }

    @Description("待审核采购单(草稿)")
    private int getWaitCheckTranDA(IHandle handle, String corpNo) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(distinct h.TBNo_) as wait_check_tranDA_num_ from %s h", "PurH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        // Unlike the other purchase counts, this has no TB_ filter. It requires unconfirmed
        // headers (Status_ 0, Final_ 0) with at least one unapproved line.
        ds.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("h.Final_", 0)
                .eq("h.Status_", 0)
                .eq("b.Approval_", 0)
                .build();
        ds.openReadonly();
        return ds.getInt("wait_check_tranDA_num_");
    }

    @Description("今日入库商品数")
    private int getInStockPartNum(IHandle handle, String corpNo) {
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select sum(b.Num_) as instock_part_num_ from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        // Sums the line quantities of AB-type stock-in documents confirmed today, and the total is
        // rounded up to a whole number.
        ds.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", now.toDayStart(), now.toDayEnd())
                .eq("h.TB_", TBType.AB.name())
                .eq("h.Status_", 1)
                .build();
        ds.openReadonly();
        return Utils.ceil(ds.getDouble("instock_part_num_"));
    }

}
