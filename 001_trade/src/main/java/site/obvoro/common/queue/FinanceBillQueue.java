package site.obvoro.common.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.queue.AbstractObjectQueue;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;

/**
 * Base of the queues that make and undo the finance bills of a bill that came into force or was
 * cancelled, after its own transaction: a receipt or payment (ARCashH/ARCashB, APCashH/APCashB)
 * for what was paid with it, or a line of a receivables or payables statement
 * (crbillh/crbillb, cpbillh/cpbillb) for its amount. The queued row is the bill's header as its
 * service gives it back: TBNo_ (the bill, or on cancelling the finance bill), SrcNo_ (on
 * cancelling, the bill), TB_, CusCode_ or SupCode_, Amount_, PayAmount_; the action is in _action_.
 */
abstract class FinanceBillQueue extends AbstractObjectQueue<DataRow> {
    /**
     * The action goes in _action_. Any value but CREATE is handled as a cancel.
     */
    static final String CREATE = "创建";
    static final String CANCEL = "作废";

    /**
     * The row is copied first, so adding _action_ leaves the caller's row unchanged.
     */
    void push(IHandle handle, DataRow row, String action) {
        DataRow data = new DataRow();
        data.copyValues(row);
        data.setValue("_action_", action);
        appendToLocal(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, DataRow row) {
        // Create or cancel and all their writes share one transaction. An exception skips the
        // commit, so no part of the work is committed.
        try (Transaction tx = new Transaction(handle)) {
            if (CREATE.equals(row.getString("_action_")))
                create(handle, row);
            else
                cancel(handle, row);
            tx.commit();
        }
        // A finished job always returns true, and a failure reaches the caller as an exception.
        return true;
    }

    protected abstract void create(IHandle handle, DataRow row);

    protected abstract void cancel(IHandle handle, DataRow row);

    /** The bill of the row: SrcNo_ when given, else TBNo_. */
    static String srcNo(DataRow row) {
        // When cancelling, SrcNo_ names the bill and TBNo_ names the finance bill. When creating,
        // TBNo_ is the bill itself.
        return row.hasValue("SrcNo_") ? row.getString("SrcNo_") : row.getString("TBNo_");
    }

    /** The amount of the bill, read from its header when the row does not carry it. */
    static double billAmount(IHandle handle, DataRow row) {
        if (row.hasValue("Amount_"))
            return row.getDouble("Amount_");
        // The header table depends on the bill type: BC reads TranB1H, AB and BG read TranA2H, and
        // every other type reads TranB2H. A missing header gives 0.
        String table = switch (TBType.of(row.getString("TB_"))) {
            case BC -> "TranB1H";
            case AB, BG -> "TranA2H";
            default -> "TranB2H";
        };
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Amount_ from %s", table);
        query.add("where CorpNo_=%s and TBNo_=%s", SqlWhere.quote(handle.getCorpNo()), SqlWhere.quote(srcNo(row)));
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("Amount_");
    }

    /** A receipt (AR) or payment (AP) in force, of what was paid with the bill. */
    static void createCash(IHandle handle, DataRow row, TBType tb, String tableH, String tableB, String objCode) {
        // Nothing is made when PayAmount_ is 0.
        double amount = row.getDouble("PayAmount_");
        if (amount == 0)
            return;
        String srcNo = srcNo(row);
        String tbNo = BuildTBNo.CreateOfTB(handle, tb);
        Datetime now = new Datetime();
        MysqlQuery head = new MysqlQuery(handle);
        // The query opens empty on purpose, only to get the columns for appending a new row.
        head.add("select * from %s where 1=0", tableH);
        head.open();
        head.append();
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("TB_", tb.name());
        head.setValue("TBNo_", tbNo);
        // The bill's date and currency are used when present, otherwise now and CNY. ExRate_ is 1,
        // so OriAmount_ equals Amount_.
        head.setValue("TBDate_", row.hasValue("TBDate_") ? row.getDatetime("TBDate_") : now);
        head.setValue("ObjCode_", objCode);
        head.setValue("Currency_", row.hasValue("Currency_") ? row.getString("Currency_") : "CNY");
        head.setValue("ExRate_", 1);
        head.setValue("OriAmount_", amount);
        head.setValue("Amount_", amount);
        head.setValue("Remark_", String.format("单据 %s 自动%s", srcNo, tb.title()));
        // Status_ 1 marks the bill as in force. cancelCash looks only for this status and sets it
        // to 3.
        head.setValue("Status_", 1);
        head.setValue("Final_", true);
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("AppDate_", now);
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("UpdateDate_", now);
        head.post();

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s where 1=0", tableB);
        body.open();
        body.append();
        body.setValue("CorpNo_", handle.getCorpNo());
        body.setValue("TBNo_", tbNo);
        body.setValue("It_", 1);
        // cancelCash finds this receipt or payment through SrcNo_ on this single line.
        body.setValue("SrcNo_", srcNo);
        body.setValue("Subject_", srcNo);
        body.setValue("Amount_", amount);
        body.setValue("BillAmount_", amount);
        body.post();
    }

    /** Voids the receipts or payments in force that were made of the bill. */
    static void cancelCash(IHandle handle, DataRow row, TBType tb, String tableH, String tableB) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.* from %s h", tableH);
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableB);
        // Only headers of this type that are still in force are touched. Every one made of the
        // bill is voided, but its lines stay as they were.
        query.add("where h.CorpNo_=%s and h.TB_=%s and b.SrcNo_=%s and h.Status_=1", SqlWhere.quote(handle.getCorpNo()),
                SqlWhere.quote(tb.name()), SqlWhere.quote(srcNo(row)));
        query.open();
        while (query.fetch()) {
            query.edit();
            query.setValue("Status_", 3);
            query.setValue("Final_", false);
            query.setValue("UpdateUser_", handle.getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.post();
        }
    }

