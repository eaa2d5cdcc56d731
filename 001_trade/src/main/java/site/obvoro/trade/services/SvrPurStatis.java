/*
 * Returns purchase dashboard counts for the caller's company (CorpNo_), each as a small DataSet.
 * Each public method except getStatisPurCount and getOnlineStatisPur first reads a per-company
 * JSON copy from Redis. It returns that copy only when it parses to at least one row. Otherwise it
 * runs a read-only MySQL count, stores the JSON for two minutes and returns the query.
 * getStatisPurSum calls the two uncached helpers and merges their per-month counts into six rows,
 * one for each month up to the current one.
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

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.TBType;

/**
 * 采购管理统计
 */
@Component
@Scope("prototype")
@Description(value = "采购管理统计")
public class SvrPurStatis implements IService {
    /**
     * Expiry in seconds passed to setex: 2 * 60 = 120, so a cached figure is at most two minutes
     * older than the database.
     */
    private static final int TIMEOUT_2_MINUTES = 2 * 60;

    @Description(value = "采购笔数(当月)")
    public DataSet getPurCount(IHandle handle, DataRow headIn) {
        // The corp number is part of the key so each company gets its own cache entry, and the
        // method-name prefix keeps the entries of different methods apart.
        final String keyName = "getPurCount." + handle.getCorpNo();
        final String key = MemoryBuffer.buildObjectKey(this.getClass(), keyName, 10);

        // 获取基础数据
        String dataInRedis = null;
        // try-with-resources hands the connection back right after the read, and a second
        // connection is taken later for the write, so none is held while the SQL runs.
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = jedis.get(key);
        }
        // 优先使用redis内的数据
        DataSet dataSet = new DataSet();
        // A cache hit needs both non-empty text and at least one parsed row. Missing, expired or
        // empty entries fall through to the database.
        if (!Utils.isEmpty(dataInRedis)) {
            dataSet.setJson(dataInRedis);
            if (dataSet.size() > 0)
                return dataSet.setState(1);
        }
        // 再从数据库获取
        Datetime now = new Datetime();
        MysqlQuery sql = new MysqlQuery(handle);
        // count(*) without group by always yields one row with column num, even when nothing
        // matches, so the JSON cached below always passes the size check on the next call.
        sql.add("select count(*) num from %s", "PurH");
        // Counts PurH heads dated from the first to the last day of the current month with Status_
        // greater than 0.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .between("TBDate_", now.toMonthBof(), now.toMonthEof()) //
                .gt("Status_", 0) //
                .build();
        sql.openReadonly();

