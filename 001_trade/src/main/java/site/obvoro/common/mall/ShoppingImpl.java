/*
 * Keeps one t_shopping row per company, user and document type, holding the draft number being
 * edited and its item count. Every method builds its query through open, scoped to the handle's
 * company and user. write inserts or updates that row, read and delete act on it, getNewest takes
 * the latest write across all types, and getShopPage turns a record into its edit URL.
 */
package site.obvoro.common.mall;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.purchase.ShoppingRecord;

/**
 * 用户的购物车：每种单据记住当前正在编辑的草稿单号与商品笔数（表 t_shopping）
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ShoppingImpl extends Handle {
    private static final String TABLE = "t_shopping";

    /**
     * A null tb leaves out the type filter, so all of the user's rows match, as getNewest needs.
     */
    private MysqlQuery open(String tb) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", TABLE);
        var where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode());
        if (tb != null)
            where.eq("TB_", tb);
        where.build();
        return query;
    }

    /**
     * 记下单别 tb 当前的草稿单号与商品笔数
     */
    public void write(ITBConfig tb, String tbNo, int num) {
        MysqlQuery query = open(tb.name());
        query.open();
        // If there is no row yet for this type, a new one is added with its key columns; otherwise
        // the first row found is overwritten.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("UserCode_", getUserCode());
            query.setValue("TB_", tb.name());
        } else {
            query.edit();
        }
        query.setValue("TBNo_", tbNo);
        query.setValue("Num_", num);
        // getNewest orders by this time, so every write makes this draft the newest.
        query.setValue("UpdateTime_", new Datetime());
        query.post();
    }

    /**
     * 单别 tb 当前的草稿；没有时零售（BE、CashBE）为尚未开单的 BE0000，其它单别为 null
     */
    public ShoppingRecord read(ITBConfig tb) {
        MysqlQuery query = open(tb.name());
        query.openReadonly();
        if (query.eof())
            return tb == TBType.BE || tb == TBType.CashBE ? new ShoppingRecord(tb.name(), "BE0000") : null;
        return new ShoppingRecord(query.getString("TB_"), query.getString("TBNo_"));
    }

    /**
     * 单别 tb 的当前草稿为 tbNo 时，将其移出购物车
     */
    public void delete(ITBConfig tb, String tbNo) {
        MysqlQuery query = open(tb.name());
        query.open();
        // The stored number must equal tbNo, so deleting an older draft leaves a newer one in
        // place.
        if (!query.eof() && query.getString("TBNo_").equals(tbNo))
            query.delete();
    }

    /**
     * 最近写入的草稿，没有时为 null
     */
    public ShoppingRecord getNewest() {
        MysqlQuery query = open(null);
        query.add("order by UpdateTime_ desc");
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            return null;
        return new ShoppingRecord(query.getString("TB_"), query.getString("TBNo_"));
    }

    /**
     * 草稿单据的修改页面
     */
    public String getShopPage(ShoppingRecord record) {
        String url = TBType.of(record.getTb()).detailUrl();
        // Without a detail page the URL falls back to TFrmTran plus the type; for example, type XY
        // gives TFrmTranXY.modify?tbNo=...
        if (Utils.isEmpty(url))
            url = String.format("TFrmTran%s.modify", record.getTb());
        return String.format("%s?tbNo=%s", url, record.getTbNo());
    }
}
