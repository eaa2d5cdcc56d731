/*
 * Keeps per-line commission exclusion flags in t_commission_part for the lines stored in TranB1B.
 * download lists one order's lines with their current Exclude_ value and an IsFree_ flag.
 * freeProductExclude flags every line that has SpareNum_ above zero. appendExclude sets the flag
 * and cancelExclude clears it for the lines passed in dataIn. Each writer looks up the flag row by
 * company, order number, item and part code, then either appends a new row or edits the one found.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBNoNotFindException;

@Description("佣金排除设置")
@Component
@Scope("prototype")
public class SvrExcludeCommission extends CustomService {

    /**
     * The left join keeps lines that have no t_commission_part row yet, so their Exclude_ comes
     * back empty; the join matches on company, order and item only, not on part code.
     */
    public boolean download() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tBNo = headIn.getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("T.CorpNo_", getCorpNo());
        f.byField("T.TBNo_", tBNo);
        f.add("select t.UID_,t.CorpNo_,t.TBNo_,t.It_,t.Desc_,t.Spec_,t.PartCode_,t.Num_,");
        f.add("t.OriUP_,t.OriAmount_,t.Final_,t.CWCode_,cp.Exclude_,t.SpareNum_");
        f.add("from %s T", "TranB1B");
        f.add("left join %s cp on t.CorpNo_=cp.CorpNo_ and t.TBNo_=cp.TBNo_ and t.It_=cp.It_", "t_commission_part");
        f.setOrderText("order by T.It_");
        MysqlQuery cdsBCB = f.open();
        dataOut().appendDataSet(cdsBCB);
        // 设置是否为免费接样
        dataOut().first();
        // Marks each copied row as free when it has a spare quantity, so SpareNum_ 2 gives true
        // and 0 gives false.
        while (dataOut().fetch()) {
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
        }
        return true;
    }

    // 销售单全部免费接样,存在则排除
    public boolean freeProductExclude() {
        // Only lines with SpareNum_ above zero are visited, and each one gets Exclude_=1 through a
        // separate lookup on the flag table.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery bcB = new MysqlQuery(this);
        bcB.add("select * from %s", "TranB1B");
        bcB.add("where CorpNo_='%s' and TBNo_='%s' and SpareNum_>0", this.getCorpNo(), Utils.safeString(tbNo));
        bcB.open();
        while (bcB.fetch()) {
            String it = bcB.getString("It_");
            String partCode = bcB.getString("PartCode_");

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "t_commission_part");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
            ds.add("and It_='%s' and PartCode_='%s'", Utils.safeString(it), Utils.safeString(partCode));
            ds.open();

            // A new row gets both the App and Update stamps, while an existing row is only edited
            // here, so it keeps its previous UpdateUser_ and UpdateDate_.
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("TBNo_", tbNo);
                ds.setValue("It_", it);
                ds.setValue("PartCode_", partCode);
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.setValue("UpdateUser_", getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
            } else {
                ds.edit();
            }
            ds.setValue("Exclude_", 1);
            ds.post();
        }
        return true;
    }

    /**
     * Each input row must already be flagged with Exclude_=1, or stopRun throws with a message
     * naming the order, item and part; rows handled earlier in the loop have already gone through
     * post().
     */
    public boolean cancelExclude() throws DataValidateException {
        DataSet dataIn = this.dataIn();

        while (dataIn.fetch()) {
            // 单据号
            String tbNo = dataIn.getString("TBNo_");

            // 项次
            String it = dataIn.getString("It_");

            // 商品编码
            String partCode = dataIn.getString("PartCode_");

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "t_commission_part");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
            ds.add("and It_='%s' and PartCode_='%s' and Exclude_=1", Utils.safeString(it),
                    Utils.safeString(partCode));
            ds.open();
            DataValidateException.stopRun(String.format("销售单%s-%s 料号%s 尚未被设置为佣金排除商品，请重新选择", tbNo, it, partCode),
                    ds.eof());

            ds.edit();
            // Clearing writes false, and this edit also refreshes the update stamps.
            ds.setValue("Exclude_", false);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());

            ds.post();
        }
        return true;
    }

    // 追加排除
    public boolean appendExclude() {
        // Works like freeProductExclude but for the exact rows in dataIn, and refreshes the update
        // stamps whether the row is new or existing; the App stamps are set only when the row is
        // created.
        DataSet dataIn = this.dataIn();
        while (dataIn.fetch()) {
            // 单据号
            String tbNo = dataIn.getString("TBNo_");
            // 项次
            String it = dataIn.getString("It_");
            // 商品编码
            String partCode = dataIn.getString("PartCode_");

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "t_commission_part");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
            ds.add("and It_='%s' and PartCode_='%s'", Utils.safeString(it), Utils.safeString(partCode));
            ds.open();

            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("TBNo_", tbNo);
                ds.setValue("It_", it);
                ds.setValue("PartCode_", partCode);
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
            } else {
                ds.edit();
            }
            ds.setValue("Exclude_", true);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }
}
