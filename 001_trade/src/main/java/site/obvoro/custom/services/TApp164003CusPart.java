/*
 * Returns a customer's rows from t_cus_part_spec, sorted by part code, optionally narrowed to one
 * part.
 */
package site.obvoro.custom.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 客户商品的包装规格：t_cus_part_spec 每个客户（CusCode_）每个商品（PartCode_）一行
 */
@Component
@Scope("prototype")
public class TApp164003CusPart extends CustomService {
    public static final String TABLE = "t_cus_part_spec";

    /**
     * 客户 CusCode_（及商品 PartCode_）的包装规格
     */
    public boolean download() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", TABLE);
        // Unlike PartCode_, CusCode_ is not checked with hasValue and is always added to the
        // filter.
        SqlWhere where = ds.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("PartCode_"))
            where.eq("PartCode_", headIn.getString("PartCode_"));
        where.build();
        ds.add("order by PartCode_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
