package site.obvoro.trade.forms;

import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The freight page worked through its buttons in a browser: the ticked freights turned to 自付 (paid by us). */
class FreightPagesButtonsTest {
    static final String CORP = TestProgram.CORP;
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        TestProgram.sql("delete from t_logistics_fee where CorpNo_=? and TBNo_ like 'BCW3%'", CORP);
        TestProgram.sql("insert into t_logistics_fee (CorpNo_,TBNo_,TBDate_,CusCode_,Logistics_,Type_,OriAmount_) "
                + "values (?,'BCW3001',curdate(),'W3C1','三号物流',0,12),(?,'BCW3002',curdate(),'W3C1','三号物流',0,8)", CORP, CORP);
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    @Test
    void tickedFreightBecomesPaidByUs() throws Exception {
        HtmlPage page = browser.open("FrmLogisticsFeeDetail?submit=search&TBNo_=BCW3*");
        for (DomElement box : page.getElementsByName("checkBoxName"))
            if (box.getAttribute("value").startsWith("BCW3001="))
                ((HtmlCheckBoxInput) box).setChecked(true);
        page = browser.click(page, "自付");
        assertNumber(1, "select Type_ from t_logistics_fee where CorpNo_=? and TBNo_='BCW3001'", CORP);
        assertNumber(0, "select Type_ from t_logistics_fee where CorpNo_=? and TBNo_='BCW3002'", CORP);
    }
}
