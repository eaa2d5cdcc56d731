/*
 * Drives the year-rebate and part-rebate pages in a browser through BillPageClicks. Each test
 * edits a cell, clicks 保存 and then reads the saved row back from the database. The fixtures are
 * seeded once for the whole class, so the customer W3C1 and the part W3P1 keep whatever the first
 * run wrote.
 */
package site.obvoro.trade.forms;

import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The rebate pages worked through their buttons in a browser: a year target with its over-amount, a part's dates. */
class RebatePagesButtonsTest {
    static final String CORP = TestProgram.CORP;
    static BillPageClicks browser;

    /**
     * Builds one browser for all the tests and closes it in stop. The deletes before each insert
     * let the class run again over data left by an earlier run.
     */
    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='W3C1'", CORP);
        TestProgram.sql("delete from t_year_rebate where CorpNo_=? and CusCode_='W3C1'", CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,CusType_) values (?,'W3C1','三号代理有限公司','三号代理','县级')",
                CORP);
        TestProgram.sql("insert into t_year_rebate (CorpNo_,CusCode_,YMFrom_,YMTo_,Amount_,AmountTarget_,LastYearAmount_) "
                + "values (?,'W3C1','202301','202312',1000,0,0)", CORP);
        TestProgram.sql("delete from t_part_rebate where CorpNo_=? and PartCode_='W3P1'", CORP);
        TestProgram.sql("insert into t_part_rebate (CorpNo_,PartCode_,EffectDate_,EndDate_) values (?,'W3P1','2023-01-01','2023-12-31')",
                CORP);
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    @Test
    void yearRebateSavesTheTargetAndItsOverAmount() throws Exception {
        HtmlPage page = browser.open("FrmYearRebate?submit=search&YMFrom=202301&YMTo=202312&CusCode_=W3C1");
        HtmlInput target = browser.cell(page, "AmountTarget_", 1);
        target.setValue("800");
        // Setting the value alone does not run the page's change handlers, so the event is fired
        // by hand, the way it would be after typing.
        target.fireEvent("change");
        browser.cell(page, "LastYearAmount_", 1).setValue("900");
        page = browser.click(page, "保存");
        // The expected 200 matches the seeded Amount_ of 1000 minus the new AmountTarget_ of 800.
        // Filtering on both edited values means the row is found only if both fields were saved.
        assertNumber(200, "select OverAmount_ from t_year_rebate where CorpNo_=? and CusCode_='W3C1' and AmountTarget_=800 "
                + "and LastYearAmount_=900", CORP);
    }

    @Test
    void partRebateSavesTheEditedEffectDate() throws Exception {
        HtmlPage page = browser.open("FrmPartRebate?submit=search&SearchText_=W3P1&EffectDateFrom_=2023-01-01"
                + "&EffectDateTo_=2023-12-31&EndDateFrom_=2023-01-01&EndDateTo_=2023-12-31");
        browser.cell(page, "EffectDate_", 1).setValue("2023-03-01");
        page = browser.click(page, "保存");
        // The search bounds cover both seeded dates so the row is listed. The count also requires
        // the unchanged EndDate_, so only the edited effect date can differ.
        assertNumber(1, "select count(*) from t_part_rebate where CorpNo_=? and PartCode_='W3P1' and EffectDate_='2023-03-01' "
                + "and EndDate_='2023-12-31'", CORP);
    }
}
