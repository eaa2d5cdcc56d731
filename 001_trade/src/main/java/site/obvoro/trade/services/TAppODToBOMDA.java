/*
 * Lists one part's unfinished material-demand rows (MakeListB, Finish_ 0) in order-number order,
 * each tagged with the part's total current stock.
 */
package site.obvoro.trade.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.bo.GetStockTotal;

/**
 * 订单物料需求转请购
 */
@Component
@Scope("prototype")
public class TAppODToBOMDA extends CustomService {

    /** 商品（PartCode_）在各订单未结案的物料需求（MakeListB），附当前库存 CurStock_ */
    public boolean DownloadMakelistB() {
        String partCode = dataIn().head().getString("PartCode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "MakeListB");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", partCode).eq("Finish_", 0).build();
        ds.add("order by OrdNo_");
        ds.openReadonly();
        // Stock is fetched once and written to every row as CurStock_, so all rows show the same
        // corp-wide total, not an amount set aside per order.
        double stock = GetStockTotal.getStockNum(this, getCorpNo(), partCode);
        while (ds.fetch())
            ds.setValue("CurStock_", stock);
        dataOut().appendDataSet(ds);
        return true;
    }
}
