/*
 * Builds a sales dashboard snapshot for one company and stores it in Redis. Each queued
 * KanbanQueueData entry triggers execute, which derives one hash key from the company number.
 * Seven update methods then each run read-only MySQL queries and write one JSON field into that
 * hash: top figures, order status, weekly counts, category ranking, half-year performance,
 * shipment notices and customer type. Each method opens its own Jedis connection and writes
 * independently. The key's expiry is set only after all fields are written.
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

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.utils.NumberFormatUtil;
import site.obvoro.kanban.IKanbanQueue;
import site.obvoro.kanban.KanbanConfig;
import site.obvoro.kanban.KanbanQueueData;
import site.obvoro.stock.scan.ScanStatus;
import site.obvoro.trade.kanban.services.SvrOrdPanel;

/**
 * Queue worker for dashboard refresh requests; holds no fields, so every call works only from its
 * arguments and the database.
 */
@Component
@Description("销售看板数据汇总执行器")
@LastModified(name = "张三", date = "2024-01-08")
public class QueueOrdPanel extends AbstractObjectQueue<KanbanQueueData> implements IKanbanQueue {

    /**
     * Reports push mode to the AbstractObjectQueue base; the returned constant is the only logic
     * here.
     */
    @Override
    public boolean isPushMode() {
        return true;
    }

    @Override
    public Class<KanbanQueueData> getClazz() {
        return KanbanQueueData.class;
    }

