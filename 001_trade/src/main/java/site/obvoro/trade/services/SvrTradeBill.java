/*
 * Lists and opens drop-ship web orders kept in TradeMall for the current company. Each order is
 * joined with its upstream order header in TranOCH, which is held under the supplier's company
 * SupCorpNo_. search returns a filtered list, and download returns one order's header plus its
 * upstream lines.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 电商订单对账：本公司代发的网单（TradeMall）及其分成金额
 */
@Component
@Scope("prototype")
public class SvrTradeBill extends CustomService {

    /** 已发货或已确认收货的代发网单；Receiving_ 为上游网单的收货状态，可选 */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select tm.TBNo_,tm.SupCorpNo_,tm.MarAmount_,tm.IsPay_,h.TBDate_,h.TOriAmount_,h.ManageNo_ from %s tm", "TradeMall");
        ds.add("inner join %s h on h.CorpNo_=tm.SupCorpNo_ and h.TBNo_=tm.TBNo_", "TranOCH");
        // Status_ 2 or 4 selects the shipped or receipt-confirmed orders; the eq given only
        // h.Receiving_ relies on the head passed to addWhere for its value.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("tm.CorpNo_", getCorpNo()).in("tm.Status_", new Object[]{2, 4}).eq("h.Receiving_");
        // TBDate_To is read whenever TBDate_From is present, and its end of day closes the range.
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        // The two likes are grouped with AND(), so the text may match either the order number or
        // ManageNo_ while the other conditions still apply.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("tm.TBNo_", text, SqlWhere.LinkOptionEnum.All).or().like("h.ManageNo_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.TBDate_,tm.TBNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 一张代发网单（TBNo_、SupCorpNo_）：单头于 head，单身为上游网单各笔 */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.*,tm.SupCorpNo_,tm.MarAmount_,tm.IsPay_ from %s tm", "TradeMall");
        ds.add("inner join %s h on h.CorpNo_=tm.SupCorpNo_ and h.TBNo_=tm.TBNo_", "TranOCH");
        ds.addWhere().eq("tm.CorpNo_", getCorpNo()).eq("tm.SupCorpNo_", headIn.getString("SupCorpNo_"))
                .eq("tm.TBNo_", headIn.getString("TBNo_")).build();
        ds.openReadonly();
        // No row for this company, supplier and number ends with an error that names the order.
        DataValidateException.stopRun(String.format("网单 %s 不存在！", headIn.getString("TBNo_")), ds.eof());
        dataOut().head().copyValues(ds.current());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select b.*,p.ReadmeUrl_ from %s b", "TranOCB");
        body.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        // Lines are read under the supplier's company, where the order lives; ReadmeUrl_ comes
        // from the supplier's PartInfo and is null when the part has no row there.
        body.addWhere().eq("b.CorpNo_", headIn.getString("SupCorpNo_")).eq("b.TBNo_", headIn.getString("TBNo_")).build();
        body.add("order by b.It_");
        body.openReadonly();
        dataOut().appendDataSet(body);
        return true;
    }
}
