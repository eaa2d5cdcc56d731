/*
 * Reads link cards between a supplier company and a customer company from s_link_card for other
 * services. Each method builds a read-only MysqlQuery from the request head and returns it marked
 * ok: either the supplier's effective cards, or the one card of a given pair.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 互联卡查询：上游帐套（SupCode_）与下游帐套（CusCode_）之间的互联卡，存于 s_link_card
 */
@Component
public class ApiLinkCard implements IService {
    public static final String TABLE = "s_link_card";

    /**
     * 上游帐套 SupCorpNo_ 已生效的互联卡，每张一行（CusCode_ 为下游帐套），可由 MaxRecord_ 限制笔数
     */
    public DataSet getLinkBySupCode(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        // Cards whose Final_ is not true are left out.
        ds.addWhere().eq("SupCode_", headIn.getString("SupCorpNo_")).eq("Final_", true).build();
        // Oldest application first, so a MaxRecord_ limit keeps the earliest cards.
        ds.add("order by AppDate_");
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 上游帐套 SupCorpNo_ 与下游帐套 CusCorpNo_ 之间的互联卡（Final_ 是否生效、PartUpload_ 是否开放商品附件）
     */
    public DataSet getLinkCard(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("SupCode_", headIn.getString("SupCorpNo_")).eq("CusCode_", headIn.getString("CusCorpNo_")).build();
        // At most one row comes back; no order is given, so it is simply the first row the
        // database returns.
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 上游帐套 SupCode_ 与下游帐套 CusCode_ 之间的互联卡，Type_ 为卡别（2 为红卡），DownCusCode_ 为上游所用的客户代码
     */
    public DataSet validateCusCorpNo(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Type_ repeats CardType_ alongside every column of the table.
        ds.add("select *,CardType_ as Type_ from %s", TABLE);
        ds.addWhere().eq("SupCode_", headIn.getString("SupCode_")).eq("CusCode_", headIn.getString("CusCode_")).build();
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.setOk();
    }
}