        // 把sql结果放入redis
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = sql.json();
            // After setex, calls within the next 120 seconds are answered from Redis without
            // touching MySQL.
            jedis.setex(key, TIMEOUT_2_MINUTES, dataInRedis);
        }
        // The MysqlQuery itself is returned as the DataSet, with state 1 marking success.
        return sql.setState(1);
    }

    @Description(value = "待审核请购单（半年）")
    public DataSet getWaitPurCount(IHandle handle, DataRow headIn) {
        final String keyName = "getWaitPurCount." + handle.getCorpNo();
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
        sql.add("select count(*) num from %s as ph ", "PurH");
        // The window starts at the first day of the month five months back and ends at the last
        // moment of the current month: six calendar months. Unlike the other counts, heads with
        // Status_ 0 are included (greater than -1).
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof().toDayStart(),
                        now.toMonthEof().toDayEnd()) //
                .gt("ph.Status_", -1) //
                .build();
        // 存在未审核的明细
        sql.add("and (exists(select Approval_ from PurB where CorpNo_='%s' and CorpNo_=ph.CorpNo_ and TBNo_=ph.TBNo_ and Approval_=0))",
                handle.getCorpNo());

        sql.openReadonly();
        // 把sql结果放入redis
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = sql.json();
            jedis.setex(key, TIMEOUT_2_MINUTES, dataInRedis);
        }
        return sql.setState(1);
    }

    @Description(value = "在线采购订单(当天)")
    public DataSet getOnlinePurCount(IHandle handle, DataRow headIn) {
        final String keyName = "getOnlinePurCount." + handle.getCorpNo();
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
        sql.add("select count(*) num from %s", "TranDEH");
        // Counts today's TranDEH heads, from day start to day end, with Status_ greater than 0.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .between("TBDate_", now.toDayStart(), now.toDayEnd()) //
                .gt("Status_", 0).build();
        sql.openReadonly();
        // 把sql结果放入redis
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = sql.json();
            jedis.setex(key, TIMEOUT_2_MINUTES, dataInRedis);
        }
        return sql.setState(1);
    }

    @Description(value = "进货退回单 (当天)")
    public DataSet getReturnPurCount(IHandle handle, DataRow headIn) {
        final String keyName = "getReturnPurCount." + handle.getCorpNo();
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
        sql.add("select count(*) num from %s", "TranA2H");
        // Counts today's TranA2H heads whose TB_ equals the name of TBType.BG. No status filter is
        // applied.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .between("TBDate_", now.toDayStart(), now.toDayEnd()) //
                .eq("TB_", TBType.BG.name()) //
                .build();
        sql.openReadonly();
        // 把sql结果放入redis
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = sql.json();
            jedis.setex(key, TIMEOUT_2_MINUTES, dataInRedis);
        }
        return sql.setState(1);
    }

    @Description(value = "采购供应商汇总")
    public DataSet getSupPurCount(IHandle handle, DataRow headIn) {
        final String keyName = "getSupPurCount." + handle.getCorpNo();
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
        sql.add("select count(*) num from %s", "supinfo");
        // Counts supplier rows with Disable_ false. There is no date window, so the figure covers
        // all active suppliers of the company.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .eq("Disable_", false) //
                .build();
        sql.openReadonly();
        // 把sql结果放入redis
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = sql.json();
            jedis.setex(key, TIMEOUT_2_MINUTES, dataInRedis);
        }
        return sql.setState(1);
    }

    @Description(value = "采购单数汇总(按年)")
    public DataSet getStatisPurSum(IHandle handle, DataRow headIn) {
        final String keyName = "getStatisPurSum." + handle.getCorpNo();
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
        // Both helpers query the database every time the summary misses the cache. Their results
        // are cached only inside this merged set.
        DataSet statisPurCount = this.getStatisPurCount(handle, headIn);
        DataSet onlineStatisPur = this.getOnlineStatisPur(handle, headIn);
        final int months = 6;
        DataSet result = new DataSet();
        // Builds six rows oldest first (i = 5 down to 0), each with date_ as yyyyMM of now minus i
        // months and num 0. Months without any orders therefore still appear.
        for (int i = months - 1; i >= 0; i--)
            result.append().setValue("date_", now.inc(Datetime.DateType.Month, -i).cut(Datetime.DateType.Day).format("yyyyMM"))
                    .setValue("num", 0);

        result.first();
        // Example: if a month has 3 PurH heads and 2 TranDEH heads, num becomes 0 + 3 + 2 = 5. A
        // month found in neither set stays 0.
        while (result.fetch()) {
            // locate matches on the yyyyMM text, which works because both helpers format TBDate_
            // with the same '%Y%m' pattern.
            if (statisPurCount.locate("date_", result.getString("date_")))
                result.setValue("num", result.getInt("num") + statisPurCount.getInt("num"));

            if (onlineStatisPur.locate("date_", result.getString("date_")))
                result.setValue("num", result.getInt("num") + onlineStatisPur.getInt("num"));
        }

        // 把sql结果放入redis
        try (Jedis jedis = JedisFactory.getJedis()) {
            dataInRedis = result.json();
            jedis.setex(key, TIMEOUT_2_MINUTES, dataInRedis);
        }
        return result.setState(1);
    }

    @Description(value = "采购单数(按年)")
    public DataSet getStatisPurCount(IHandle handle, DataRow headIn) {
        Datetime now = new Datetime();
        final int months = 6;
        MysqlQuery sql = new MysqlQuery(handle);
        // The %% pairs become single % when the table name is substituted for %s, leaving MySQL's
        // '%Y%m' pattern. group by 1 groups on that first select column.
        sql.add("select date_format(TBDate_, '%%Y%%m') as date_,count(*) num from %s", "PurH");
        // The range runs from the start of the first day five months back up to the current
        // moment, not to the end of the month.
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .between("TBDate_", now.inc(Datetime.DateType.Month, -months + 1).toMonthBof().toDayStart(),
                        now) //
                .gt("Status_", 0) //
                .build();

        sql.add("group by 1");
        sql.openReadonly();
        return sql.setState(1);
    }

    @Description(value = "下游在线采购汇总-按年")
    public DataSet getOnlineStatisPur(IHandle handle, DataRow headIn) {
        Datetime now = new Datetime();
        final int months = 6;
        MysqlQuery sql = new MysqlQuery(handle);
        // Same six-month window and per-month grouping as getStatisPurCount, applied to TranDEH
        // heads with Status_ greater than 0.
        sql.add("select date_format(TBDate_, '%%Y%%m') as date_,count(*) num from %s", "TranDEH");
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .between("TBDate_", now.inc(Datetime.DateType.Month, -months + 1).toMonthBof().toDayStart(),
                        now) //
                .gt("Status_", 0).build();

        sql.add("group by date_format(TBDate_, '%Y%m')");
        sql.openReadonly();
        return sql.setState(1);
    }

    @Description(value = "近半年每月进货数量")
    public DataSet countABPerMonth(IHandle handle, DataRow headIn) {
        String perfix = String.join(".", "countABPerMonth", handle.getCorpNo());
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
        // Sums SumNum_ per month, with ifnull turning a null quantity into 0, for final TranA2H
        // heads of type AB with Status_ 1.
        sql.add("select date_format(TBDate_,'%%Y%%m') as name_,sum(ifnull(SumNum_, 0)) as value_ from TranA2H", "TranA2H");
        sql.addWhere().eq("CorpNo_", handle.getCorpNo())//
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())//
                .eq("TB_", TBType.AB.name()) //
                .eq("Status_", 1).eq("Final_", 1) //
                .build();
        sql.add("group by name_");
        sql.openReadonly();
        // 补充最近6个月中缺少的月份
        for (int i = 5; i >= 0; i--) {
            Datetime date = now.inc(Datetime.DateType.Month, -i);
            // The lookup relies on getYearMonth producing the same text as the SQL name_ key.
            // Otherwise the month would be appended again as an extra zero row.
            if (sql.locate("name_", date.getYearMonth()))
                continue;
            sql.append().setValue("name_", date.getYearMonth()).setValue("value_", 0);
        }
        // Filled-in months are appended at the end, so sorting by name_ puts all six rows back
        // into chronological order before caching.
        sql.setSort("name_");
        // 写入缓存
        try (Jedis jedis = JedisFactory.getJedis()) {
            json = sql.json();
            jedis.setex(key, TIMEOUT_2_MINUTES, json);
        }
        return sql.setOk();
    }
}
