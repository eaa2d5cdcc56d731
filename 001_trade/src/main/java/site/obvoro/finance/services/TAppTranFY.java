/*
 * Handles APDeptH documents typed FY, RA or RB. append writes a draft header and its APDeptB lines
 * under a new number of the type the caller names, in one transaction. update_status changes a
 * document's status. For RA and RB only, it also posts the signed OriAmount_ to the receivable of
 * the customer held in DeptCode_, through UpdateManager and ARAmountBook. FY documents only change
 * status.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.ar.ARAmountData;

/**
 * 费用单与应收调整单：单头 APDeptH（TB_ 为 FY、RA、RB；应收调整的客户为 DeptCode_），单身 APDeptB
 */
@Component
@Scope("prototype")
public class TAppTranFY extends CustomService {

    /**
     * 新增单据（草稿）：head 为单头资料（TB_ 单别、TBDate_、DeptCode_、Currency_、OriAmount_ 等），每行一笔单身；传回单号 TBNo_
     */
    public boolean append() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String tb = headIn.getString("TB_");
        DataValidateException.stopRun("单别不允许为空！", "".equals(tb));
        TBType tbType;
        // TBType.valueOf needs an exact, case-sensitive constant name, so "ra" is rejected while
        // "RA" passes.
        try {
            tbType = TBType.valueOf(tb);
        } catch (IllegalArgumentException e) {
            throw new DataValidateException(String.format("单别 %s 不正确！", tb));
        }
        try (Transaction tx = new Transaction(this)) {
            // The number series follows the validated type, and the transaction covers both header
            // and lines.
            String tbNo = BuildTBNo.CreateOfTB(this, tbType);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "APDeptH");
            cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();
            cdsTranH.append();
            // Head fields except UID_ are copied before the fixed values. TB_ is not reset
            // afterwards, so the stored type is the one validated above.
            for (String field : headIn.fields().names()) {
                if (!"UID_".equals(field))
                    cdsTranH.setValue(field, headIn.getValue(field));
            }
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TBNo_", tbNo);
            // TBDate_ defaults to today only when the caller left it empty.
            if (!headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", new FastDate());
            cdsTranH.setValue("Status_", TBStatusEnum.未生效.ordinal());
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("AppUser_", getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "APDeptB");
            cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();
            // Rewinds the input so that each body row is written once.
            dataIn.first();
            while (dataIn.fetch()) {
                cdsTranB.append();
                for (String field : dataIn.fields().names()) {
                    if (!"UID_".equals(field))
                        cdsTranB.setValue(field, dataIn.getValue(field));
                }
                // Only CorpNo_ and TBNo_ are forced on each line; It_ and the other columns keep
                // what the caller sent.
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.post();
            }
            tx.commit();
            // Only the stored header is returned, and it is copied after commit so that it
            // includes the generated TBNo_.
            dataOut().head().copyValues(cdsTranH.current());
        }
        return true;
    }

    /**
     * 变更单据 TBNo_ 的状态为 Status_：未生效→已生效、已生效→未生效、未生效→已作废；应收调整单生效时增（RA）减（RB）客户应收，
     * 撤销时还原
     */
    public boolean update_status() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        TBStatusEnum newStatus = headIn.getEnum("Status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "APDeptH");
            cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();
            // A missing document stops here before anything changes.
            DataValidateException.stopRun(String.format("单据 %s 不存在！", tbNo), cdsTranH.eof());
            // The factor from BillStatus.change decides whether, and in which direction, the
            // receivable moves; 0 means no ledger entry.
            int sign = BillStatus.change(tbNo, cdsTranH.getEnum("Status_", TBStatusEnum.class), newStatus);
            cdsTranH.edit();
            cdsTranH.setValue("Status_", newStatus.ordinal());
            cdsTranH.setValue("Final_", newStatus == TBStatusEnum.已生效);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // The header is posted first; if the ledger update below throws, commit is skipped for
            // both.
            cdsTranH.post();

            // TB_ is read from the stored header, not from the input.
            String tb = cdsTranH.getString("TB_");
            if (sign != 0 && ("RA".equals(tb) || "RB".equals(tb))) {
                // For example, sign 1 with OriAmount_ 200 gives 200, and sign -1 gives -200.
                double amount = sign * cdsTranH.getDouble("OriAmount_");
                UpdateManager um = new UpdateManager(this);
                um.addBook(new ARAmountBook());
                // The customer, date and currency are set on the entry returned by add before
                // execute runs.
                ARAmountData data = um.add(new ARAmountData());
                data.setCusCode(cdsTranH.getString("DeptCode_"));
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCurrency(cdsTranH.getString("Currency_"));
                // RA feeds AddAmount and RB feeds BackAmount with the same signed amount, so
                // undoing an RB posts a negative BackAmount.
                if ("RA".equals(tb))
                    data.setAddAmount(amount);
                else
                    data.setBackAmount(amount);
                um.execute();
            }
            tx.commit();
        }
        return true;
    }
}