    /**
     * Puts the bill on a statement of the customer or supplier: the statement named in the row's
     * TBNo_ when it is not the bill itself, else a new one.
     */
    static void createStatement(IHandle handle, DataRow row, TBType tb, String tableH, String tableB,
            String objCode) {
        String srcNo = srcNo(row);
        double amount = billAmount(handle, row);
        String corpNo = SqlWhere.quote(handle.getCorpNo());
        // A TBNo_ is taken as the target statement only when the row also has SrcNo_. Otherwise
        // the name is empty.
        String billNo = row.hasValue("SrcNo_") ? row.getString("TBNo_") : "";
        Datetime now = new Datetime();
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", tableH);
        head.add("where CorpNo_=%s and TBNo_=%s", corpNo, SqlWhere.quote(billNo));
        head.open();
        // A new statement is made when none is named, when the name is the bill itself, or when no
        // such statement exists. Otherwise the bill's amount is added to the named one, e.g. 500 +
        // 120 = 620.
        if (Utils.isEmpty(billNo) || billNo.equals(srcNo) || head.eof()) {
            billNo = BuildTBNo.CreateOfTB(handle, tb);
            head.append();
            head.setValue("CorpNo_", handle.getCorpNo());
            head.setValue("TBNo_", billNo);
            head.setValue("TBDate_", now);
            head.setValue("ObjCode_", objCode);
            head.setValue("Amount_", amount);
            head.setValue("Remark_", String.format("单据 %s 自动%s", srcNo, tb.title()));
            head.setValue("Status_", 1);
            head.setValue("Final_", true);
            head.setValue("AppUser_", handle.getUserCode());
            head.setValue("AppDate_", now);
        } else {
            head.edit();
            head.setValue("Amount_", head.getDouble("Amount_") + amount);
        }
        head.post();

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", tableB);
        body.add("where CorpNo_=%s and TBNo_=%s order by It_", corpNo, SqlWhere.quote(billNo));
        body.open();
        // The new line number is the count of lines plus one, e.g. three lines give It_ 4.
        int it = body.size() + 1;
        body.append();
        body.setValue("CorpNo_", handle.getCorpNo());
        body.setValue("TBNo_", billNo);
        body.setValue("It_", it);
        body.setValue("SrcNo_", srcNo);
        body.setValue("Amount_", amount);
        body.setValue("Final_", true);
        body.post();
    }

    /** Takes the bill off its statements; a statement left without lines is removed. */
    static void cancelStatement(IHandle handle, DataRow row, String tableH, String tableB) {
        String corpNo = SqlWhere.quote(handle.getCorpNo());
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", tableB);
        // This finds the bill's lines on every statement, not just one.
        body.add("where CorpNo_=%s and SrcNo_=%s", corpNo, SqlWhere.quote(srcNo(row)));
        body.open();
        // There is no fetch here: each pass deletes the current line and goes on with the lines
        // that remain.
        while (!body.eof()) {
            String billNo = body.getString("TBNo_");
            double amount = body.getDouble("Amount_");
            body.delete();
            MysqlQuery head = new MysqlQuery(handle);
            head.add("select * from %s", tableH);
            head.add("where CorpNo_=%s and TBNo_=%s", corpNo, SqlWhere.quote(billNo));
            head.open();
            // When the statement header is gone, only the line is removed.
            if (head.eof())
                continue;
            MysqlQuery rest = new MysqlQuery(handle);
            rest.add("select TBNo_ from %s", tableB);
            rest.add("where CorpNo_=%s and TBNo_=%s", corpNo, SqlWhere.quote(billNo));
            rest.openReadonly();
            // A statement with no lines left is deleted. Otherwise its amount drops by the line,
            // e.g. 620 - 120 = 500.
            if (rest.eof()) {
                head.delete();
            } else {
                head.edit();
                head.setValue("Amount_", head.getDouble("Amount_") - amount);
                head.post();
            }
        }
    }

}
