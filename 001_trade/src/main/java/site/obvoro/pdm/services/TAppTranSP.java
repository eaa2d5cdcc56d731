/*
 * Read-only lookups over promotion packages: a header in TranSPH joined to detail lines in
 * TranSPB, always within the current company. Download and GetSupSPDetail return one package as a
 * header plus ordered lines built by body(). searchSP and GetSPPartScanBarcode start from
 * effective(), which yields the lines of confirmed packages valid today for a customer. They then
 * append their own filters and the ordering before opening.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.bo.GetStockTotal;

/**
 * 促销包（单头 TranSPH：促销类型 SPType_ 0 单项打折、其他为组合，适用客户 CusCode_ 为空时不限，期间 BeginDate_~EndDate_；
 * 单身 TranSPB：商品、数量、标准价、促销价、赠品 IsSpare_）
 */
@Component
@Scope("prototype")
public class TAppTranSP extends CustomService {

    /** 一个促销包（TBNo_）：单头于 head，单身为各笔 */
    public boolean Download() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "TranSPH");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        // Unlike GetSupSPDetail, the header is found whether or not Final_ is set.
        DataValidateException.stopRun(String.format("促销包 %s 不存在！", tbNo), head.eof());
        dataOut().head().copyValues(head.current());
        // The lines come from body() in It_ order.
        dataOut().appendDataSet(body(getCorpNo(), tbNo));
        // Each output line is stamped with the header's SPType_, so callers can read the type per
        // line without consulting the header.
        while (dataOut().fetch())
            dataOut().setValue("SPType_", head.getInt("SPType_"));
        return true;
    }

    /** 客户（CusCode_）可用的促销包单身：促销类型 SPType_、商品类别、查询条件；附库存 Stock_ */
    public boolean searchSP() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = effective(headIn.getString("CusCode_"));
        // SPType_ defaults to 0 (single-item discount) when not given, so combination packages
        // appear only when that type is asked for explicitly.
        ds.add("and h.SPType_=%s", SqlWhere.quote(headIn.hasValue("SPType_") ? headIn.getInt("SPType_") : 0));
        if (headIn.hasValue("PartCode_"))
            ds.add("and b.PartCode_=%s", SqlWhere.quote(headIn.getString("PartCode_")));
        if (headIn.hasValue("SearchText_")) {
            // The text is wrapped in % on both sides and quoted once, then reused for all four
            // columns; e.g. SearchText_ ab matches any number, subject, part code or description
            // containing ab.
            String like = SqlWhere.quote("%" + headIn.getString("SearchText_") + "%");
            ds.add("and (h.TBNo_ like %s or h.Subject_ like %s or b.PartCode_ like %s or b.Desc_ like %s)", like, like, like, like);
        }
        // effective() leaves ordering to the caller, so it must be added after every filter.
        ds.add("order by h.TBNo_,b.It_");
        ds.openReadonly();
        // Stock is looked up once per line, so a part appearing in several packages is queried
        // several times.
        while (ds.fetch())
            ds.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), ds.getString("PartCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 扫描的商品（PartCode_）对客户（CusCode_）可用的促销单身 */
    public boolean GetSPPartScanBarcode() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = effective(headIn.getString("CusCode_"));
        // Only the scanned part's lines are kept, and the result may span several packages.
        ds.add("and b.PartCode_=%s", SqlWhere.quote(headIn.getString("PartCode_")));
        ds.add("order by h.TBNo_,b.It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 下游帐套（CusCorpNo_）查看本帐套的促销包（TBNo_）单身 */
    public boolean GetSupSPDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "TranSPH");
        // Only confirmed packages are visible to the downstream company, and the lines here are
        // not stamped with SPType_.
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("Final_", true).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format("促销包 %s 不存在！", tbNo), head.eof());
        dataOut().head().copyValues(head.current());
        dataOut().appendDataSet(body(getCorpNo(), tbNo));
        return true;
    }

    /**
     * Lines of one package in It_ order, opened read-only; the company is passed in explicitly
     * rather than read inside.
     */
    private MysqlQuery body(String corpNo, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranSPB");
        ds.addWhere().eq("CorpNo_", corpNo).eq("TBNo_", tbNo).build();
        ds.add("order by It_");
        ds.openReadonly();
        return ds;
    }

    /** 今日有效、适用于客户的促销包单身（未加 order by） */
    private MysqlQuery effective(String cusCode) {
        FastDate today = new FastDate();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,h.SPType_,h.Subject_,h.CusCode_ from %s h", "TranSPH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranSPB");
        // Dates are compared inclusively, so a package running from the 1st to the 10th is found
        // on both days. A header whose CusCode_ is null or empty applies to every customer;
        // otherwise it must equal cusCode exactly.
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Final_", true).lte("h.BeginDate_", today).gte("h.EndDate_", today)
                .add(String.format("(ifnull(h.CusCode_,'')='' or h.CusCode_=%s)", SqlWhere.quote(cusCode))).build();
        return ds;
    }
}
