/*
 * Drives the purchase plan page in a headless browser against orders seeded straight into the
 * database. A helper writes one confirmed, approved order with two open lines for a given company
 * and number. Tests then tick plan lines by order and line number and click through splitting,
 * choosing a supplier from the picker dialog, and making a payment request. One test signs in to a
 * second company in a separate browser, so that its plan shows only that company's order.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import java.net.URL;
import java.util.List;

import org.htmlunit.HttpMethod;
import org.htmlunit.WebRequest;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInlineFrame;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The purchase plan page worked through its buttons in a browser: split the ticked lines, make a payment request. */
class PlanPagesButtonsTest {
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    /** A confirmed purchase order of the company with two open lines of supplier W3S1. */
    static void purchaseOrder(String corp, String tbNo) throws Exception {
        // Rows are cleared by the W3 and DAW3 prefixes, so each test can call this again with its
        // own order number.
        for (String table : new String[] { "supinfo", "partinfo", "partstock" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'W3%'", corp);
        TestProgram.sql("delete from purh where CorpNo_=? and TBNo_ like 'DAW3%'", corp);
        TestProgram.sql("delete from purb where CorpNo_=? and TBNo_ like 'DAW3%'", corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,Currency_) "
                + "values (?,'W3S1','三号供应有限公司','三号供应',0,'CNY')", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_,Used_) values (?,'W3P1','三号纸','张',1),"
                + "(?,'W3P2','三号笔','支',1)", corp, corp);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_) values (?,'W3P1',0),(?,'W3P2',0)", corp, corp);
        // Status_ 1, with Approval_ 1 and nothing received on both lines, is what makes the lines
        // show as open on the plan.
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,ReceiveDate_,SupCode_,WHCode_,Status_,Currency_,ExRate_,PayType_,AppUser_) "
                + "values (?,'DA',?,now(),now(),'W3S1','仓库',1,'CNY',1,1,?)", corp, tbNo, TestProgram.USER);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,CWCode_,Finish_,InNum_,Approval_) "
                + "values (?,?,1,'W3P1','三号纸','张',10,2,20,'仓库',0,0,1),(?,?,2,'W3P2','三号笔','支',5,4,20,'仓库',0,0,1)",
                corp, tbNo, corp, tbNo);
    }

    /** Ticks the plan's checkbox of the order line. */
    static void tick(HtmlPage page, String tbNo, int it) {
        for (DomElement box : page.getElementsByName("checkboxName"))
            if (box.getAttribute("value").startsWith(tbNo + "`" + it + "`"))
                ((HtmlCheckBoxInput) box).setChecked(true);
    }

    /** Clicks an element of the page that no caption names; the page that follows. */
    static HtmlPage press(BillPageClicks browser, HtmlElement element) throws Exception {
        // Clicking can load a new page into the window. The result is taken from the current
        // window after waiting up to 5 s for scripts, rather than from the element's old page.
        element.click();
        browser.web.waitForBackgroundJavaScript(5000);
        return (HtmlPage) browser.web.getCurrentWindow().getEnclosedPage();
    }

    @Test
    void splitMovesTheTickedLineToANewOrder() throws Exception {
        String corp = TestProgram.CORP;
        purchaseOrder(corp, "DAW3001");
        HtmlPage page = browser.open("TSchPurPlan?submit=search&TBNo_=DAW3001");
        tick(page, "DAW3001", 2);
        page = browser.click(page, "拆单");
        ((HtmlInput) page.getElementById("ReceiveDate_")).setValue("2031-05-06");
        ((HtmlInput) page.getElementById("SplitRemark")).setValue("三号拆单");
        // The confirm button is the first button inside the split dialog and has no caption to
        // click by.
        HtmlElement confirm = (HtmlElement) page.getElementById("splitDA").getElementsByTagName("button").get(0);
        page = press(browser, confirm);

        // On failure, the page's message is shown.
        assertEquals(1, TestProgram.number("select count(*) from purb where CorpNo_=? and TBNo_='DAW3001'", corp), 0.001,
                browser.message(page));
        assertNumber(1, "select count(*) from purh h join purb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where h.CorpNo_=? and h.TBNo_<>'DAW3001' and h.ReceiveDate_='2031-05-06' and b.PartCode_='W3P2'", corp);
    }

    @Test
    void supplierDialogFillsTheChosenSupplier() throws Exception {
        purchaseOrder(TestProgram.CORP, "DAW3003");
        HtmlPage page = browser.open("TSchPurPlan");
        HtmlElement opener = null;
        // The loop keeps the last link that opens the supplier dialog for SupCode_.
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("href").startsWith("javascript:showSupDialog('SupCode_"))
                opener = (HtmlElement) link;
        opener.click();
        browser.web.waitForBackgroundJavaScript(5000);
        // The dialog loads its picker into the page's first iframe.
        HtmlInlineFrame frame = (HtmlInlineFrame) page.getElementsByTagName("iframe").get(0);
        HtmlPage picker = (HtmlPage) frame.getEnclosedPage();
        ((HtmlInput) picker.getElementById("SearchText_")).setValue("W3S1");
        browser.click(picker, "查询");
        // The picker page is read again from the frame, because the search replaced it.
        picker = (HtmlPage) frame.getEnclosedPage();
        for (DomElement row : picker.getElementsByTagName("tr"))
            if (row.asNormalizedText().contains("W3S1"))
                for (DomElement cell : row.getElementsByTagName("td"))
                    if ("选择".equals(cell.getTextContent().trim()))
                        ((HtmlElement) cell).click();
        assertEquals("W3S1", ((HtmlInput) page.getElementById("SupCode_")).getValue());
        // Besides the code, the picker writes the supplier's short name into the name field.
        assertEquals("三号供应", ((HtmlInput) page.getElementById("SupCode__name")).getValue());
    }

    @Test
    void company240001MakesAPaymentRequestOfTheTickedLines() throws Exception {
        String corp = "240001";
        // The user is recreated with every right, so the company's plan and buttons are open to
        // it.
        TestProgram.sql("delete from s_userinfo where CorpNo_=? and Code_='w3u'", corp);
        TestProgram.sql("insert into s_userinfo (CorpNo_,Code_,Name_,Password_) values (?,'w3u','三号','pw')", corp);
        TestProgram.sql("delete from t_user_rights where CorpNo_=? and UserCode_='w3u'", corp);
        TestProgram.sql("insert into t_user_rights (CorpNo_,UserCode_,Permission_,Actions_) values (?,'w3u','*','*')", corp);
        purchaseOrder(corp, "DAW3002");
        // A second browser keeps this company's sign-in apart from the shared one, and
        // try-with-resources closes it.
        try (BillPageClicks other = new BillPageClicks()) {
            // the payment request opens on FrmAPCashApply, a page of another part of the ERP (404 here)
            other.web.getOptions().setThrowExceptionOnFailingStatusCode(false);
            // Signing in is done by posting the login form directly with company, user and
            // password.
            WebRequest login = new WebRequest(new URL(TestProgram.url("/forms/Login")), HttpMethod.POST);
            login.setRequestParameters(List.of(new NameValuePair("CorpNo_", corp), new NameValuePair("UserCode_", "w3u"),
                    new NameValuePair("Password_", "pw")));
            other.web.getPage(login);
            HtmlPage page = other.open("TSchPurPlan?submit=search&TBNo_=DAW3002");
            tick(page, "DAW3002", 1);
            tick(page, "DAW3002", 2);
            page = other.click(page, "生成付款申请单");
            // Both ticked lines must become lines of one request for supplier W3S1 with the order
            // as source. On failure, the page text is shown.
            assertEquals(2, TestProgram.number("select count(*) from apcashapplyb b join apcashapplyh h "
                    + "on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where h.CorpNo_=? and b.SrcNo_='DAW3002' and h.SupCode_='W3S1'",
                    corp), 0.001, page.asNormalizedText());
        }
    }
}
