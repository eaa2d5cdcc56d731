/*
 * Records customer receipts and reads the monthly receivable book. save writes a draft ARCashH
 * header and its ARCashB lines under a newly generated AR number in one transaction. update_status
 * changes a receipt's status; when BillStatus.change returns a nonzero factor, it posts that
 * factor times OriAmount_ to ActualAmount_ of the customer's monthly AR row, through UpdateManager
 * with PaidBook. getARInfo2 reads the same book through MonthBook. Paid is the value object that
 * carries one receipt amount from update_status to PaidBook.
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
import site.obvoro.common.core.other.IBookData;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.ARAPAmountBook;

/**
 * 收款单：单头 ARCashH（TB_ 为 AR，对象 ObjCode_），单身 ARCashB
 */
@Component
@Scope("prototype")
public class TAppTranAR extends CustomService {

    /**
     * 客户 CusCode_ 在年月 YM_ 的应收月结（ARAPamount，TB_ 为 AR）
     */
    public boolean getARInfo2() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("CusCode_"));
        // With YM_ given, the range is that one month, so ym and ymTo are equal. Otherwise YMFrom_
        // and YMTo_ bound it: YMFrom_ 202401 and YMTo_ 202403 pass 202401 and 202403 to
        // MonthBook.open.
        String ym = headIn.hasValue("YM_") ? headIn.getString("YM_") : headIn.getString("YMFrom_");
        String ymTo = headIn.hasValue("YM_") ? ym : headIn.getString("YMTo_");
        dataOut().appendDataSet(MonthBook.open(this, "AR", headIn.getString("CusCode_"), ym, ymTo));
        return true;
    }

    /**
     * 新增收款单（草稿）：head 为单头资料（ObjCode_、TBDate_、Currency_、ExRate_、OriAmount_、Amount_ 等），每行一笔单身
     * （It_、Amount_、Subject_）；传回单头，各单身带单号 TBNo_
     */
    public boolean save() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("收款对象不允许为空！", !headIn.hasValue("ObjCode_"));
        try (Transaction tx = new Transaction(this)) {
            // The number is generated inside the transaction, so the header and lines written
            // below share it and are discarded together if anything throws before commit.
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.AR);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            // The query is opened on the new number only so that append and post write to ARCashH
            // with its columns.
            cdsTranH.add("select * from %s", "ARCashH");
            cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();
            cdsTranH.append();
            // All head fields except UID_ are copied first. The fixed values set afterwards then
            // override anything the caller sent under the same names.
            for (String field : headIn.fields().names()) {
                if (!"UID_".equals(field))
                    cdsTranH.setValue(field, headIn.getValue(field));
            }
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TB_", TBType.AR.name());
            cdsTranH.setValue("TBNo_", tbNo);
            // TBDate_ defaults to today only when the caller left it empty.
            if (!headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", new FastDate());
            // Status_ is stored as the enum's ordinal, so the stored numbers depend on the
            // declaration order of TBStatusEnum.
            cdsTranH.setValue("Status_", TBStatusEnum.未生效.ordinal());
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("AppUser_", getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "ARCashB");
            cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();
            // Rewinds the input before the fetch loop so that each body row is written once.
            dataIn.first();
            while (dataIn.fetch()) {
                cdsTranB.append();
                for (String field : dataIn.fields().names()) {
                    if (!"UID_".equals(field))
                        cdsTranB.setValue(field, dataIn.getValue(field));
                }
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // It_ is replaced by the input row's record number, so lines are numbered in input
                // order whatever It_ the caller sent.
                cdsTranB.setValue("It_", dataIn.recNo());
                cdsTranB.post();
            }
            tx.commit();
            // The output is filled after commit from the posted buffers, so it carries the
            // generated TBNo_ and the defaults set above.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
        }
        return true;
    }

    /**
     * 变更收款单 TBNo_ 的状态为 Status_：未生效→已生效（冲减客户应收）、已生效→未生效（还原应收）、未生效→已作废
     */
    public boolean update_status() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("收款单号不允许为空！", "".equals(tbNo));
        TBStatusEnum newStatus = headIn.getEnum("Status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "ARCashH");
            cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();
            // A missing receipt stops here, before any row or balance is touched.
            DataValidateException.stopRun(String.format("收款单 %s 不存在！", tbNo), cdsTranH.eof());
            TBStatusEnum status = cdsTranH.getEnum("Status_", TBStatusEnum.class);
            // The returned factor multiplies OriAmount_ for the ledger. For example, factor 1 with
            // OriAmount_ 500 posts 500 and factor -1 posts -500. A factor of 0 skips the ledger
            // entirely.
            double amount = BillStatus.change(tbNo, status, newStatus);
            cdsTranH.edit();
            cdsTranH.setValue("Status_", newStatus.ordinal());
            // Final_ is true only for 已生效, and Final_ is the flag that TradeBook and TAppYMDSale
            // filter receipts on.
            cdsTranH.setValue("Final_", newStatus == TBStatusEnum.已生效);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // The header is posted before the ledger update within the same transaction, so an
            // exception in um.execute skips commit for both.
            cdsTranH.post();
            if (amount != 0) {
                UpdateManager um = new UpdateManager(this);
                um.addBook(new PaidBook());
                // The ledger month comes from the receipt's TBDate_ and the customer from
                // ObjCode_, not from the time the status changes.
                um.add(new Paid(cdsTranH.getFastDate("TBDate_"), cdsTranH.getString("ObjCode_"),
                        cdsTranH.getString("Currency_"), amount * cdsTranH.getDouble("OriAmount_")));
                um.execute();
            }
            tx.commit();
        }
        return true;
    }

    /** 客户的一笔收款（负数为还原） */
    private static class Paid implements IBookData {
        private final FastDate date;
        private final String cusCode;
        private final String currency;
        private final double amount;

        Paid(FastDate date, String cusCode, String currency, double amount) {
            this.date = date;
            this.cusCode = cusCode;
            this.currency = currency;
            this.amount = amount;
        }
    }

    /** 收款计入应收月结的 ActualAmount_ */
    private static class PaidBook extends ARAPAmountBook {
        @Override
        protected String tb() {
            return TBType.AR.name();
        }

        @Override
        public boolean accept(IBookData data) {
            return data instanceof Paid;
        }

        @Override
        public void update(IBookData data) {
            Paid item = (Paid) data;
            // The month of the receipt date plus TB_, ObjCode_ and Currency_ pick the row. The
            // amount is added to ActualAmount_, so a later reversal with the negative amount
            // cancels it.
            addAmount(item.date.getYearMonth(), new Object[] { "TB_", tb(), "ObjCode_", item.cusCode, "Currency_",
                    item.currency }, "ActualAmount_", item.amount);
        }
    }
}
