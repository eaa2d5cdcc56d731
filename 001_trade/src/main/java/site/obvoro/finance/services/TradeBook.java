/*
 * Builds the running account between the company and one customer (receivable) or supplier
 * (payable), optionally limited to one currency. detail gathers posted sales or purchase lines,
 * receipts or payments and, for receivables, RA and RB adjustments into one list, with debit
 * OriAmount_ and credit DaiAmount_. balanceBefore starts from the newest monthly ARAPamount row up
 * to the given month and adds detail from the month's start. history combines both into one row
 * per document with a running balance. The static helpers parse the input range and name the
 * document types.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/**
 * 客户应收、供应商应付的往来明细：销售与退货（TranB2H/TranB2B 之 BC、AG）、收款（ARCashH）、应收调整（APDeptH 之 RA、RB，
 * 对象为 DeptCode_）；进货与退回（TranA2H/TranA2B 之 AB、BG）、付款（APCashH）。期初余额取自月结 ARAPamount 的当月期初，
 * 加上当月起始日之前的往来
 */
class TradeBook {
    /** 应收（客户）或应付（供应商） */
    private final boolean receivable;
    private final IHandle handle;
    private final String objCode;
    /**
     * An empty currency applies no currency filter.
     */
    private final String currency;

    TradeBook(IHandle handle, boolean receivable, String objCode, String currency) {
        this.handle = handle;
        this.receivable = receivable;
        this.objCode = objCode;
        this.currency = currency;
    }

    /** 起始日期：yyyyMM、yyyy-MM 为当月首日，其余按日期解析 */
    static Datetime dateFrom(DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        // For example, "202403" or "2024-03" starts at the first day of that month at day start.
        return parse(headIn.getString("TBDate_From")).toDayStart();
    }

