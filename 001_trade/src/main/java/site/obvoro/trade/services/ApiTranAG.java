/*
 * Serves a supplier's account set that imports this set's return bill as its own sales return. One
 * query reads the TranA2H/TranA2B lines of bill TBNo_ for supplier SupCode_ and maps each part
 * code into the supplier set's PartInfo. It also attaches this set's latest final supply price for
 * that supplier and part. The rows are renamed into CusBG* fields and returned in line order.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 供上游帐套读取的销售退货来源：本帐套退回给供应商的进货退回单（BG）
 */
@Component
@Scope("prototype")
public class ApiTranAG implements IService {

    /**
     * 本帐套退回供应商（SupCode_，其帐套 SupCorpNo_）的进货退回单（TBNo_）之单身：CusBGNo_、CusBGIt_、本帐套料号
     * CusBGPartCode_，上游帐套中同料号存在时为 PartCode_，以及数量、赠品数量、退货单价 BGOriUP_ 与进货价 SupCDPrice
     */
    public DataSet Search_ImportFromCusBG(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        String supCorpNo = headIn.getString("SupCorpNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.SpareNum_,b.OriUP_,p.Code_ as SupPartCode_,");
        // Correlated subquery over this set's final supply bills (Final_=1) for the same supplier
        // that contain the part; the one with the latest TBDate_ gives OriUP_, and "limit 1" keeps
        // a single price.
        ds.add("(select s.OriUP_ from %s sh inner join %s s on sh.CorpNo_=s.CorpNo_ and sh.TBNo_=s.TBNo_", "PartSupplyH", "PartSupplyB");
        ds.add(" where sh.CorpNo_=h.CorpNo_ and sh.SupCode_=h.SupCode_ and s.PartCode_=b.PartCode_ and sh.Final_=1");
        ds.add(" order by sh.TBDate_ desc limit 1) as SupCDPrice from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        // The join is to the supplier set's PartInfo, so SupPartCode_ has no value when that set
        // has no part with the same code.
        ds.add("left join %s p on p.CorpNo_=%s and p.Code_=b.PartCode_", "PartInfo", SqlWhere.quote(supCorpNo));
        // Matching SupCode_ as well means a bill issued to another supplier yields no rows and
        // ends in the not-found error below.
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).eq("h.SupCode_", headIn.getString("SupCode_")).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        // Because the body is inner-joined, a head with no lines also counts as not found.
        DataValidateException.stopRun(String.format("退货单 %s 不存在！", tbNo), ds.eof());
        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            dataOut.append();
            dataOut.setValue("CusBGNo_", ds.getString("TBNo_"));
            dataOut.setValue("CusBGIt_", ds.getInt("It_"));
            dataOut.setValue("CusBGPartCode_", ds.getString("PartCode_"));
            // CusBGPartCode_ keeps this set's code, while PartCode_ carries the supplier set's
            // matching code, if any.
            dataOut.setValue("PartCode_", ds.getString("SupPartCode_"));
            dataOut.setValue("Num_", ds.getDouble("Num_"));
            dataOut.setValue("SpareNum_", ds.getDouble("SpareNum_"));
            dataOut.setValue("BGOriUP_", ds.getDouble("OriUP_"));
            dataOut.setValue("SupCDPrice", ds.getDouble("SupCDPrice"));
        }
        return dataOut.setOk();
    }
}
