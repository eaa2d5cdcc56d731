/*
 * Approves a pending purchase order from the signing list in a scripted browser, then checks the
 * flow line and the order. The setup builds order DAW3009, sets its Status_ to 2, and gives it a
 * fresh flow head and one open flow line for the test user, both at status 0. The test ticks that
 * order, writes a remark, presses 核准 and expects both the flow line and the order at status 1.
 */
package site.obvoro.trade.forms;

import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** 我的待签单据 worked through its buttons in a browser: the ticked purchase order approved and taken into effect. */
class WorkflowPagesButtonsTest {
    static final String CORP = TestProgram.CORP;
    /**
     * One browser is shared by the whole class: it is opened in start and closed in stop.
     */
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        // the page names the signature pad js/jSignature/jSignature.min.js, which is not served (signing is off here)
        browser.web.getOptions().setThrowExceptionOnFailingStatusCode(false);
        // the page reads the company's record
        TestProgram.sql("insert into ourinfo (CorpNo_,Name_,ShortName_) select ?,'测试公司','测试' from dual "
                + "where not exists (select * from ourinfo where CorpNo_=?)", CORP, CORP);
        PlanPagesButtonsTest.purchaseOrder(CORP, "DAW3009");
        TestProgram.sql("update purh set Status_=2 where CorpNo_=? and TBNo_='DAW3009'", CORP);
        // Old flow rows for the bill are removed first, so only the two rows inserted below are
        // pending.
        for (String table : new String[] { "wf_flowh", "wf_flowb" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and TBNo_='DAW3009'", CORP);
        TestProgram.sql("insert into wf_flowh (CorpNo_,TB_,TBNo_,Status_,AppUser_) values (?,'DA','DAW3009',0,?)", CORP,
                TestProgram.USER);
        TestProgram.sql("insert into wf_flowb (CorpNo_,TBNo_,It_,UserCode_,Status_) values (?,'DAW3009',1,?,0)", CORP,
                TestProgram.USER);
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    @Test
    void approvalOfTheTickedOrderTakesItIntoEffect() throws Exception {
        HtmlPage page = browser.open("FrmMyWorkFlow?WorkFlowStatus=0");
        // Only boxes whose value begins with the bill number and a backtick are ticked, so any
        // other pending bills on the list stay unticked.
        for (DomElement box : page.getElementsByName("checkBoxName"))
            if (box.getAttribute("value").startsWith("DAW3009`"))
                ((HtmlCheckBoxInput) box).setChecked(true);
        ((HtmlInput) page.getElementById("checkRemark")).setValue("三号同意");
        page = browser.click(page, "核准");
        // The remark in the query ties the approved flow line to the text typed on the page.
        assertNumber(1, "select Status_ from wf_flowb where CorpNo_=? and TBNo_='DAW3009' and CheckRemark_='三号同意'", CORP);
        assertNumber(1, "select Status_ from purh where CorpNo_=? and TBNo_='DAW3009'", CORP);
    }
}
