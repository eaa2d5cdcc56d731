/*
 * Backfills PartStock for one account set. An anti-join finds PartInfo codes that have no
 * PartStock row, and a second query receives one zero-stock row per code. All inserts commit in
 * one transaction, and then the set and the count are returned.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.Partstock;

/**
 * 仓库商品：为帐套中尚无库存记录的商品补齐默认的库存记录
 */
@Component
@Scope("prototype")
public class ApiPartStock implements site.obvoro.trade.api.ApiPartStock {

    /**
     * 为帐套 corpNo（为空时为当前帐套）中尚无 PartStock 记录的商品补上库存为 0 的记录，单头 AppendNum_ 为补上的笔数
     */
    @Override
    public DataSet appendDefault(IHandle handle, String corpNo) {
        // A null or empty corpNo falls back to the caller's own account set.
        String corp = Utils.isEmpty(corpNo) ? handle.getCorpNo() : corpNo;
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery parts = new MysqlQuery(handle);
            parts.add("select pi.Code_ from %s pi", "PartInfo");
            // The left join with "ps.Code_ is null" keeps only parts that lack a stock row, so a
            // second run adds nothing for parts already filled in.
            parts.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", Partstock.TABLE);
            parts.add("where pi.CorpNo_='%s' and ps.Code_ is null", Utils.safeString(corp));
            parts.openReadonly();
            MysqlQuery stock = new MysqlQuery(handle);
            stock.setMaximum(0);
            stock.add("select * from %s", Partstock.TABLE);
            stock.open();
            while (parts.fetch()) {
                stock.append();
                stock.setValue("CorpNo_", corp);
                stock.setValue("Code_", parts.getString("Code_"));
                stock.setValue("Stock_", 0);
                stock.post();
            }
            // If an exception escapes before this point, the try-with-resources closes the
            // transaction without reaching commit.
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("CorpNo_", corp);
            // The count equals the number of codes the anti-join found: for example, three parts
            // without stock rows give three appended rows and AppendNum_ 3.
            dataOut.head().setValue("AppendNum_", parts.size());
            return dataOut.setOk();
        }
    }
}
