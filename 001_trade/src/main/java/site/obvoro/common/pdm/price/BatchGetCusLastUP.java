/*
 * Reads the latest deal unit price OriUP_ for one customer and part from PartCusNewUP, under the
 * handle's corporation, and wraps it in a small result object.
 */
package site.obvoro.common.pdm.price;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 客户商品的最新成交单价（PartCusNewUP）
 */
public class BatchGetCusLastUP {
    private double oriUP;

    /**
     * Runs one read-only query per call. When no row matches, oriUP keeps its default of 0, so a
     * missing row looks the same as a zero price.
     */
    public static BatchGetCusLastUP getCusLastUP(IHandle handle, String cusCode, String partCode) {
        BatchGetCusLastUP result = new BatchGetCusLastUP();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select OriUP_ from %s", "PartCusNewUP");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", cusCode).eq("PartCode_", partCode).build();
        query.openReadonly();
        if (!query.eof())
            result.oriUP = query.getDouble("OriUP_");
        return result;
    }

    public double getOriUP() {
        return oriUP;
    }
}
