/*
 * Returns retail dashboard figures for the caller's company from TranB2H: today's sales and return
 * counts, distinct salespeople and member cards over two years, a seven-day daily count, and the
 * top five members by amount. Each method tries a per-company Redis entry first and uses it only
 * if it parses to at least one row. Otherwise it runs a read-only query, caches the JSON for five
 * minutes and returns the data.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.TBType;

/**
 * 零售管理MC统计
 */
@Component
@Scope("prototype")
@Description(value = "零售管理MC统计")
public class SvrRetailMCStatis implements IService {
    /**
     * Expiry in seconds for every entry written here: 5 * 60 = 300.
     */
    private static final int TIMEOUT_5_MINUTES = 5 * 60;

    @Description(value = "当日零售单数量")
    public DataSet getBEToday(IHandle handle, DataRow headIn) {
        final String keyName = "getBEToday." + handle.getCorpNo();
        final String key = MemoryBuffer.buildObjectKey(this.getClass(), keyName, 10);

        // 获取基础数据
        String dataInRedis = null;
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = jedis.get(key);
        }
        // 优先使用redis内的数据
        DataSet dataSet = new DataSet();
        if (!Utils.isEmpty(dataInRedis)) {
            dataSet.setJson(dataInRedis);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 再从数据库获取
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select count(*) as BE_num_ from %s", "TranB2H");
        // TBDate_ is compared for equality with today's date from toFastDate, not by the day-start
        // to day-end range used in getWeeklyBE.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .eq("TBDate_", new Datetime().toFastDate()) //
                .eq("TB_", "BE") //
                .eq("Status_", 1) //
                .build();
        sql.openReadonly();
        // 写入缓存
        try (Jedis jedis = JedisFactory.getJedis()) {
            // The JSON is written without keeping a local copy. count(*) always gives one row, so
            // the next call will find a usable entry.
            jedis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description(value = "当日零售单退货数")
    public DataSet getAIToday(IHandle handle, DataRow headIn) {
        final String keyName = "getAIToday." + handle.getCorpNo();
        final String key = MemoryBuffer.buildObjectKey(this.getClass(), keyName, 10);

        // 获取基础数据
        String dataInRedis = null;
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = jedis.get(key);
        }
        // 优先使用redis内的数据
        DataSet dataSet = new DataSet();
        if (!Utils.isEmpty(dataInRedis)) {
            dataSet.setJson(dataInRedis);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 再从数据库获取
        MysqlQuery sql = new MysqlQuery(handle);
        // Same single-day count as getBEToday, but for TB_ = AI, returned in column AI_num_.
        sql.add("select count(*) as AI_num_ from %s", "TranB2H");
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .eq("TBDate_", new Datetime().toFastDate())//
                .eq("TB_", "AI") //
                .eq("Status_", 1) //
                .build();
        sql.openReadonly();
        // 写入缓存
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description(value = "零售销售员数")
    public DataSet getBEMember(IHandle handle, DataRow headIn) {
        final String keyName = "getBEMember." + handle.getCorpNo();
        final String key = MemoryBuffer.buildObjectKey(this.getClass(), keyName, 10);

        // 获取基础数据
        String dataInRedis = null;
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = jedis.get(key);
        }
        // 优先使用redis内的数据
        DataSet dataSet = new DataSet();
        if (!Utils.isEmpty(dataInRedis)) {
            dataSet.setJson(dataInRedis);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 再从数据库获取
        Datetime now = new Datetime();
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select count(distinct SalesCode_) as sales_num_ from tranb2h", "TranB2H");
        // Counts distinct SalesCode_ over BE and AI heads from two years back up to the end of
        // today. A salesperson on many tickets counts once.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()).between("TBDate_", now.inc(Datetime.DateType.Year, -2).toDayStart(),
                        now.toDayEnd()) //
                .in("TB_", List.of("BE", "AI")) //
                .eq("Status_", 1) //
                .build();
        sql.openReadonly();
        // 写入缓存
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description(value = "零售会员人数")
    public DataSet getBEVipNum(IHandle handle, DataRow headIn) {
        final String keyName = "getBEVipNum." + handle.getCorpNo();
        final String key = MemoryBuffer.buildObjectKey(this.getClass(), keyName, 10);

        // 获取基础数据
        String dataInRedis = null;
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = jedis.get(key);
        }
        // 优先使用redis内的数据
        DataSet dataSet = new DataSet();
        if (!Utils.isEmpty(dataInRedis)) {
            dataSet.setJson(dataInRedis);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }

        // 再从数据库获取
        Datetime now = new Datetime();
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select count(distinct CardNo_) as vip_num_ from %s", "TranB2H");
        // Counts distinct CardNo_ in the same two-year BE/AI window. MySQL's count(distinct) skips
        // null card numbers, so tickets without a card add nothing.
        sql.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.inc(Datetime.DateType.Year, -2).toDayStart(), now.toDayEnd()) //
                .in("TB_", List.of("BE", "AI")) //
                .eq("Status_", 1) //
                .build();
        sql.openReadonly();
        // 写入缓存
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description(value = "7天零售汇总")
    public DataSet getWeeklyBE(IHandle handle, DataRow headIn) {
        final String keyName = "getWeeklyBE." + handle.getCorpNo();
        final String key = MemoryBuffer.buildObjectKey(this.getClass(), keyName, 10);
        // 获取基础数据
        String dataInRedis = null;
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = jedis.get(key);
        }
        // 优先使用redis内的数据
        DataSet dataSet = new DataSet();
        if (!Utils.isEmpty(dataInRedis)) {
            dataSet.setJson(dataInRedis);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 再从数据库获取
        final int days = 7;
        Datetime now = new Datetime();
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select TBDate_,count(*) as num_ from %s", "TranB2H");
        sql.addWhere()//
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.inc(Datetime.DateType.Day, -days + 1).toDayStart(), now.toDayEnd())//
                .eq("TB_", "BE") //
                .eq("Status_", 1) //
                .build();
        sql.add("group by 1");
        sql.openReadonly();
        // Rows go into a separate set in loop order, so the result always has exactly seven rows,
        // oldest first, whatever the query returned.
        DataSet result = new DataSet();
        // 补充最近7天没有的天数
        for (int i = days - 1; i >= 0; i--) {
            // Each day is looked up by its start-of-day text in the yyyy-MM-dd HH:mm:ss.S form,
            // which is how the grouped TBDate_ value is matched.
            if (sql.locate("TBDate_", now.inc(Datetime.DateType.Day, -i).toDayStart().format("yyyy-MM-dd HH:mm:ss.S"))) {
                // The found query row's TBDate_ is overwritten with its month-day before copying,
                // so every result row uses the same label form.
                DataRow row = sql.current()
                        .setValue("TBDate_", sql.current().getDatetime("TBDate_").getMonthDay());
                result.append().copyRecord(row);
            } else
                result.append().setValue("TBDate_", now.inc(Datetime.DateType.Day, -i).getMonthDay()).setValue("num_", 0);
        }
        // 写入缓存
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, TIMEOUT_5_MINUTES, result.json());
        }
        return result.setState(1);
    }

    @Description(value = "统计近半年零售金额排名前五的会员")
    public DataSet getVipRankByBEAmount(IHandle handle, DataRow headIn) {
        String perfix = String.join(".", "getVipRankByBEAmount", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(this.getClass(), perfix, 10);
        DataSet dataSet = new DataSet();
        // 获取基础数据
        String json = null;
        try (Jedis jedis = JedisFactory.getJedis()) {
            json = jedis.get(key);
        }
        // 优先使用redis内的数据
        if (!Utils.isEmpty(json)) {
            // 获取数据成功，直接返回数据
            dataSet.setJson(json);
            if (dataSet.size() > 0)
                return dataSet.setOk();
        }
        // 再从数据库获取
        Datetime now = new Datetime();
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select v.Name_ as name_,round(sum(h.TOriAmount_),2) as amount_ from %s h", "TranB2H");
        // Joins each ticket to the vipcard row with the same company, card code (CardNo_) and
        // customer code (CusCode_). Tickets with no matching card are left out.
        sql.add("inner join %s v on v.CorpNo_=h.CorpNo_ and v.Code_=h.CardNo_ and v.CusCode_=h.CusCode_",
                "vipcard");
        // Covers final BE heads with Status_ 1 from the first day five months back to the end of
        // the current month, as in countABPerMonth.
        sql.addWhere().eq("h.CorpNo_", handle.getCorpNo())//
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(),
                        now.toMonthEof())//
                .eq("h.TB_", TBType.BE.name()) //
                .eq("h.Status_", 1)//
                .eq("h.Final_", 1) //
                .build();
        // Groups by card and orders by the rounded total, largest first, so the first rows are the
        // highest spenders.
        sql.add("group by h.CardNo_");
        sql.add("order by amount_ desc");
        // The row cap of five is set before opening, so it applies to the ordered totals.
        sql.setMaximum(5);
        sql.openReadonly();
        // 写入缓存
        try (Jedis jedis = JedisFactory.getJedis()) {
            json = sql.json();
            jedis.setex(key, TIMEOUT_5_MINUTES, json);
        }
        return sql.setOk();
    }
}
