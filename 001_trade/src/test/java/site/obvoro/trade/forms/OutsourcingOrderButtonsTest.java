/*
 * Walks the outsourcing order page through a headless browser, the way a user would, checking the
 * database after each click. A production order with two lines is seeded for an outsourcing
 * supplier. The test then imports its lines with one quantity changed, edits a price, deletes a
 * line and tries to take the order into effect. The first attempt leaves the order at status 0.
 * The status becomes 1 only after its remaining line has been approved on the approval page.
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

/** The outsourcing order page (FrmTranDB) worked through its buttons: lines from a production order, save, delete, approve, take effect. */
class OutsourcingOrderButtonsTest {
    static final String CORP = TestProgram.CORP;
    /**
     * A single browser is shared by the class and closed after all tests, so its session carries
     * from one page to the next.
     */
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        // Clearing by the W2D prefix lets the start-up run again without duplicate keys.
        for (String table : new String[] { "supinfo", "partinfo", "partstock" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'W2D%'", CORP);
        // an outsourcing supplier (Depute_)
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,Currency_,TaxRate_,Discount_,Depute_) "
                + "values (?,'W2D01','二号加工有限公司','二号加工',0,'CNY',0,1,1)", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,Used_,Status_,OutUP_,ListUP_,InUP_) values "
                + "(?,'W2D01','二号外壳','塑料','个','箱',10,1,1,4,5,2),(?,'W2D02','二号面板','铝','片','箱',10,1,1,8,9,3)", CORP, CORP);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'W2D01',0,0),(?,'W2D02',0,0)", CORP, CORP);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", CORP);
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,CWCode_,WHCode_,Remark_,Disable_) values (?,'仓库','仓库','仓库','主仓',0)",
                CORP);
        TestProgram.sql("delete from ordh where CorpNo_=? and TBNo_='MKW2001'", CORP);
        TestProgram.sql("delete from ordb where CorpNo_=? and TBNo_='MKW2001'", CORP);
        TestProgram.sql("insert into ordh (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Final_,Status_,ManageNo_) "
                + "values (?,'MK','MKW2001',curdate(),'W2D01',1,1,'W2-M1')", CORP);
        // MakeNum_ equals Num_ on both lines, so both count as fully planned for making.
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,CWCode_,Final_) values "
                + "(?,'MKW2001',1,'W2D01','二号外壳','塑料','个',20,20,'仓库',1),"
                + "(?,'MKW2001',2,'W2D02','二号面板','铝','片',8,8,'仓库',1)", CORP, CORP);
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    /** Ticks the check boxes of the name whose value starts with the prefix. */
    private static void tick(HtmlPage page, String name, String prefix) {
        // Each element with the given name is cast to a check box. A prefix such as "MKW2001`"
        // ends with the separator, so an order number that merely starts the same way is not
        // ticked.
        for (DomElement box : page.getElementsByName(name))
            if (box.getAttribute("value").startsWith(prefix))
                ((HtmlCheckBoxInput) box).setChecked(true);
    }

    @Test
    void outsourcingOrder() throws Exception {
        HtmlPage page = browser.open("FrmTranDB.appendHead?code=W2D01");
        String tbNo = browser.head(page, "TBNo_").getValue();

        page = browser.click(page, "从生产订单导入");
        // All lines of MKW2001 are ticked, and only the first quantity is changed below.
        tick(page, "chkPartCode", "MKW2001`");
        HtmlInput purNum = (HtmlInput) page.getElementsByName("PurNum_").get(0);
        purNum.setValue("15");
        // The change event must be fired by hand, since setValue alone does not run the page's
        // script that takes the new quantity.
        purNum.fireEvent("change");
        page = browser.click(browser.click(page, "加入单据明细"), "修改委外采购订单");
        assertNumber(2, "select count(*) from purb where CorpNo_=? and TBNo_=? and ODNo_='MKW2001'", CORP, tbNo);
        // The first quantity input belongs to W2D01, so the imported line carries 15 instead of
        // the ordered 20.
        assertNumber(15, "select Num_ from purb where CorpNo_=? and TBNo_=? and PartCode_='W2D01'", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("12");
        browser.cell(page, "OriUP_", 1).setValue("2.5");
        browser.head(page, "Remark_").setValue("二号委外");
        page = browser.click(page, "保存");
        // 12 × 2.5 = 30, recalculated on save.
        assertNumber(30, "select b.OriAmount_ from purh h join purb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where h.CorpNo_=? and h.TBNo_=? and h.Remark_='二号委外' and b.It_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from purb where CorpNo_=? and TBNo_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        // The status stays 0 because the remaining line is not yet approved.
        assertNumber(0, "select Status_ from purh where CorpNo_=? and TBNo_=?", CORP, tbNo);

        page = browser.open("FrmApprovalDB");
        // On the approval page, the values of the boxes start with the bill number followed by
        // "=".
        tick(page, "items", tbNo + "=");
        browser.click(page, "设为已审核");
        assertNumber(1, "select sum(Approval_) from purb where CorpNo_=? and TBNo_=?", CORP, tbNo);

        // The bill is reopened by number, because the approval page has replaced it in the
        // browser.
        browser.click(browser.open("FrmTranDB.modify?tbNo=" + tbNo), "生效");
        assertNumber(1, "select Status_ from purh where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }
}
