/*
 * Exercises the pickers that search and bill pages open from their fields, driven in an HtmlUnit
 * browser through BillPageClicks. choose clicks the field's javascript link, searches inside the
 * iframe it opens and clicks 选择 on the matching row. Each test then checks the values written back
 * into the parent page's fields. The tests cover customer and user pickers, the area tree, the
 * bank name and collecting company on the checkout page, a part's stock per warehouse, and the
 * year-month input. The browser is shared by all the tests and closed in stop.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInlineFrame;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The dialogs that a search page opens from its fields, clicked in a browser: a row chosen fills the field. */
class SelectDialogsTest {
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    /** Clicks the field's dialog link, searches the picker for the text and clicks 选择 on the row whose cell is code; the picker. */
    static HtmlPage choose(HtmlPage page, String call, String search, String code) throws Exception {
        // Every link whose href starts with the given javascript call is clicked. The call text
        // carries the target field names, so it picks the right dialog when a page has several.
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("href").startsWith("javascript:" + call))
                ((HtmlElement) link).click();
        // Waits up to 5000 ms for the dialog's scripts to finish before the iframe is read.
        browser.web.waitForBackgroundJavaScript(5000);
        // Assumes the dialog is the page's first iframe. A cast failure or an empty list means no
        // dialog was opened.
        HtmlInlineFrame frame = (HtmlInlineFrame) page.getElementsByTagName("iframe").get(0);
        HtmlPage picker = (HtmlPage) frame.getEnclosedPage();
        ((HtmlInput) picker.getElementById("SearchText_")).setValue(search);
        browser.click(picker, "查询");
        // The search reloads the iframe, so the enclosed page is read again. Otherwise the rows
        // would come from the page before the search.
        picker = (HtmlPage) frame.getEnclosedPage();
        // A row matches when any of its cells has exactly the code text after trimming. In that
        // row, every cell reading 选择 is clicked. If nothing matches, nothing is clicked, and only
        // the field assertions reveal it.
        for (DomElement row : picker.getElementsByTagName("tr"))
            for (DomElement cell : row.getElementsByTagName("td"))
                if (code.equals(cell.getTextContent().trim()))
                    for (DomElement opera : row.getElementsByTagName("td"))
                        if ("选择".equals(opera.getTextContent().trim()))
                            ((HtmlElement) opera).click();
        // Returns the picker as it was after the search, so callers can check which rows it
        // listed.
        return picker;
    }

    @Test
    void customerAndUserDialogsFillCodeAndName() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_ like 'W2C%'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,'W2C1','二号商行有限公司','二号商行',0)",
                corp);
        TestProgram.sql("delete from s_userinfo where CorpNo_=? and Code_ like 'W2U%'", corp);
        TestProgram.sql("insert into s_userinfo (CorpNo_,Code_,Name_) values (?,'W2U1','二号业务')", corp);
        HtmlPage page = browser.open("FrmCusYearSale");
        choose(page, "showCusDialog('ObjCode_,", "二号", "W2C1");
        choose(page, "showUserDialog('SalesCode_,", "W2U", "W2U1");
        assertEquals("W2C1", browser.head(page, "ObjCode_").getValue());
        // The __name field is filled with the customer's ShortName_, not the full Name_.
        assertEquals("二号商行", browser.head(page, "ObjCode__name").getValue());
        assertEquals("W2U1", browser.head(page, "SalesCode_").getValue());
        assertEquals("二号业务", browser.head(page, "SalesCode__name").getValue());
    }

    @Test
    void areaDialogFillsTheLevelsChosen() throws Exception {
        TestProgram.sql("delete from t_base_area where Area1_='二号省'");
        TestProgram.sql("insert into t_base_area (Area1_,Area2_,Area3_) values ('二号省','甲市','子县'),('二号省','乙市','丑县')");
        HtmlPage page = browser.open("FrmCusYearSale");
        // The area rows are shown as levels joined by ->, and choosing 二号省->乙市 writes the same
        // levels joined by a slash into searchArea.
        choose(page, "showAreaDialog('searchArea'", "二号省", "二号省->乙市");
        assertEquals("二号省/乙市", browser.head(page, "searchArea").getValue());
    }

    /** The checkout page's dialogs: the card account takes the bank's name, the collecting company only wholesale customers. */
    @Test
    void bankNameAndWholesaleFastCorpDialogs() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from bankinfo where CorpNo_=? and Code_='W2B1'", corp);
        TestProgram.sql("insert into bankinfo (CorpNo_,Code_,Name_) values (?,'W2B1','二号银行卡')", corp);
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_ in ('W2F1','W2F2')", corp);
        // Both companies match the search text 代收, but only W2F1 has SalesMode_ 0. The '0'
        // argument of the dialog call is what should exclude W2F2.
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,SalesMode_) values "
                + "(?,'W2F1','二号批发代收','批发代收',0,0),(?,'W2F2','二号零售代收','零售代收',0,1)", corp, corp);
        HtmlPage page = browser.open("FrmMarketBC.bill");
        choose(page, "showsaBankNameDialog('BankName_', 'false')", "W2B", "W2B1");
        HtmlPage picker = choose(page, "showFastCorpDialog('FastCorpNo_,FastName_', '0')", "代收", "W2F1");
        assertEquals("二号银行卡", browser.head(page, "BankName_").getValue());
        assertEquals("W2F1", browser.head(page, "FastCorpNo_").getValue());
        assertEquals("批发代收", browser.head(page, "FastName_").getValue());
        // Checks the listed rows, not just the chosen one, so a retail customer showing up in the
        // list fails the test.
        assertFalse(picker.asNormalizedText().contains("W2F2"), picker.asNormalizedText());
    }

    /** A line's warehouse dialog lists each warehouse with the part's stock there (its latest month). */
    @Test
    void partStockDialogShowsTheLinePartsStockPerWarehouse() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='W2C9'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,Final_,Currency_,TaxRate_,OutUPLevel_,"
                + "PayType_,SalesCode_,EnableQuoteControl_,GetLastUP_,CusType_,SalesMode_) "
                + "values (?,'W2C9','二号仓客户','二号仓客户',0,1,'CNY',0,0,1,?,0,0,'0',0)", corp, TestProgram.USER);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='W2P9'", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,Used_,Status_,OutUP_,OutUP2_,"
                + "VipUP_,ListUP_,InUP_,CostUP_,UPControl_,Classify_,BoxSales_,PartType_,SalesStatus_) values "
                + "(?,'W2P9','二号锯','大号','把','箱',10,1,1,12.5,11,10,15,8,8,0,0,0,'0',0)", corp);
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_='W2P9'", corp);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'W2P9',100,100)", corp);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_ in ('仓库','W2甲仓','W2乙仓')", corp);
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,Remark_,Disable_) values (?,'仓库','主仓',0),(?,'W2甲仓','',0),"
                + "(?,'W2乙仓','',0)", corp, corp, corp);
        TestProgram.sql("delete from stocknum where CorpNo_=? and PartCode_='W2P9'", corp);
        // W2甲仓 has stock in two months, 71 in 203101 and 72 in 203102. The expected 72 is the
        // later month's figure. W2乙仓 has only the 33 of 203101.
        TestProgram.sql("insert into stocknum (CorpNo_,CWCode_,PartCode_,Stock_,YM_) values (?,'W2甲仓','W2P9',71,203101),"
                + "(?,'W2甲仓','W2P9',72,203102),(?,'W2乙仓','W2P9',33,203101)", corp, corp, corp);
        // Both options are deleted again in the finally block, so the switched-on behaviour does
        // not leak into other tests.
        String options = "delete from s_corp_option where CorpNo_=? and Code_ in ('EnableTranDetailCW','EnableNotODToBC')";
        TestProgram.sql(options, corp);
        TestProgram.sql("insert into s_corp_option (CorpNo_,Code_,Value_) values (?,'EnableTranDetailCW','on'),"
                + "(?,'EnableNotODToBC','on')", corp, corp);
        try {
            // Creates a bill for W2C9 with three units of W2P9 and clicks 内容, which opens the page
            // whose line carries the warehouse dialog.
            HtmlPage page = browser.click(browser.newBill("TFrmTranBC.appendHead?code=W2C9", "W2P9", "3"), "内容");
            HtmlPage picker = choose(page, "showPartCodePartStockDialog('CWCode_', 'W2P9')", "W2", "W2乙仓");
            assertEquals("W2乙仓", browser.head(page, "CWCode_").getValue());
            String text = picker.asNormalizedText();
            // The \b keeps a larger number that starts with the same digits, such as 720, from
            // matching.
            assertTrue(text.matches("(?s).*W2甲仓\\s+72\\b.*") && text.matches("(?s).*W2乙仓\\s+33\\b.*"), text);
        } finally {
            TestProgram.sql(options, corp);
        }
    }

    @Test
    void yearMonthDialogFillsYyyyMM() throws Exception {
        HtmlPage page = browser.open("FrmCostTotal");
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("href").startsWith("javascript:showYMDialog('ym_'"))
                ((HtmlElement) link).click();
        HtmlInput month = (HtmlInput) page.querySelector("input[type=month]");
        // A month input holds yyyy-MM. After the change event, the dialog writes the same month
        // without the dash, so 2031-05 becomes 203105.
        month.setValue("2031-05");
        month.fireEvent("change");
        assertEquals("203105", browser.head(page, "ym_").getValue());
    }
}
