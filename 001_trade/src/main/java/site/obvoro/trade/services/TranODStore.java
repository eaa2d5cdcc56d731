/*
 * Loads one sales order as a header query on OrdH and a detail query on OrdB, both filtered by the
 * current corporation and document number, and writes both back in one transaction. open must run
 * once before save or either getter, and a second open on the same instance throws. Requests for
 * the save and status operations are refused with an exception.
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

@Description("销售订单")
@Component
@Scope("prototype")
public class TranODStore extends TBStore {

    /**
     * Header rows; stays null until open runs, and a non-null value is what makes a second open
     * throw.
     */
    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;

    @Override
    public int open(String tbNo) {
        if (cdsTranH != null)
            throw new RuntimeException("不允许打开多次！");

        cdsTranH = new MysqlQuery(this);
        cdsTranH.setBatchSave(true);
        cdsTranB = new MysqlQuery(this);
        cdsTranB.setBatchSave(true);
        cdsTranH.add("select * from %s ", "OrdH");
        cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", quoteText(getCorpNo()), quoteText(tbNo));
        cdsTranH.open();

        cdsTranB.add("select * from %s ", "OrdB");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", quoteText(getCorpNo()), quoteText(tbNo));
        cdsTranB.open();
        // Both queries are handed to the base store, header first and then detail.
        addQuery(cdsTranH).addQuery(cdsTranB);
        // The header row count is returned, so 0 means no order with that number exists for this
        // corporation.
        return cdsTranH.size();
    }

    @Override
    public void save() {
        // Header and detail are saved inside one transaction; if either save throws, commit is
        // skipped.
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

    public MysqlQuery getTranH() {
        return cdsTranH;
    }

    public MysqlQuery getTranB() {
        return cdsTranB;
    }

    /**
     * Backslashes are doubled and single quotes turned into two quotes before the text is put into
     * the SQL literal, so O'Neil becomes O''Neil.
     */
    private static String quoteText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
