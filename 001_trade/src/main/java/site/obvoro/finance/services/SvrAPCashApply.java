/*
 * Builds a draft payment request from selected purchase-order lines. createDAtoPF first takes a
 * new number from newTBNo. Then, inside one transaction, it looks up each selected PurH/PurB line,
 * copies it into apcashapplyb and checks that every line has the same supplier. Last, it writes
 * the apcashapplyh head with the summed amount and commits. newTBNo keeps a counter per company
 * and month in BuildTBNo's table, under a lock named after BuildTBNo.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;

/**
 * 付款申请单：单头 apcashapplyh（TB_ 为 PF），单身 apcashapplyb（来源采购单 SrcNo_、SrcIt_）
 */
@Component
public class SvrAPCashApply implements IService {

    /**
     * 以所选的采购单单身（每行 TBNo_、It_，须为同一供应商）建立付款申请单（草稿）；传回单号 TBNo_
     */
    public DataSet createDAtoPF(IHandle handle, DataSet dataIn) throws DataValidateException {
        // An empty selection is rejected before any number is taken.
        DataValidateException.stopRun("请选择要生成付款申请单的采购记录！", dataIn.eof());
        String tbNo = newTBNo(handle);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s", "apcashapplyb");
            // Filtering on the new number makes this query the buffer that each copied line is
            // appended to and posted through.
            cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();
            // A null supCode marks that no line has been read yet. The head's supplier and
            // currency both come from the first line found.
            String supCode = null;
            String currency = "";
            double total = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                MysqlQuery pur = new MysqlQuery(handle);
                pur.add("select h.SupCode_,h.Currency_,b.* from %s h", "PurH");
                pur.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
                pur.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", dataIn.getString("TBNo_"))
                        .eq("b.It_", dataIn.getInt("It_")).build();
                pur.openReadonly();
                // Each selected TBNo_/It_ pair must exist as a PurB line of the calling company,
                // or the whole run stops.
                DataValidateException.stopRun(String.format("采购单 %s-%s 不存在！", dataIn.getString("TBNo_"),
                        dataIn.getString("It_")), pur.eof());
                if (supCode == null) {
                    supCode = pur.getString("SupCode_");
                    currency = pur.getString("Currency_");
                }
                // A later line with another supplier stops the run, and commit is never reached.
                // Currency is taken only from the first line.
                DataValidateException.stopRun("请勾选相同供应商的单据进行此操作！", !supCode.equals(pur.getString("SupCode_")));
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", handle.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // It_ follows the row's position in the input. The purchase line's own number goes
                // to SrcIt_.
                cdsTranB.setValue("It_", dataIn.recNo());
                cdsTranB.setValue("SrcNo_", pur.getString("TBNo_"));
                cdsTranB.setValue("SrcIt_", pur.getInt("It_"));
                cdsTranB.setValue("PartCode_", pur.getString("PartCode_"));
                cdsTranB.setValue("Desc_", pur.getString("Desc_"));
                cdsTranB.setValue("Spec_", pur.getString("Spec_"));
                cdsTranB.setValue("Unit_", pur.getString("Unit_"));
                cdsTranB.setValue("Num_", pur.getDouble("Num_"));
                cdsTranB.setValue("OriUP_", pur.getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", pur.getDouble("OriAmount_"));
                cdsTranB.setValue("Remark_", pur.getString("Remark_"));
                cdsTranB.post();
                // The total adds the unrounded line amounts. Rounding happens once, on the head.
                total += pur.getDouble("OriAmount_");
            }

            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select * from %s", "apcashapplyh");
            cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();
            cdsTranH.append();
            cdsTranH.setValue("CorpNo_", handle.getCorpNo());
            cdsTranH.setValue("TB_", "PF");
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("TBDate_", new FastDate());
            cdsTranH.setValue("SupCode_", supCode);
            cdsTranH.setValue("Currency_", currency);
            // Rounded to two decimals, so a total of 33.333 is stored as 33.33.
            cdsTranH.setValue("TOriAmount_", Utils.roundTo(total, -2));
            // Status_ 0 with Final_ false leaves the request as an unconfirmed draft.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("AppUser_", handle.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", handle.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // Commit comes only after every line and the head are posted, so a failed check leaves
            // none of them committed.
            tx.commit();
        }
        // The caller gets back only the new document number.
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }

    /** 付款申请单号：PF 加年月（yyMM）加 5 位流水，流水与其他单别同记于 s_tbno（CorpNo_、Prefix_、MaxNo_） */
    private String newTBNo(IHandle handle) throws DataValidateException {
        // The prefix is PF plus yyMM, so each month has its own Prefix_ row and its count starts
        // again from 1.
        String prefix = "PF" + new Datetime().format("yyMM");
        // The lock covers one company plus prefix and uses the same lock name as BuildTBNo. Two
        // requests for the same month therefore cannot read the same MaxNo_. If the lock is not
        // granted, the run stops with the locker's message.
        try (Locker lock = new Locker(BuildTBNo.class.getSimpleName(), handle.getCorpNo() + "." + prefix)) {
            DataValidateException.stopRun(lock.message(), !lock.requestLock("取单号", 5000));
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", BuildTBNo.TABLE);
            query.add("where CorpNo_=%s and Prefix_=%s", SqlWhere.quote(handle.getCorpNo()), SqlWhere.quote(prefix));
            query.open();
            int seq;
            // The first number of a month inserts the counter row with 1. Later numbers add 1 to
            // MaxNo_ and update the row.
            if (query.eof()) {
                seq = 1;
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("Prefix_", prefix);
            } else {
                seq = query.getInt("MaxNo_") + 1;
                query.edit();
            }
            query.setValue("MaxNo_", seq);
            query.post();
            // The sequence is zero-padded to five digits, so 7 gives the prefix followed by 00007.
            // Above 99999 the format simply prints more digits.
            return prefix + String.format("%05d", seq);
        }
    }
}
