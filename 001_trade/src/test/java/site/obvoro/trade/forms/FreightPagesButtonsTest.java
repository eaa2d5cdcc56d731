/*
 * Tests the logistics-fee page in a browser, and the fee service called directly, checking each
 * effect in the database. The first test ticks one of two freight rows and presses 自付; only that
 * row's Type_ may turn from 0 to 1. The second test builds a shipment, a part with a volume and a
 * carrier quote for the shipment's area. Its fee must equal volume × quantity × quote, appear in
 * the customer's part-detail report, and be deleted when the status is set back to 0.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** The freight page worked through its buttons in a browser: the ticked freights turned to 自付 (paid by us). */
class FreightPagesButtonsTest {
    static final String CORP = TestProgram.CORP;
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        // Deleting before inserting lets the fixtures be laid again on every run; both freights
        // start with Type_ 0, at 12 and 8.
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
        // The unticked freight must keep Type_ 0.
        assertNumber(0, "select Type_ from t_logistics_fee where CorpNo_=? and TBNo_='BCW3002'", CORP);
    }

    /** Freight of a shipment is its parts' volume times quantity at the carrier's quote, on its part detail too; status 0 removes it again. */
    @Test
    void freightCountsQuantityAndIsRemovedAgain() throws Exception {
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='W3P1'", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_,Volume_) values (?,'W3P1','纸箱','个',0.5)", CORP);
        TestProgram.sql("delete from tranb1h where CorpNo_=? and TBNo_='BCW3009'", CORP);
        TestProgram.sql("delete from tranb1b where CorpNo_=? and TBNo_='BCW3009'", CORP);
        TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Logistics_,Area1_,Area2_) "
                + "values (?,'BC','BCW3009',curdate(),'W3C1','九号物流','广东','深圳市')", CORP);
        TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Num_) values (?,'BCW3009',1,'W3P1',4)", CORP);
        TestProgram.sql("delete from t_logistics_quote_h where CorpNo_=? and TBNo_='LQW3009'", CORP);
        TestProgram.sql("delete from t_logistics_quote_b where CorpNo_=? and TBNo_='LQW3009'", CORP);
        // The quote head and its line are both final, and the line's area matches the shipment's
        // 广东 / 深圳市 at a rate of 10.
        TestProgram.sql("insert into t_logistics_quote_h (CorpNo_,TBNo_,TBDate_,Logistics_,Status_,Final_) "
                + "values (?,'LQW3009',curdate(),'九号物流',1,1)", CORP);
        TestProgram.sql("insert into t_logistics_quote_b (CorpNo_,TBNo_,It_,Area1_,Area2_,OriUP_,Final_) "
                + "values (?,'LQW3009',1,'广东','深圳市',10,1)", CORP);
        TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee.callLocal(TestProgram.handle(),
                DataRow.of("TBNo_", "BCW3009", "Status_", 1)).isOkElseThrow();
        // Volume 0.5 × quantity 4 × rate 10 = 20.
        assertNumber(20, "select OriAmount_ from t_logistics_fee where CorpNo_=? and TBNo_='BCW3009'", CORP);
        String today = java.time.LocalDate.now().toString();
        // The date range is today because the shipment was dated curdate().
        String text = browser.open("FrmLogisticsFeeDetail.searchARPartDetail?CusCode_=W3C1&submit=search&dateFrom=" + today
                + "&dateTo=" + today).asNormalizedText();
        // The total volume is 0.5 × 4 = 2.
        assertTrue(text.contains("总运费：20") && text.contains("总体积：2"), text);

        TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee.callLocal(TestProgram.handle(),
                DataRow.of("TBNo_", "BCW3009", "Status_", 0)).isOkElseThrow();
        // Status 0 leaves no fee row at all.
        assertNumber(0, "select count(*) from t_logistics_fee where CorpNo_=? and TBNo_='BCW3009'", CORP);
    }
}
