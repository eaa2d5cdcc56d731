/*
 * Reads a single PartStock column for a part in a given account set, which need not be the
 * handle's own. An empty result reads as 0.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 商品总库存（表 PartStock）
 */
public class GetStockTotal {

    /**
     * 帐套 corpNo 中商品的库存数
     */
    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        return read(handle, corpNo, partCode, "Stock_");
    }

    /**
     * 帐套 corpNo 中商品的可用库存（库存减订单未交）
     */
    public static double getAvaiNum(IHandle handle, String corpNo, String partCode) {
        return read(handle, corpNo, partCode, "AvaiStock_");
    }

    /**
     * The field is formatted straight into the select list. Only the two methods above call read,
     * and they pass only Stock_ or AvaiStock_.
     */
    private static double read(IHandle handle, String corpNo, String partCode, String field) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", field, "PartStock");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", partCode).build();
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble(field);
    }
}
