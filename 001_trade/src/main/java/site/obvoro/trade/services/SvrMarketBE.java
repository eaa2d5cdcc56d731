/*
 * Looks up enabled items in PartInfo for the caller's corporation by one scanned code, matching it
 * against four code columns. It returns every matching row. An empty code or no match stops the
 * call with a validation error.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 超市收银
 */
@Component
@Scope("prototype")
public class SvrMarketBE extends CustomService {

    /** 依条码（Barcode_：商品条码、内部条码、外箱条码或料号）找出启用的商品 */
    public boolean getPartInfo() throws DataValidateException {
        String barcode = dataIn().head().getString("Barcode_");
        DataValidateException.stopRun("条码不允许为空！", barcode.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        // The corporation and Used_=1 conditions come first, and the four code comparisons are
        // joined by OR after AND().
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("Used_", 1);
        where.AND().eq("Barcode_", barcode).or().eq("IDCode_", barcode).or().eq("BoxCode_", barcode).or().eq("Code_", barcode);
        where.build();
        ds.openReadonly();
        DataValidateException.stopRun(String.format("条码 %s 没有对应的商品！", barcode), ds.eof());
        // More than one row can come back, for example when one item's Barcode_ equals another
        // item's Code_, and all of them are appended.
        dataOut().appendDataSet(ds);
        return true;
    }
}
