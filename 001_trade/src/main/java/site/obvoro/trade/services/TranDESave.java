/*
 * Provides append and modify for the DE store, using this object's dataIn and dataOut. append
 * looks up the customer in cusinfo by code or by company and fills in whichever is missing. It
 * then creates a DE number, opens the store on it (so nothing is loaded), appends a draft header
 * with zero total and saves. modify opens an existing draft, deletes all its lines and rebuilds
 * them from the incoming rows, adding up a new header total before saving. Because
 * TranDEStore.open throws on a second call, each store instance supports one append or one modify.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBSaveOperate;

/**
 * 在线采购单（DE）与在线订货单（OE）的新增与保存：新增时给出客户帐套 CusCorpNo_（在线采购单，由客户帐套呼叫）或客户代码
 * CusCode_（在线订货单）；保存时以传入的单身取代原单身，并重算金额
 */
public class TranDESave extends CustomService implements TBSaveOperate {
    private final TranDEStore store;

    public TranDESave(TranDEStore store, CustomService owner) {
        init(owner, true);
        this.store = store;
    }

    @Override
    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        String cusCode = headIn.getString("CusCode_");
        // At least one of CusCorpNo_ and CusCode_ is needed. When both are given, CusCode_ decides
        // the lookup.
        DataValidateException.stopRun("客户不允许为空！", "".equals(cusCorpNo) && "".equals(cusCode));
        // 本帐套客户资料中此客户（VineCorp_ 为其帐套）的代码或帐套
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_,VineCorp_ from %s", "cusinfo");
        if ("".equals(cusCode))
            cdsCus.addWhere().eq("CorpNo_", getCorpNo()).eq("VineCorp_", cusCorpNo).build();
        else
            cdsCus.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", cusCode).build();
        cdsCus.openReadonly();
        // A missing customer is rejected only on the CusCode_ path.
        DataValidateException.stopRun("客户不存在！", !"".equals(cusCode) && cdsCus.eof());
        // Fills whichever customer field the caller left out from the matched cusinfo row.
        if ("".equals(cusCode))
            cusCode = cdsCus.getString("Code_");
        else
            cusCorpNo = cdsCus.getString("VineCorp_");

        // operator_, when present, replaces the session user as both AppUser_ and UpdateUser_.
        String appUser = headIn.hasValue("operator_") ? headIn.getString("operator_") : getUserCode();
        // The number is always created with TBType.DE, including when this operation comes from
        // the OE store.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.DE);
        // Opening on a number that was just created gives empty header and line queries for the
        // append below.
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", getCorpNo());
        cdsTranH.setValue("TB_", TBType.DE.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("CusCode_", cusCode);
        cdsTranH.setValue("CusCorpNo_", cusCorpNo);
        cdsTranH.setValue("CusType_", 0);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("Process_", 0);
        cdsTranH.setValue("TOriAmount_", 0);
        cdsTranH.setValue("AppUser_", appUser);
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateUser_", appUser);
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        store.save();
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    @Override
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        // store.open runs as this argument, so the bill is loaded before the check. A header count
        // of 0 means the number is unknown.
        DataValidateException.stopRun(String.format("单据 %s 不存在！", tbNo), store.open(tbNo) == 0);
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);
        // Only drafts (Status_ 0) are accepted. Both confirmed (1) and voided (-1) bills are
        // rejected.
        DataValidateException.stopRun("已确认的单据不可以进行修改保存！", cdsTranH.getInt("Status_") != 0);

        // 以传入的单身取代原单身
        cdsTranB.first();
        // Every existing line is deleted, so any line not sent again in dataIn is removed from the
        // bill.
        while (!cdsTranB.eof())
            cdsTranB.delete();
        double total = 0;
        DataSet dataIn = this.dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            // It_ takes dataIn's record number, so lines are renumbered in the order the rows
            // arrive, not by their old It_.
            cdsTranB.setValue("It_", dataIn.recNo());
            for (String field : new String[]{"PartCode_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_",
                    "Remark_", "SPNo_", "BoxSales_", "CouponCode_", "CouponIt_", "EntrustCode_"}) {
                // A field missing from the incoming rows is left unset on the new line rather than
                // copied as empty.
                if (dataIn.fields().exists(field))
                    cdsTranB.setValue(field, dataIn.getValue(field));
            }
            // A line counts as free when IsFree_ is set or the incoming SpareNum_ is above 0. E.g.
            // Num_ 3 with OriUP_ 10 gives OriAmount_ 30 when not free, and SpareNum_ 3 with
            // OriAmount_ 0 when free.
            boolean isFree = dataIn.getBoolean("IsFree_") || dataIn.getDouble("SpareNum_") > 0;
            // This overrides any SpareNum_ copied in the field loop above.
            cdsTranB.setValue("SpareNum_", isFree ? dataIn.getDouble("Num_") : 0);
            cdsTranB.setValue("OriAmount_", isFree ? 0 : Utils.roundTo(dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"), -2));
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // The header total adds up the posted line amounts, so it uses the rounded values.
            total += cdsTranB.getDouble("OriAmount_");
        }

        cdsTranH.edit();
        for (String field : new String[]{"Remark_", "ManageNo_"}) {
            // exists is used rather than hasValue, so an empty Remark_ or ManageNo_ that is sent
            // clears the header field. ReceiveDate_ below changes only when it is non-empty.
            if (headIn.exists(field))
                cdsTranH.setValue(field, headIn.getString(field));
        }
        if (headIn.hasValue("ReceiveDate_"))
            cdsTranH.setValue("ReceiveDate_", headIn.getFastDate("ReceiveDate_"));
        cdsTranH.setValue("TOriAmount_", total);
        cdsTranH.setValue("UpdateUser_", headIn.hasValue("operator_") ? headIn.getString("operator_") : getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        store.save();
        return true;
    }

}
