/*
 * Holds one online order bill (OC), its header from TranOCH and its lines from TranOCB, for the
 * current company. A store is entered either through open, which loads an existing number, or
 * through createHead, which creates a new OC number, opens empty queries on it and appends a draft
 * header. Both paths go through openQuery under the same guard, so an instance handles one bill.
 * Saving goes to the inherited saveTotalled, and the save and status operations are TranOCSave and
 * TranOCProcess bound to this store.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBSaveOperate;
import site.obvoro.common.core.other.TBStatusOperate;
import site.obvoro.common.core.other.TBStore;

@Description("网单")
@Component
@Scope("prototype")
public class TranOCStore extends TBStore {
    // 单头 cdsTranH
    private MysqlQuery cdsTranH;
    // 单身 cdsTranB
    private MysqlQuery cdsTranB;

    @Override
    public int open(String tbNo) {
        // The same guard is in createHead, so calling either one after the other also throws.
        if (this.cdsTranH != null) {
            throw new RuntimeException("不允许打开多次！");
        }
        openQuery(tbNo);
        // 0 means no header exists for the number.
        return cdsTranH.size();
    }

    /**
     * 新增网单：取得新单号，单头加入一笔草稿记录（尚未写入，由 save 写入）
     */
    public MysqlQuery createHead() {
        if (this.cdsTranH != null) {
            throw new RuntimeException("不允许打开多次！");
        }
        // The number is created before the queries open, so they load no rows and the appended
        // header becomes the only one.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.OC);
        openQuery(tbNo);
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", getCorpNo());
        cdsTranH.setValue("TB_", TBType.OC.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("TOriAmount_", 0);
        // Each new bill gets its own GUID in ID_.
        cdsTranH.setValue("ID_", Utils.newGuid());
        cdsTranH.setValue("AppUser_", getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // The caller gets the header query itself and can set further fields and add lines before
        // calling save.
        return cdsTranH;
    }

    /**
     * This loads lines without an order by, unlike the DA and DE stores.
     */
    private void openQuery(String tbNo) {
        cdsTranH = new MysqlQuery(this);
        cdsTranH.setBatchSave(true);
        cdsTranB = new MysqlQuery(this);
        cdsTranB.setBatchSave(true);

        cdsTranH.add("select * from %s", "TranOCH");
        SqlWhere whereH = cdsTranH.addWhere();
        whereH.eq("CorpNo_", getCorpNo());
        whereH.eq("TBNo_", tbNo);
        whereH.build();
        cdsTranH.open();

        cdsTranB.add("select * from %s", "TranOCB");
        SqlWhere whereB = cdsTranB.addWhere();
        whereB.eq("CorpNo_", getCorpNo());
        whereB.eq("TBNo_", tbNo);
        whereB.build();
        cdsTranB.open();

        // Registration order makes query 0 the header and query 1 the lines.
        this.addQuery(cdsTranH).addQuery(cdsTranB);
    }

    /**
     * 保存网单，单头金额 TOriAmount_ 为单身金额合计
     */
    @Override
    public void save() {
        saveTotalled(cdsTranH, cdsTranB);
    }

    @Override
    public TBSaveOperate getSaveOperate(CustomService owner) {
        // Each call returns a new save operation sharing this store's opened queries.
        return new TranOCSave(this, owner);
    }

    @Override
    public TBStatusOperate getStatusOperate() {
        return new TranOCProcess(this);
    }
}
