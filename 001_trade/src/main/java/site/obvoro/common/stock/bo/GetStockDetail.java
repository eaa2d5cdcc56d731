/*
 * Reads stock per warehouse from StockNum. Each read takes the row with the latest YM_ for the
 * part and warehouse in the handle's account set.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 商品分仓库存（表 StockNum 最近一个月的结存）
 */
public class GetStockDetail {

    /**
     * 商品在仓别 cwCode 的库存数
     */
    public static double getStockNum(IHandle handle, String partCode, String cwCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Stock_ from %s", "StockNum");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("CWCode_", cwCode).build();
        query.add("order by YM_ desc");
        // Together with the descending order on YM_, this keeps only the latest month. When there
        // is no row at all, the method returns 0.
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("Stock_");
    }

    /**
     * 商品在仓别 cwCode 的可用数：分仓库存，但不超过商品的总可用库存
     */
    public static double getAvaiNum(IHandle handle, String partCode, String cwCode) {
        double stock = getStockNum(handle, partCode, cwCode);
        // For example, 40 in the warehouse against 25 available overall gives 25. A negative total
        // available passes through unchanged.
        return Math.min(stock, GetStockTotal.getAvaiNum(handle, handle.getCorpNo(), partCode));
    }
}
