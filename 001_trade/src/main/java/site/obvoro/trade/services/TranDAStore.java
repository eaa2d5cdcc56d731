/*
 * Loads one purchase bill for the current company, its header from PurH and its lines from PurB
 * ordered by It_. Both are held in batch-save queries and registered on the store. save writes the
 * header, then the lines, inside one Transaction. open must run once before save. The save and
 * status operations throw here instead of returning an object.
 */
package site.obvoro.trade.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBSaveOperate;
import site.obvoro.common.core.other.TBStatusOperate;
import site.obvoro.common.core.other.TBStore;

/**
 * 采购订单与委外采购单（DA、DB，表 PurH/PurB）
 */
@Description("采购订单")
@Component
@Scope("prototype")
public class TranDAStore extends TBStore {
    // 单头 cdsTranH
    private MysqlQuery cdsTranH;
    // 单身 cdsTranB
    private MysqlQuery cdsTranB;

    @Override
    public int open(String tbNo) {
        // Only cdsTranH is checked, so this guard allows just one open per instance. A later call
        // would replace both queries after the first pair was already added.
        if (this.cdsTranH != null) {
            throw new RuntimeException("不允许打开多次！");
        }
        cdsTranH = new MysqlQuery(this);
        cdsTranH.setBatchSave(true);
        cdsTranB = new MysqlQuery(this);
        cdsTranB.setBatchSave(true);

        cdsTranH.add("select * from %s", "PurH");
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();

        cdsTranB.add("select * from %s", "PurB");
        cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.open();

        this.addQuery(cdsTranH).addQuery(cdsTranB);
        // Returns the number of header rows found; 0 means no bill with this number exists for the
        // company.
        return cdsTranH.size();
    }

    @Override
    public void save() {
        // If either save throws, commit is skipped and the transaction is closed by
        // try-with-resources.
        try (Transaction tx = new Transaction(this)) {
            cdsTranH.save();
            cdsTranB.save();
            tx.commit();
        }
    }

    @Override
    public TBSaveOperate getSaveOperate(CustomService owner) {
        throw new RuntimeException("暂不支持此操作");
    }

    @Override
    public TBStatusOperate getStatusOperate() {
        throw new RuntimeException("暂不支持此操作");
    }
}