    /**
     * Always returns true, so an entry with no company number is treated as handled and discarded
     * rather than retried.
     */
    @Override
    public boolean execute(IHandle handle, KanbanQueueData entity) {
        var corpNo = entity.getCorpNo();
        // Without a company number no key or query could be scoped, so nothing is written.
        if (Utils.isEmpty(corpNo)) {
            return true;
        }

        // The key joins the SvrOrdPanel simple name and the company number with a dot, plus the
        // fixed part "10". Every field below goes into this one hash, so readers must build the
        // key the same way.
        var key = MemoryBuffer.buildKey(BufferType.getKanBan,
                new String[]{String.join(".", SvrOrdPanel.class.getSimpleName(), corpNo), Utils.intToStr(10)});
        // The calls are independent, but an exception in any of them skips the later fields and
        // the expire call.
        updateTopData(handle, corpNo, key);
        updateCenterData(handle, corpNo, key);
        updateOrderDataWeek(handle, corpNo, key);
        updatePartSaleRank(handle, corpNo, key);
        updatePerformance(handle, corpNo, key);
        updateOutDetail(handle, corpNo, key);
        updateCusType(handle, corpNo, key);
        // Expiry is set after the last hset, so each run restarts the TTL on the whole hash.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.expire(key, KanbanConfig.time_out);
        }
        return true;
    }

    @Description("顶部数据(月销售数量、日销售数量、待发货订单)")
    private void updateTopData(IHandle handle, String corpNo, String key) {
        // Both quantities go through NumberFormatUtil.formatChineseNum before storing; the pending
        // count is stored as a plain int.
        var dataSet = new DataSet().append()
                .setValue("ord_month_", NumberFormatUtil.formatChineseNum(getOrdNumMonth(handle, corpNo)))
                .setValue("ord_today_", NumberFormatUtil.formatChineseNum(getOrdNumToday(handle, corpNo)))
                .setValue("wait_send_", getOrdWaitSend(handle, corpNo));
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "top_data_", dataSet.json());
        }
    }

    @Description("月销售数量")
    private double getOrdNumMonth(IHandle handle, String corpNo) {
        // The window is the current calendar month, from toMonthBof to toMonthEof, and counts only
        // OD headers with Status_ 1.
        var now = new Datetime();
        var query = new MysqlQuery(handle);
        // query.add fills %s with the table name; the same pattern is used in every query in this
        // class.
        query.add("select sum(SumNum_) as ord_month_ from %s", "OrdH");
        query.addWhere()
                .eq("CorpNo_", corpNo)
                .between("TBDate_", now.toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .build();
        // Utils.roundTo with scale -2 is applied to every stored quantity and amount in this
        // class.
        query.openReadonly();
        return Utils.roundTo(query.getDouble("ord_month_"), -2);
    }

    @Description("日销售数量")
    private double getOrdNumToday(IHandle handle, String corpNo) {
        var now = new Datetime();
        var query = new MysqlQuery(handle);
        query.add("select sum(SumNum_) as ord_today_ from %s", "OrdH");
        query.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.toDayStart(), now.toDayEnd())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .build();
        query.openReadonly();
        return Utils.roundTo(query.getDouble("ord_today_"), -2);
    }

    @Description("待发货订单")
    private int getOrdWaitSend(IHandle handle, String corpNo) {
        var now = new Datetime();
        var query = new MysqlQuery(handle);
        query.add("select count(*) as wait_send_ from %s ob", "OrdB");
        query.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        // The six-month window runs from the first day of the month five months back to the end of
        // this month; for any date in June that is January 1 to June 30. The same span recurs
        // below.
        query.addWhere().eq("oh.CorpNo_", corpNo)
                .between("oh.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("oh.TB_", TBType.OD.name())
                .eq("oh.Final_", 1)
                .eq("oh.Status_", 1)
                .eq("ob.Finish_", 0)
                .build();
        query.openReadonly();
        // Only headers with Final_ 1 and lines with Finish_ 0 count.
        return query.getInt("wait_send_");
    }

    @Description("订单状态(未完成订单、部分出货订单、欠货数量订单、全部出货订单)")
    private void updateCenterData(IHandle handle, String corpNo, String key) {
        // getOrdStatus returns the opened query itself, positioned on its single aggregate row, so
        // the getDouble calls read that row and setValue adds fields to it.
        var dataSet = getOrdStatus(handle, corpNo);
        var total = dataSet.getDouble("total_");
        var undone = dataSet.getDouble("undone_");
        var someDone = dataSet.getDouble("some_done_");
        var allDone = dataSet.getDouble("all_done_");
        // This is a count of orders, not of quantities, which keeps own_rate_ comparable to the
        // other rates.
        var ordOwnNum = getOrdOwnNum(handle, corpNo);
        dataSet.setValue("own_num_", ordOwnNum);

        // The guard prevents division by zero when no orders fall in the window. Each rate is
        // rounded up; with total 40 and undone 13, 13/40*100 = 32.5 becomes 33.
        if (total > 0) {
            dataSet.setValue("undone_rate_", Utils.ceil(undone / total * 100.0))//订单未完成率
                    .setValue("some_done_rate_", Utils.ceil(someDone / total * 100.0))//订单部分出货率
                    .setValue("all_done_rate_", Utils.ceil(allDone / total * 100.0))//订单己完成率
                    .setValue("own_rate_", Utils.ceil(ordOwnNum / total * 100.0));//订单欠货率
        } else {
            // With no orders every rate is stored as 0, so the client always receives all four
            // fields.
            dataSet.setValue("undone_rate_", 0)
                    .setValue("some_done_rate_", 0)
                    .setValue("all_done_rate_", 0)
                    .setValue("own_rate_", 0);
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "center_data_", dataSet.json());
        }
    }

    @Description("未完成订单、部分出货订单、全部出货订单")
    private DataSet getOrdStatus(IHandle handle, String corpNo) {
        // total_ counts every matching header, so headers whose Process_ is outside 0 to 2 enlarge
        // the total without landing in any bucket, and the three buckets may not add up to it.
        var now = new Datetime();
        var query = new MysqlQuery(handle);
        query.add("select count(*) as total_, ");
        // Each sum counts headers with one Process_ value.
        query.add("sum(case when Process_=0 then 1 else 0 end) as undone_,");
        query.add("sum(case when Process_=1 then 1 else 0 end) as some_done_,");
        query.add("sum(case when Process_=2 then 1 else 0 end) as all_done_");
        query.add("from %s", "OrdH");
        query.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .build();
        query.openReadonly();
        return query;
    }

    @Description("欠货数量订单")
    private int getOrdOwnNum(IHandle handle, String corpNo) {
        var now = new Datetime();
        var query = new MysqlQuery(handle);
        // The outer query counts the subquery rows whose isOwn is 1; count ignores the null
        // produced for other rows.
        query.add("select count(if (isOwn=1,1,null)) as num_ from (");
        // isOwn is false only when stock exceeds the remaining quantity Num_ - OutNum_. With 10
        // ordered, 4 shipped and 5 in stock, 6 - 5 = 1 is not below zero, so the line is owed.
        query.add("select b.TBNo_,b.It_,(case when (b.Num_-b.OutNum_)-ps.Stock_< 0 then false else true end) as isOwn from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("h.TB_", TBType.OD.name())
                .eq("h.Status_", 1)
                .eq("b.Finish_", 0)
                .gt("b.Num_-b.OutNum_", 0)
                .build();
        // The group by and the closing of the derived table are added after build, because the
        // WHERE clause must come before them in the SQL text.
        query.add("group by h.TBNo_ ) tmp");
        query.openReadonly();
        return query.getInt("num_");
    }

    @Description("周订货数据")
    private void updateOrderDataWeek(IHandle handle, String corpNo, String key) {
        var now = new Datetime();
        var queryOD = new MysqlQuery(handle);
        // %% escapes the percent sign in the format pattern; without it the placeholder filling in
        // query.add would treat %Y as a format specifier.
        queryOD.add("select date_format(TBDate_,'%%Y-%%m-%%d') as date_,count(*) as OD_num_ from %s", "OrdH");
        queryOD.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.inc(Datetime.DateType.Day, -6).toDayStart(), now.toDayEnd())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .build();
        queryOD.add("group by date_");
        queryOD.openReadonly();

        var queryBC = new MysqlQuery(handle);
        queryBC.add("select date_format(TBDate_,'%%Y-%%m-%%d') as date_,count(*) as BC_num_ from %s", "TranB1H");
        queryBC.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.inc(Datetime.DateType.Day, -6).toDayStart(), now.toDayEnd())
                .eq("TB_", TBType.BC.name())
                .eq("Status_", 1)
                .build();
        queryBC.add("group by date_");
        queryBC.openReadonly();

        var queryAG = new MysqlQuery(handle);
        queryAG.add("select date_format(TBDate_,'%%Y-%%m-%%d') as date_,count(*) as AG_num_ from %s", "TranB2H");
        queryAG.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.inc(Datetime.DateType.Day, -6).toDayStart(), now.toDayEnd())
                .eq("TB_", TBType.AG.name())
                .eq("Status_", 1)
                .build();
        queryAG.add("group by date_");
        queryAG.openReadonly();

        var result = new DataSet();
        // i runs from 6 down to 0, so rows go oldest first and today is last; exactly seven rows
        // are produced even on days with no documents.
        for (var i = 6; i >= 0; i--) {
            result.append();
            // A matching grouped row is copied into the current result row; otherwise the date is
            // set and the count is zero.
            if (queryOD.locate("date_", now.inc(Datetime.DateType.Day, -i).toFastDate())) {
                result.copyRecord(queryOD.current());
            } else {
                result.setValue("date_", now.inc(Datetime.DateType.Day, -i).toFastDate())
                        .setValue("OD_num_", 0);
            }
            result.setValue("OD_num_", Utils.roundTo(result.getDouble("OD_num_"), -2));

            // copyRecord of a BC or AG row also writes date_, with the same day value, so the
            // row's date stays consistent.
            if (queryBC.locate("date_", now.inc(Datetime.DateType.Day, -i).toFastDate())) {
                result.copyRecord(queryBC.current());
            } else {
                result.setValue("date_", now.inc(Datetime.DateType.Day, -i).toFastDate())
                        .setValue("BC_num_", 0);
            }
            result.setValue("BC_num_", Utils.roundTo(result.getDouble("BC_num_"), -2));

            if (queryAG.locate("date_", now.inc(Datetime.DateType.Day, -i).toFastDate())) {
                result.copyRecord(queryAG.current());
            } else {
                result.setValue("date_", now.inc(Datetime.DateType.Day, -i).toFastDate())
                        .setValue("AG_num_", 0);
            }
            result.setValue("AG_num_", Utils.roundTo(result.getDouble("AG_num_"), -2));
            // format_date_ is the month and day joined with a slash, read back from the stored
            // date_.
            var date = result.getDatetime("date_");
            result.setValue("format_date_", date.get(Datetime.DateType.Month) + "/" + date.get(Datetime.DateType.Day));
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "order_data_week_", result.json());
        }
    }

    @Description("销售商品排名、单品销售分析")
    private void updatePartSaleRank(IHandle handle, String corpNo, String key) {
        var now = new Datetime();
        var query = new MysqlQuery(handle);
        // Documents whose TB_ starts with 'A' subtract their quantity and others add it, so the
        // sum is a net quantity per Class1_. Only CNY documents and lines with Final_ 1 count.
        query.add("select pi.Class1_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s H", "TranB1H");
        query.add("inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranB1B");
        query.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        query.addWhere().eq("H.CorpNo_", corpNo)
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .in("H.TB_", List.of(TBType.AG.name(), TBType.BC.name()))
                .eq("H.Currency_", "CNY")
                .eq("B.Final_", 1)
                .build();
        // Sorting by net quantity descending puts the largest categories first, which the top-four
        // cut below depends on.
        query.add("group by pi.class1_");
        query.add("order by Num_ desc");
        query.openReadonly();
        // A zero or negative net total leaves the result empty, which avoids dividing by zero in
        // the rate calculation.
        var total = query.records().stream().mapToDouble(row -> row.getDouble("num_")).sum();
        var result = new DataSet();
        if (total > 0) {
            query.first();
            var rateSum = 0.0;
            var sum = 0.0;
            while (query.fetch()) {
                // From the fifth record on, the rest is folded into one overflow row and the loop
                // stops, so at most five rows are stored. Net quantities 50, 30, 10, 5, 3 and 2
                // (total 100) give four rows of 50%, 30%, 10% and 5%, then an overflow row with
                // num 5 and rate 5%.
                if (query.recNo() > 4) {
                    result.append()
                            .setValue("Class1_", "其他")
                            .setValue("num_", total - sum)
                            .setValue("rate_", Utils.roundTo(100 - rateSum, -2) + "%");
                    break;
                }
                var num = query.getDouble("num_");
                // Each rate is rounded before it is added to rateSum, so the overflow row's 100 -
                // rateSum makes the stored rates add up to 100.
                var rate = Utils.roundTo((num / total) * 100, -2);
                rateSum += rate;
                sum += num;
                result.append()
                        .setValue("Class1_", query.current().hasValue("Class1_") ? query.getString("Class1_") : "未知")
                        .setValue("num_", Utils.roundTo(num, -2))
                        .setValue("rate_", rate + "%");
            }
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "part_sale_rank_", result.json());
        }
    }

    @Description("半年业绩统计")
    private void updatePerformance(IHandle handle, String corpNo, String key) {
        var now = new Datetime();
        var queryOD = new MysqlQuery(handle);
        // Orders are summed by amount_ and grouped by year-month for the six-month window.
        queryOD.add("select date_format(TBDate_,'%%Y-%%m') as date_,sum(amount_) as OD_amount_ from %s", "OrdH");
        queryOD.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .build();
        queryOD.add("group by date_");
        queryOD.add("order by date_");
        queryOD.openReadonly();
        var queryAG = new MysqlQuery(handle);
        queryAG.add("select date_format(TBDate_,'%%Y-%%m') as date_,sum(amount_) as AG_amount_ from tranb2h", "TranB2H");
        queryAG.addWhere().eq("CorpNo_", corpNo)
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.AG.name())
                .eq("Status_", 1)
                .build();
        queryAG.add("group by date_");
        queryAG.add("order by date_");
        queryAG.openReadonly();
        var result = new DataSet();
        // Six rows, oldest month first, with zero amounts for months that have no documents.
        for (var i = 5; i >= 0; i--) {
            result.append();
            var datetime = now.inc(Datetime.DateType.Month, -i);
            // The yyyy-MM format must match the '%Y-%m' grouping key, or locate finds nothing and
            // the month shows zero.
            var compareStr = datetime.format("yyyy-MM");
            if (queryOD.locate("date_", compareStr)) {
                result.copyRecord(queryOD.current());
            } else {
                result.setValue("date_", compareStr)
                        .setValue("OD_amount_", 0);
            }
            result.setValue("OD_amount_", Utils.roundTo(result.getDouble("OD_amount_"), -2));

            if (queryAG.locate("date_", compareStr)) {
                result.copyRecord(queryAG.current());
            } else {
                result.setValue("date_", compareStr)
                        .setValue("AG_amount_", 0);
            }
            result.setValue("AG_amount_", Utils.roundTo(result.getDouble("AG_amount_"), -2));
            result.setValue("format_date_", compareStr);
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "performance_", result.json());
        }
    }

    @Description("出货通知")
    private void updateOutDetail(IHandle handle, String corpNo, String key) {
        var now = new Datetime();
        var query = new MysqlQuery(handle);
        // Lists BC shipment headers with the customer name from the inner join on cusinfo. Headers
        // whose customer code has no cusinfo row are dropped.
        query.add("select c.Name_,h.TBDate_,h.WHCode_,h.ScanStatus_ from %s h", "TranB1H");
        query.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        query.addWhere().eq("h.CorpNo_", corpNo)
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -2).toMonthBof(), now.toMonthEof())
                .eq("h.TB_", TBType.BC.name())
                .eq("h.Status_", 1)
                .build();
        // Newest date first, with TBNo_ breaking ties so the order is stable; setMaximum caps the
        // list at 100 rows.
        query.add("order by h.TBDate_ desc, h.TBNo_");
        query.setMaximum(100);
        query.openReadonly();
        query.first();
        while (query.fetch()) {
            query.setValue("format_date_", query.getDatetime("TBDate_").format("MM-dd"));
            // ScanStatus_ is used as an index into ScanStatus.values(). A value outside the enum's
            // range throws ArrayIndexOutOfBoundsException and aborts this update and the ones
            // after it.
            query.setValue("ScanStatusName_", ScanStatus.values()[query.getInt("ScanStatus_")].name());
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "out_detail_", query.json());
        }
    }

    @Description("客户类型")
    private void updateCusType(IHandle handle, String corpNo, String key) {
        var now = new Datetime();
        var queryB1 = new MysqlQuery(handle);
        queryB1.add("select ci.OutUPLevel_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s B", "TranB1B");
        queryB1.add("inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranB1H");
        queryB1.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        queryB1.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        queryB1.addWhere().eq("H.CorpNo_", corpNo)
                .between("H.TBDate_", now.inc(Datetime.DateType.Year, -2).toMonthBof(), now.toMonthEof())
                .eq("H.Status_", 1)
                .eq("H.Currency_", "CNY")
                .eq("B.Final_", 1)
                .neq("ci.OutUPLevel_", 3)
                .gte("pi.UPControl_", 0)
                .build();
        queryB1.add("group by ci.OutUPLevel_");
        queryB1.add("order by num_ desc");
        queryB1.openReadonly();

        var queryB2 = new MysqlQuery(handle);
        // Same net-quantity rule and filters as queryB1, applied to TranB2B and TranB2H.
        queryB2.add("select ci.OutUPLevel_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s B", "TranB2B");
        queryB2.add("inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranB2H");
        queryB2.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        queryB2.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        queryB2.addWhere().eq("H.CorpNo_", corpNo)
                .between("H.TBDate_", now.inc(Datetime.DateType.Year, -2).toMonthBof(), now.toMonthEof())
                .eq("H.Status_", 1)
                .eq("H.Currency_", "CNY")
                .eq("B.Final_", 1)
                .neq("ci.OutUPLevel_", 3)
                .gte("pi.UPControl_", 0)
                .build();
        queryB2.add("group by ci.OutUPLevel_");
        queryB2.add("order by num_ desc");
        queryB2.openReadonly();

        // 将 TranB2 的数量合并到 TranB1 的同一客户等级
        while (queryB2.fetch()) {
            // A level that is already present gets its quantity added; a new level is appended to
            // queryB1. After this loop, queryB1 holds one row per level.
            if (queryB1.locate("OutUPLevel_", queryB2.getInt("OutUPLevel_"))) {
                queryB1.setValue("num_", queryB1.getDouble("num_") + queryB2.getDouble("num_"));
            } else {
                queryB1.append().setValue("OutUPLevel_", queryB2.getInt("OutUPLevel_"))
                        .setValue("num_", queryB2.getDouble("num_"));
            }
        }
        // The total spans both document sets. A total of zero or less leaves the result with no
        // rows.
        var total = queryB1.records().stream().mapToDouble(row -> row.getDouble("num_")).sum();
        var result = new DataSet();
        if (total > 0) {
            queryB1.first();
            var rateSum = 0.0;
            var sum = 0.0;
            while (queryB1.fetch()) {
                // Same top-four-plus-overflow folding as the category ranking; the overflow row
                // carries the fixed label in OutUPLevel_ instead of a level code.
                if (queryB1.recNo() > 4) {
                    result.append()
                            .setValue("OutUPLevel_", "其他")
                            .setValue("num_", total - sum)
                            .setValue("rate_", Utils.roundTo(100 - rateSum, -2) + "%");
                    break;
                }
                var num = queryB1.getDouble("num_");
                var rate = Utils.roundTo((num / total) * 100, -2);
                rateSum += rate;
                sum += num;
                result.append()
                        .setValue("OutUPLevel_", queryB1.current().hasValue("OutUPLevel_") ? queryB1.getString("OutUPLevel_") : "未知")
                        .setValue("num_", Utils.roundTo(num, -2))
                        .setValue("rate_", rate + "%");
            }
        }
        // The head maps the level codes 0 to 4 to display labels and is serialized with the rows,
        // so the client can translate OutUPLevel_ values.
        result.head()
                .setValue("0", "代理店")
                .setValue("1", "专卖店")
                .setValue("2", "零售企业客户")
                .setValue("3", "其他")
                .setValue("4", "零售个体客户");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, "cus_type_", result.json());
        }
    }
}
