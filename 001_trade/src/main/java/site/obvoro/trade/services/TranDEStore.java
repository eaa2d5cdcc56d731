/*
 * Holds one DE bill (also used for OE), its header from TranDEH and its lines from TranDEB ordered
 * by It_, in batch-save queries scoped to the current company. The open guard allows one bill per
 * instance. save delegates to the inherited saveTotalled with both queries. The store returns
 * TranDESave and TranDEProcess objects bound to itself, and they read its queries by index.
 */
package site.obvoro.trade.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBSaveOperate;
import site.obvoro.common.core.other.TBStatusOperate;
import site.obvoro.common.core.other.TBStore;

/**
 * 在线采购单（DE，表 TranDEH/TranDEB）：下游客户向本帐套下的订单；在线订货单（OE）亦存于此二表
 */
@Description("在线采购单")
@Component
@Scope("prototype")
public class TranDEStore extends TBStore {
    // 单头 cdsTranH
    private MysqlQuery cdsTranH;
    // 单身 cdsTranB
    private MysqlQuery cdsTranB;

    @Override
    public int open(String tbNo) {
        // One open per instance. TranDESave depends on this, since append and modify each call
        // open.
        if (this.cdsTranH != null) {
            throw new RuntimeException("不允许打开多次！");
        }
        cdsTranH = new MysqlQuery(this);
        cdsTranH.setBatchSave(true);
        cdsTranB = new MysqlQuery(this);
        cdsTranB.setBatchSave(true);

        cdsTranH.add("select * from %s", "TranDEH");
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();

        cdsTranB.add("select * from %s", "TranDEB");
        cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.open();

        // The order of registration sets the indexes: TranDEProcess and TranDESave read
        // getQuery(0) as the header and getQuery(1) as the lines.
        this.addQuery(cdsTranH).addQuery(cdsTranB);
        // A count of 0 tells TranDESave.modify that the bill does not exist.
        return cdsTranH.size();
    }

    @Override
    public void save() {
        saveTotalled(cdsTranH, cdsTranB);
    }

    @Override
    public TBSaveOperate getSaveOperate(CustomService owner) {
        // Each call returns a new operation sharing this store, so its opened queries and its
        // single-open limit apply to them all.
        return new TranDESave(this, owner);
    }

    @Override
    public TBStatusOperate getStatusOperate() {
        return new TranDEProcess(this);
    }
}
