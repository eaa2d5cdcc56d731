/*
 * Produces two dashboard statistics for the caller's corporation. The first is the daily count of
 * sales orders over the last seven days. The second is the five top-level product classes with the
 * highest sales amount over the current month and the five months before it. Each method first
 * reads a JSON copy from Redis and returns it when present; otherwise it queries MySQL, stores the
 * result with a two-minute expiry and returns it with state 1. The cache key includes the
 * corporation number, so corporations never share cached results.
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
 * 销售管理统计
 */
@Component
@Scope("prototype")
@Description(value = "销售管理统计")
public class SvrTOrdStatis implements IService {
    /**
     * The expiry is given in seconds, as Jedis setex expects.
     */
    private static final int TIMEOUT_2_MINUTES = 2 * 60;

    /**
     * 近7天每天的销售订单笔数（未作废）：date_（yyyy-MM-dd）、ord_total_
     */
    @Description(value = "销售订单笔数(近7天)")
    public DataSet getOrdTotal(IHandle handle, DataRow headIn) {
        final String key = MemoryBuffer.buildObjectKey(this.getClass(), "getOrdTotal." + handle.getCorpNo(), 10);
        DataSet cache = readCache(key);
        if (cache != null)
            return cache;

        Datetime now = new Datetime();
        // from is the start of the day six days ago, so together with today the range covers seven
        // calendar days.
        Datetime from = now.inc(Datetime.DateType.Day, -6).toDayStart();
        MysqlQuery sql = new MysqlQuery(handle);
        // The doubled %% keeps the date pattern intact through the %s substitution of the table
        // name.
        sql.add("select date_format(TBDate_,'%%Y-%%m-%%d') as date_, count(*) as ord_total_ from %s", "OrdH");
        sql.addWhere().eq("CorpNo_", handle.getCorpNo()) //
                .eq("TB_", TBType.OD.name()) //
                .between("TBDate_", from, now.toDayEnd()) //
                .gt("Status_", -1) //
                .build();
        sql.add("group by date_format(TBDate_,'%Y-%m-%d')");
        sql.openReadonly();

        // 没有订单的日期补 0
        DataSet dataSet = new DataSet();
        // Example: if the query returns rows for only two of the seven days, the other five are
        // appended with ord_total_ 0, so the output always has seven rows in date order.
        for (int i = 0; i < 7; i++) {
            String date = from.inc(Datetime.DateType.Day, i).format("yyyy-MM-dd");
            int total = sql.locate("date_", date) ? sql.getInt("ord_total_") : 0;
            dataSet.append().setValue("date_", date).setValue("ord_total_", total);
        }
        writeCache(key, dataSet);
        return dataSet.setState(1);
    }

    /**
     * 近半年销售金额排名前五的商品大类（已生效的销售单）：name_、amount_
     */
    @Description(value = "商品大类销售金额排名(近半年)")
    public DataSet getClassRankByBCAmount(IHandle handle, DataRow headIn) {
        final String key = MemoryBuffer.buildObjectKey(this.getClass(), "getClassRankByBCAmount." + handle.getCorpNo(), 10);
        DataSet cache = readCache(key);
        if (cache != null)
            return cache;

        Datetime now = new Datetime();
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select pi.Class1_ as name_, sum(b.OriAmount_) as amount_ from %s h", "TranB1H");
        sql.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        sql.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        sql.addWhere().eq("h.CorpNo_", handle.getCorpNo()) //
                .eq("h.TB_", TBType.BC.name()) //
                .eq("h.Status_", 1) //
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof().toDayStart(),
                        now.toMonthEof().toDayEnd()) //
                .build();
        sql.add("group by pi.Class1_");
        sql.add("order by amount_ desc");
        sql.setMaximum(5);
        sql.openReadonly();

        DataSet dataSet = new DataSet();
        while (sql.fetch()) {
            // Items with an empty Class1_ form one group, shown under the name (未分类).
            String name = Utils.isEmpty(sql.getString("name_")) ? "(未分类)" : sql.getString("name_");
            dataSet.append().setValue("name_", name).setValue("amount_", sql.getDouble("amount_"));
        }
        writeCache(key, dataSet);
        return dataSet.setState(1);
    }

    private DataSet readCache(String key) {
        String json;
        try (Jedis jedis = JedisFactory.getJedis()) {
            json = jedis.get(key);
        }
        if (Utils.isEmpty(json))
            return null;
        DataSet dataSet = new DataSet();
        dataSet.setJson(json);
        // An empty cached set counts as a miss, so an empty result such as a class ranking with no
        // sales is queried again on each call.
        return dataSet.size() > 0 ? dataSet.setState(1) : null;
    }

    private void writeCache(String key, DataSet dataSet) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            // setex stores the JSON together with its 120-second expiry in one command.
            jedis.setex(key, TIMEOUT_2_MINUTES, dataSet.json());
        }
    }
}
