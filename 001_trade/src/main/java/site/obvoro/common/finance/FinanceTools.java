package site.obvoro.common.finance;

import java.util.Optional;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.grid.GridItField;
import cn.cerc.ui.ssr.grid.GridNumberField;

import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.admin.options.corp.RecognitionIncome;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.entity.Acctype2Entity;

/**
 * Shared finance helpers: the table name of the monthly balances, grid columns, income and
 * expenditure recognition options, and lookups of balances, accounts and the accounting queue.
 */
public class FinanceTools {
    /** Monthly balances of receivables (TB_ AR), payables (AP) and card balances (AS) per partner and currency. */
    public static final String ARAP_AMOUNT = "ARAPamount";

    /** How a statement or settlement bill came about: from its source bills, or keyed in by hand. */
    public enum CreateType {
        自动建立, 手动建立
    }

    /** Format of the amounts and quantities of the finance grids. */
    public static final String NUMBER_FORMAT = "#,##0.00";

    /** The row-number column of a finance grid. */
    public static GridItField getIt() {
        return new FinanceItField();
    }

    /** A number column of a finance grid: right-aligned, with thousands separators and two decimals. */
    public static GridNumberField getNumber(String title, String field, int width) {
        return new GridNumberField(title, field, width).formatStyle(NUMBER_FORMAT);
    }

    /** When the sales to the customer become income. */
    public static RecognitionIncome.IncomeEnum getIncome(IHandle handle, String cusCode) {
        RecognitionIncome.IncomeEnum[] items = RecognitionIncome.IncomeEnum.values();
        // The option holds the constant's position. A value that is not a number, or is out of
        // range, gives the first constant.
        int value = Utils.strToIntDef(new RecognitionIncome().getValue(handle), 0);
        return value >= 0 && value < items.length ? items[value] : items[0];
    }

    /** When the purchases from the supplier become expenditure. */
    public static RecognitionExpenditure.ExpenditureEnum getSupIncome(IHandle handle, String supCode) {
        RecognitionExpenditure.ExpenditureEnum[] items = RecognitionExpenditure.ExpenditureEnum.values();
        // Same rule as getIncome: a bad or out-of-range value gives the first constant.
        int value = Utils.strToIntDef(new RecognitionExpenditure().getValue(handle), 0);
        return value >= 0 && value < items.length ? items[value] : items[0];
    }

    /** Name of the account of the company's chart of accounts; empty when not found. */
    public static String GetAccName(IHandle handle, String accCode) {
        if (Utils.isEmpty(accCode))
            return "";
        return EntityQuery.findOne(handle, Acctype2Entity.class, accCode).map(Acctype2Entity::getName_).orElse("");
    }

    /** The customer's receivables balance in the currency at the end of its latest month. */
    public static double getAREndAmount(IHandle handle, String cusCode, String currency) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select EndAmount_ from %s", ARAP_AMOUNT);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.AR.name()).eq("ObjCode_", cusCode)
                .eq("Currency_", currency).build();
        // Later months already carry every posted change, so the latest month's closing balance is
        // the current one. With no row the result is 0.
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("EndAmount_");
    }

    /** The bill's entry in the queue of bills waiting to be transferred to accounting. */
    public static Optional<AcSourceDataEntity> getAcSourceData(IHandle handle, String sourceClass, String tbNo) {
        return EntityQuery.findOne(handle, AcSourceDataEntity.class, sourceClass, tbNo);
    }

    /**
     * Takes the bill out of the queue of bills waiting to be transferred to accounting, as a bill
     * that is not effective must not be there.
     */
    public static boolean deleteAccBook(IHandle handle, String tbNo) {
        // Removes every queue entry with this bill number, whatever its source class. It always
        // returns true.
        EntityMany.open(handle, AcSourceDataEntity.class, where -> where.eq("tb_no_", tbNo)).deleteAll();
        return true;
    }

    /** Link to the bills of the given type and period that wait to be transferred to accounting. */
    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, FastDate dateFrom, FastDate dateTo) {
        UrlRecord url = new UrlRecord();
        url.setSite("FrmSourceRecords");
        url.putParam("tb", tb);
        url.putParam("tbNo", tbNo);
        // Both dates are required, since each one is turned into text here.
        url.putParam("dateFrom", dateFrom.toString());
        url.putParam("dateTo", dateTo.toString());
        return url;
    }

    /** The bill number as a link to the page of its bill, when its type has one. */
    public static String getTBNoLink(String tbNo, String it) {
        if (Utils.isEmpty(tbNo))
            return "";
        int len = 0;
        // The leading letters name the bill type: AB001 gives AB.
        while (len < tbNo.length() && Character.isLetter(tbNo.charAt(len)))
            len++;
        String site = TBType.of(tbNo.substring(0, len)).detailUrl();
        // A type with no detail page gets the plain number.
        if (Utils.isEmpty(site))
            return tbNo;
        UrlRecord url = new UrlRecord();
        url.setSite(site);
        url.putParam("tbNo", tbNo);
        if (!Utils.isEmpty(it))
            url.putParam("it", it);
        // The link opens the bill in a new window.
        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), tbNo);
    }

}