    /** 截止日期：yyyyMM、yyyy-MM 为当月末日，其余按日期解析，含当日 */
    static Datetime dateTo(DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));
        String text = headIn.getString("TBDate_To");
        Datetime date = parse(text);
        // A month given as text ends at the close of the month's last day; a full date ends at the
        // close of that day, so the day is included.
        return (isMonth(text) ? date.toMonthEof() : date).toDayEnd();
    }

    private static boolean isMonth(String text) {
        return text.matches("\\d{6}") || text.matches("\\d{4}-\\d{2}");
    }

    private static Datetime parse(String text) {
        if (text.matches("\\d{6}"))
            return new Datetime(text.substring(0, 4) + "-" + text.substring(4) + "-01");
        if (text.matches("\\d{4}-\\d{2}"))
            return new Datetime(text + "-01");
        // Any other text is left for Datetime to parse as it stands.
        return new Datetime(text);
    }

    /**
     * 期间内的往来明细，每行 TBDate_、TBNo_、TB_、TBName、It_、商品资料、借方 OriAmount_ 与贷方 DaiAmount_（增加、减少余额）；
     * billStatus 为 0 只取未对账、1 只取已对账的进退货单，为空不筛选
     */
    DataSet detail(Datetime from, Datetime to, String billStatus) {
        DataSet items = new DataSet();
        // 进销货明细
        MysqlQuery tran = new MysqlQuery(handle);
        tran.add("select H.TBDate_,H.TBNo_,H.TB_,H.ManageNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,B.Num_,B.OriUP_,");
        tran.add("B.OriAmount_,B.Remark_,pi.EnDesc_,pi.EnSpec_ from %s H", receivable ? "TranB2H" : "TranA2H");
        tran.add("inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", receivable ? "TranB2B" : "TranA2B");
        tran.add("left join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        SqlWhere where = tran.addWhere().eq("H.CorpNo_", handle.getCorpNo())
                .eq(receivable ? "H.CusCode_" : "H.SupCode_", objCode)
                .in("H.TB_", receivable ? new String[] { "BC", "AG" } : new String[] { "AB", "BG" })
                .eq("H.Status_", 1).between("H.TBDate_", from, to);
        if (!Utils.isEmpty(currency))
            where.eq("H.Currency_", currency);
        // "0" keeps documents whose BillNo_ is empty or null, and "1" keeps those with a non-empty
        // BillNo_. Any other value adds no filter.
        if ("0".equals(billStatus))
            where.AND().eq("H.BillNo_", "").or().isNull("H.BillNo_", true);
        else if ("1".equals(billStatus))
            where.neq("H.BillNo_", "");
        where.build();
        tran.openReadonly();
        while (tran.fetch()) {
            // Returns go to the credit side; for example, a sale line of 300 is debit 300 and a
            // return line of 300 is credit 300.
            boolean back = "AG".equals(tran.getString("TB_")) || "BG".equals(tran.getString("TB_"));
            items.append().current().copyValues(tran.current());
            items.setValue("TBName", name(tran.getString("TB_")));
            items.setValue("OriAmount_", back ? 0 : tran.getDouble("OriAmount_"));
            items.setValue("DaiAmount_", back ? tran.getDouble("OriAmount_") : 0);
        }
        // 收付款
        MysqlQuery cash = new MysqlQuery(handle);
        cash.add("select TBDate_,TBNo_,TB_,ManageNo_,Remark_,OriAmount_ from %s", receivable ? "ARCashH" : "APCashH");
        SqlWhere whereCash = cash.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", receivable ? "AR" : "AP")
                .eq("ObjCode_", objCode).eq("Final_", true).between("TBDate_", from, to);
        if (!Utils.isEmpty(currency))
            whereCash.eq("Currency_", currency);
        whereCash.build();
        cash.openReadonly();
        while (cash.fetch()) {
            items.append().current().copyValues(cash.current());
            // Header-only rows get It_ 0 so that the sort key is filled.
            items.setValue("It_", 0);
            items.setValue("TBName", name(cash.getString("TB_")));
            items.setValue("OriAmount_", 0);
            // Receipts and payments are credits, lowering the balance.
            items.setValue("DaiAmount_", cash.getDouble("OriAmount_"));
        }
        // 应收调整
        if (receivable) {
            MysqlQuery adj = new MysqlQuery(handle);
            adj.add("select TBDate_,TBNo_,TB_,ManageNo_,Remark_,OriAmount_ from %s", "APDeptH");
            SqlWhere whereAdj = adj.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TB_", new String[] { "RA", "RB" })
                    .eq("DeptCode_", objCode).eq("Final_", true).between("TBDate_", from, to);
            if (!Utils.isEmpty(currency))
                whereAdj.eq("Currency_", currency);
            whereAdj.build();
            adj.openReadonly();
            while (adj.fetch()) {
                // RA is a debit that raises the receivable, and RB is a credit that lowers it.
                boolean add = "RA".equals(adj.getString("TB_"));
                items.append().current().copyValues(adj.current());
                items.setValue("It_", 0);
                items.setValue("TBName", name(adj.getString("TB_")));
                items.setValue("OriAmount_", add ? adj.getDouble("OriAmount_") : 0);
                items.setValue("DaiAmount_", add ? 0 : adj.getDouble("OriAmount_"));
            }
        }
        // Sorting by date, number and line keeps each document's rows together, which history
        // relies on.
        items.setSort("TBDate_", "TBNo_", "It_");
        return items;
    }

    /** 日期 date 之前的余额：该月 ARAPamount 的期初（无则取之前最近月份的期末），加上当月首日至 date 之前的往来 */
    double balanceBefore(Datetime date) {
        // The month is compared as an integer, such as 202403.
        int ym = Integer.parseInt(date.getYearMonth());
        MysqlQuery book = new MysqlQuery(handle);
        book.add("select YM_,InitAmount_,EndAmount_ from %s", "ARAPamount");
        SqlWhere where = book.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", receivable ? "AR" : "AP")
                .eq("ObjCode_", objCode).lte("YM_", ym);
        if (!Utils.isEmpty(currency))
            where.eq("Currency_", currency);
        where.build();
        // Only the newest month at or before ym is read.
        book.add("order by YM_ desc");
        book.setMaximum(1);
        book.openReadonly();
        double balance = 0;
        if (!book.eof())
            balance = book.getInt("YM_") == ym ? book.getDouble("InitAmount_") : book.getDouble("EndAmount_");
        Datetime monthStart = date.toMonthBof().toDayStart();
        // Movements are added only when date lies after the month's first moment, and they run to
        // one second before date, so date itself is excluded.
        if (date.after(monthStart)) {
            DataSet items = detail(monthStart, date.inc(Datetime.DateType.Second, -1), null);
            for (DataRow row : items.records())
                balance += row.getDouble("OriAmount_") - row.getDouble("DaiAmount_");
        }
        return Utils.roundTo(balance, -2);
    }

    /** 单别名称 */
    static String name(String tb) {
        switch (tb) {
        case "BC":
            return "销售单";
        case "AG":
            return "销售退货单";
        case "AB":
            return "进货单";
        case "BG":
            return "进货退回单";
        case "AR":
            return "收款单";
        case "AP":
            return "付款单";
        case "RA":
            return "应收调整单（增加）";
        case "RB":
            return "应收调整单（减少）";
        default:
            return tb;
        }
    }

    /**
     * 期间内按单据汇总的对账表：首行为期初，各单一行，Amount1 进（销）货、Amount5 退货、Amount4 调整、Amount2 收（付）款、
     * Amount3 结存余额；末行为合计（Amount3 为期末余额）
     */
    DataSet history(Datetime from, Datetime to) {
        // The opening balance is everything before the first moment of the range.
        double balance = balanceBefore(from);
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("TBDate_", from.getDate());
        dataOut.setValue("TBName", "期初余额");
        dataOut.setValue("Amount3", balance);
        // totals is indexed by column number. Only 1, 2, 4 and 5 are summed, because Amount3
        // carries the balance instead.
        double[] totals = new double[6];
        String lastNo = null;
        for (DataRow row : detail(from, to, null).records()) {
            String tb = row.getString("TB_");
            if (!row.getString("TBNo_").equals(lastNo)) {
                dataOut.append();
                dataOut.setValue("TBDate_", row.getFastDate("TBDate_").getDate());
                dataOut.setValue("TBNo_", row.getString("TBNo_"));
                dataOut.setValue("TB_", tb);
                dataOut.setValue("TBName", row.getString("TBName"));
                dataOut.setValue("ManageNo_", row.getString("ManageNo_"));
                dataOut.setValue("Remark_", row.getString("Remark_"));
                for (int i = 1; i <= 5; i++)
                    dataOut.setValue("Amount" + i, 0);
                lastNo = row.getString("TBNo_");
            }
            int column;
            double amount;
            switch (tb) {
            case "BC":
            case "AB":
                column = 1;
                amount = row.getDouble("OriAmount_");
                break;
            case "AG":
            case "BG":
                column = 5;
                amount = row.getDouble("DaiAmount_");
                break;
            case "RA":
            case "RB":
                column = 4;
                amount = row.getDouble("OriAmount_") - row.getDouble("DaiAmount_");
                break;
            // The remaining types, receipts and payments, go to column 2 as credits.
            default:
                column = 2;
                amount = row.getDouble("DaiAmount_");
            }
            dataOut.setValue("Amount" + column, Utils.roundTo(dataOut.getDouble("Amount" + column) + amount, -2));
            totals[column] += amount;
            // The balance moves by debit minus credit, so Amount3 on each row is the balance after
            // that document.
            balance += row.getDouble("OriAmount_") - row.getDouble("DaiAmount_");
            dataOut.setValue("Amount3", Utils.roundTo(balance, -2));
        }
        dataOut.append();
        dataOut.setValue("TBName", "合计");
        // The total row sums the four movement columns, and its Amount3 is the closing balance.
        for (int i : new int[] { 1, 2, 4, 5 })
            dataOut.setValue("Amount" + i, Utils.roundTo(totals[i], -2));
        dataOut.setValue("Amount3", Utils.roundTo(balance, -2));
        return dataOut;
    }
}
