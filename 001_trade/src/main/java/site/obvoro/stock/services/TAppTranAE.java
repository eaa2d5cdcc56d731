/*
 * Returns every detail line of one stock-count bill, chosen by company and the head's TBNo_,
 * ordered by It_.
 */
package site.obvoro.stock.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 盘点单（AE，单身表 TranAEB：商品 PartCode_、仓别 CWCode_、盘点数量 NewStock_）
 */
@Component
@Scope("prototype")
public class TAppTranAE extends CustomService {

    /** 盘点单（TBNo_）的单身 */
    public boolean download() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranAEB");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", dataIn().head().getString("TBNo_")).build();
        // The order clause is added after build so that it follows the where clause.
        ds.add("order by It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
