/*
 * Opens the forecast and review pages in one shared signed-in browser. Each test fills grid cells
 * or ticks boxes, clicks the page's button, then checks the saleforecast row in the database. The
 * fixtures are two parts: W3F1 for the management page and W3F2 for review. Each has zero stock
 * and a current-year forecast for the test user, with Finish_ and Status_ at 0.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import java.time.LocalDate;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The sales forecast pages worked through their buttons in a browser: keep the monthly forecast, review it. */
class ForecastPagesButtonsTest {
    static final String CORP = TestProgram.CORP;
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        // The constructor starts the program if it is not yet running and signs in, so it must
        // come before the fixture SQL.
        browser = new BillPageClicks();
        // Old W3F rows are cleared so the inserts below meet no earlier copy; the table name is
        // joined into the text, but the company stays a parameter.
        for (String table : new String[] { "partinfo", "partstock" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'W3F%'", CORP);
        TestProgram.sql("delete from saleforecast where CorpNo_=? and PartCode_ like 'W3F%'", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_,Used_,ForecastCountMRP_,OutUP2_) "
                + "values (?,'W3F1','三号预测品','个',1,1,2),(?,'W3F2','三号审核品','个',1,1,2)", CORP, CORP);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_) values (?,'W3F1',0),(?,'W3F2',0)", CORP, CORP);
        // Both forecasts belong to the test user for the current year, matching the Year_ that the
        // pages search with.
        TestProgram.sql("insert into saleforecast (CorpNo_,Year_,SalesCode_,PartCode_,OutUP2_,Finish_,Status_) "
                + "values (?,?,?,'W3F1',2,0,0),(?,?,?,'W3F2',2,0,0)", CORP, LocalDate.now().getYear(), TestProgram.USER,
                CORP, LocalDate.now().getYear(), TestProgram.USER);
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    @Test
    void managementSavesTheEditedMonthsWithTheirTotal() throws Exception {
        HtmlPage page = browser.open("FrmSaleForecast?submit=search&SearchText_=W3F1&Year_=" + LocalDate.now().getYear());
        browser.cell(page, "CurrentMonth2_", 1).setValue("7");
        browser.cell(page, "CurrentMonth3_", 1).setValue("5");
        page = browser.click(page, "保存");
        // The expected total of 12 is 7 + 5, and the query also requires that both months were
        // stored as typed.
        assertNumber(12, "select CurrentTotalNum_ from saleforecast where CorpNo_=? and PartCode_='W3F1' and CurrentMonth2_=7"
                + " and CurrentMonth3_=5", CORP);
    }

    @Test
    void managementListsTheForecastOfAYearTypedWithASpace() throws Exception {
        TestProgram.sql("update saleforecast set LastYearMonth3_=6 where CorpNo_=? and PartCode_='W3F1'", CORP);
        // %20 appends an encoded space to the year, and the page must still list the W3F1 forecast
        // for it.
        HtmlPage page = browser.open("FrmSaleForecast?submit=search&SearchText_=W3F1&Year_=" + LocalDate.now().getYear() + "%20");
        assertTrue(page.asNormalizedText().contains("三号预测品"), page.asNormalizedText());
    }

    @Test
    void reviewApprovesTheTickedForecast() throws Exception {
        HtmlPage page = browser.open("FrmSaleReview?submit=search&SearchText_=W3F2");
        // Checkbox values begin with the part code and a backtick, so only the box of W3F2 is
        // ticked.
        for (DomElement box : page.getElementsByName("checkBoxName"))
            if (box.getAttribute("value").startsWith("W3F2`"))
                ((HtmlCheckBoxInput) box).setChecked(true);
        page = browser.click(page, "审核");
        // Approval must set Finish_ to the current month number; for example, a run in March
        // expects 3.
        assertNumber(LocalDate.now().getMonthValue(), "select Finish_ from saleforecast where CorpNo_=? and PartCode_='W3F2'",
                CORP);
    }
}
