package site.obvoro.common.finance;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.core.AccBaseImpl;
import site.obvoro.common.finance.entity.TAccType;

/**
 * An accounting voucher built from a bill of the program: its lines are added one by one, and
 * saveToBook writes it, head to acctranh and lines to acctranb, when debits and credits balance.
 */
@Component
@Scope("prototype")
public class FinancialDocument extends Handle {
    public static final String TABLE_HEAD = "acctranh";
    public static final String TABLE_BODY = "acctranb";
    private String subject = "";
    /**
     * The bill type the voucher is numbered as. It is AC unless setTB changes it.
     */
    private String tb = TBType.AC.name();
    private FastDate tbDate = new FastDate();
    private String accNo = "";
    /**
     * Lines wait here until saveToBook writes them. The scope is prototype, so each getBean gives
     * a new voucher and the lines of two callers never mix.
     */
    private final List<Line> lines = new ArrayList<>();

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** Type of the bill the voucher is made from; the voucher is numbered as a bill of that type. */
    public void setTB(String tb) {
        this.tb = tb;
    }

    public void setTBDate(FastDate tbDate) {
        this.tbDate = tbDate;
    }

    /**
     * Adds a line.
     *
     * @param drCr      AccBaseImpl.accDr or AccBaseImpl.accCr
     * @param currency  currency of oriAmount; empty for the company's own
     * @param deptCode  department the line is booked to
     * @param objCode   accounting object the line is booked to
     * @param oriAmount amount in that currency
     */
    public void addRecord(int drCr, String accCode, double amount, String currency, String deptCode, String objCode,
            String desc, double oriAmount) {
        lines.add(new Line(drCr, accCode, amount, currency, deptCode, objCode, desc, oriAmount));
    }

    /** Writes the voucher with the status and kind given; false when it has no lines or does not balance. */
    public boolean saveToBook(int status, TAccType type) {
        double dr = 0;
        double cr = 0;
        for (Line line : lines) {
            // Any drCr other than accDr counts as a credit.
            if (line.drCr == AccBaseImpl.accDr)
                dr += line.amount;
            else
                cr += line.amount;
        }
        // Sums are rounded to cents before they are compared, so float noise still balances: 0.1 +
        // 0.2 gives 0.30000000000000004, which rounds to 0.3.
        dr = Utils.roundTo(dr, -2);
        cr = Utils.roundTo(cr, -2);
        // This check comes before a number is taken. An empty or unbalanced voucher uses up no
        // number and writes nothing.
        if (lines.isEmpty() || dr != cr)
            return false;

        // The number is taken only here, so getAccNo stays empty until a save gets this far.
        accNo = BuildTBNo.CreateOfTB(this, TBType.ofElse(tb, TBType.AC));
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", TABLE_HEAD);
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", accNo).build();
        head.open();
        head.append();
        head.setValue("CorpNo_", getCorpNo());
        head.setValue("TBNo_", accNo);
        head.setValue("TB_", tb);
        head.setValue("TBDate_", tbDate);
        // The type is stored as its ordinal, so reordering TAccType changes the meaning of rows
        // already saved.
        head.setValue("Type_", type.ordinal());
        head.setValue("Subject_", subject);
        // The head keeps the rounded sums, while the lines keep their amounts as given.
        head.setValue("DrAmount_", dr);
        head.setValue("CrAmount_", cr);
        head.setValue("Status_", status);
        head.setValue("AppUser_", getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.post();

        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", TABLE_BODY);
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", accNo).build();
        body.open();
        // Lines are numbered from 1, in the order they were added.
        int it = 0;
        for (Line line : lines) {
            body.append();
            body.setValue("CorpNo_", getCorpNo());
            body.setValue("TBNo_", accNo);
            body.setValue("It_", ++it);
            body.setValue("DrCr_", line.drCr);
            body.setValue("AccCode_", line.accCode);
            body.setValue("Amount_", line.amount);
            body.setValue("Currency_", line.currency);
            body.setValue("DeptCode_", line.deptCode);
            body.setValue("ObjCode_", line.objCode);
            body.setValue("Desc_", line.desc);
            body.setValue("OriAmount_", line.oriAmount);
            body.post();
        }
        // Lines are cleared after writing, so calling saveToBook again without new lines returns
        // false. accNo still holds the number written.
        lines.clear();
        return true;
    }

    /** Number of the voucher saveToBook wrote. */
    public String getAccNo() {
        return accNo;
    }

    private static class Line {
        private final int drCr;
        private final String accCode;
        private final double amount;
        private final String currency;
        private final String deptCode;
        private final String objCode;
        private final String desc;
        private final double oriAmount;

        Line(int drCr, String accCode, double amount, String currency, String deptCode, String objCode, String desc,
                double oriAmount) {
            this.drCr = drCr;
            this.accCode = accCode;
            this.amount = amount;
            this.currency = currency;
            this.deptCode = deptCode;
            this.objCode = objCode;
            this.desc = desc;
            this.oriAmount = oriAmount;
        }
    }

}
