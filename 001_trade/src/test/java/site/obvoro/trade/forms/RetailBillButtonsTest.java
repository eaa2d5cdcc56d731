package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The retail bill pages worked through their buttons in a browser: add lines, save, take into effect, delete a line. */
class RetailBillButtonsTest {
    static final String CORP = TestProgram.CORP;
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        // Each insert follows a delete of the same codes, so a rerun of the class starts from the
        // same rows.
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='W2C1'", CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesMode_,Discount_,PayType_,Disable_) "
                + "values (?,'W2C1','二号门店散客','二号散客',1,1,1,0)", CORP);
        for (String table : new String[] { "partinfo", "partstock" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'W2P%'", CORP);
        // W2P1 lists at 12 and W2P2 at 25, the prices the retail totals below are made from; the
        // two bar codes are the ones the checkout test types.
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_,OutUP_,InUP_,Barcode_,Used_,CWCode_,AllowDiscount_) "
                + "values (?,'W2P1','二号笔记本','A5','本',12,10,6,'6900000020011',1,'仓库',1),"
                + "(?,'W2P2','二号水杯','300ml','个',25,20,10,'6900000020028',1,'仓库',1)", CORP, CORP);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'W2P1',100,100),(?,'W2P2',50,50)",
                CORP, CORP);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", CORP);
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,CWCode_,WHCode_,Remark_,Disable_) values (?,'仓库','仓库','仓库','主仓',0)",
                CORP);
    }

    // the default member card of the retail pages (other tests set theirs too), with no drafts left
    @BeforeEach
    void defaultCard() throws Exception {
        TestProgram.sql("update tranb2h set Status_=-1 where CorpNo_=? and CardNo_='W2V1' and Status_=0", CORP);
        // Every default card is removed, not only W2V1, so W2V1 is the only default once it is
        // inserted.
        TestProgram.sql("delete from vipcard where CorpNo_=? and (Code_='W2V1' or Default_=1)", CORP);
        TestProgram.sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_,Default_,Discount_) values (?,'W2V1','二号散客卡','W2C1',1,1,1)",
                CORP);
        // The test user's t_shopping rows are cleared so nothing from an earlier test reaches this
        // one.
        TestProgram.sql("delete from t_shopping where CorpNo_=? and UserCode_=?", CORP, TestProgram.USER);
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    @Test
    void retailReturn() throws Exception {
        // newBill adds W2P1 × 3 and W2P2 × 2 on the AI page, and the bill number must start with
        // AI.
        HtmlPage page = browser.newBill("TFrmTranAI.appendStep1", "W2P1", "3", "W2P2", "2");
        String tbNo = browser.head(page, "TBNo_").getValue();
        assertTrue(tbNo.startsWith("AI"), page.asXml());
        assertNumber(2, "select count(*) from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("二号退货");
        page = browser.click(page, "保存");
        assertNumber(98, "select TOriAmount_ from tranb2h where CorpNo_=? and TBNo_=? and Remark_='二号退货'", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        // Stock is read just before 生效, so the check does not depend on what earlier tests left;
        // the return adds the 4 pieces back.
        double stock = stock();
        page = browser.click(page, "生效");
        assertNumber(1, "select Status_ from tranb2h where CorpNo_=? and TBNo_=?", CORP, tbNo);
        assertNumber(stock + 4, "select Stock_ from partstock where CorpNo_=? and Code_='W2P1'", CORP);
    }

    @Test
    void saveAfterARefusedEffectKeepsTheDraft() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranAI.appendStep1", "W2P1", "3");
        String tbNo = browser.head(page, "TBNo_").getValue();
        browser.cell(page, "OriUP_", 1).setValue("0");
        // Saving first stores the zero price, and 生效 is then refused with the 单价不允许为0 message.
        page = browser.click(browser.click(page, "保存"), "生效");
        assertTrue(browser.message(page).contains("单价不允许为0"), browser.message(page));

        browser.cell(page, "OriUP_", 1).setValue("5");
        page = browser.click(page, "保存");
        assertNumber(5, "select OriUP_ from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);
        // Status_ 0 after the second save shows that the refused effect left the bill a draft.
        assertNumber(0, "select Status_ from tranb2h where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }

    @Test
    void copyASaleToMemoryAndPasteItIntoAReturn() throws Exception {
        String tbNo = newSale();
        // Adds 3 × W2P2 to the sale with the picker, then clicks each saveTicket link to copy the
        // bill; the wait lets that script's background work finish before the next page opens.
        HtmlPage page = browser.pick(browser.click(browser.open("TFrmTranBE.modify?tbNo=" + tbNo), "增加"), "加入单据", "W2P2", "3");
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("href").startsWith("javascript:saveTicket("))
                ((HtmlElement) link).click();
        browser.web.waitForBackgroundJavaScript(5000);

        // 粘贴 on a fresh AI page fills it from the copied sale, so the return gets the 3 pieces of
        // W2P2.
        page = browser.click(browser.open("TFrmTranAI.appendStep1"), "粘贴");
        String target = browser.head(page, "TBNo_").getValue();
        assertTrue(target.startsWith("AI"), target);
        assertNumber(3, "select sum(Num_) from tranb2b where CorpNo_=? and TBNo_=? and PartCode_='W2P2'", CORP, target);
    }

    private static double stock() throws Exception {
        return TestProgram.number("select Stock_ from partstock where CorpNo_=? and Code_='W2P1'", CORP);
    }

    /** A new sale of the checkout (F1 增加 of its page); its number. */
    private String newSale() throws Exception {
        HtmlPage page = browser.open("FrmTranCheckoutBE.appendStep1");
        String url = page.getUrl().toString();
        assertTrue(url.contains("tbNo=BE"), page.asNormalizedText());
        // Everything after "tbNo=" (5 characters) to the end is taken, so the number must be the
        // last parameter of the URL the checkout page lands on.
        return url.substring(url.indexOf("tbNo=") + 5);
    }

    @Test
    void retailBill() throws Exception {
        String tbNo = newSale();
        HtmlPage page = browser.pick(browser.click(browser.open("TFrmTranBE.modify?tbNo=" + tbNo), "增加"), "加入单据",
                "W2P1", "3", "W2P2", "2");
        assertNumber(2, "select count(*) from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("二号零售");
        page = browser.click(page, "保存");
        // Same figure as the return: 4 × 12 + 2 × 25 = 98.
        assertNumber(98, "select TOriAmount_ from tranb2h where CorpNo_=? and TBNo_=? and Remark_='二号零售'", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        double stock = stock();
        page = browser.click(page, "生效");
        assertNumber(1, "select Status_ from tranb2h where CorpNo_=? and TBNo_=?", CORP, tbNo);
        // The sale takes the 4 pieces out of stock, the reverse of retailReturn.
        assertNumber(stock - 4, "select Stock_ from partstock where CorpNo_=? and Code_='W2P1'", CORP);
    }

    /** A bar code of no part scanned on the phone retail bill is answered so, and no line is added. */
    @Test
    void unknownBarcodeScanAddsNoLine() throws Exception {
        String tbNo = newSale();
        // The scan request names no bill, so it depends on the modify page opened just before it.
        browser.open("FrmMarketBE.modify?tbNo=" + tbNo);
        String answer = browser.web.getPage(TestProgram.url("/forms/FrmMarketBE.scanAppend?barcode=W2NONE"))
                .getWebResponse().getContentAsString();
        // The raw JSON answer must carry result false together with the no-such-part message.
        assertTrue(answer.contains("\"result\":false") && answer.contains("没有对应的商品"), answer);
        assertNumber(0, "select count(*) from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }

    @Test
    void retailLineEditedOnPhoneIsSaved() throws Exception {
        String tbNo = newSale();
        browser.pick(browser.click(browser.open("TFrmTranBE.modify?tbNo=" + tbNo), "增加"), "加入单据", "W2P1", "3", "W2P2", "2");
        // With device=phone the quantity input is found by its role attribute rather than as a
        // grid cell; it is cleared and then typed so that its key events run.
        HtmlPage page = browser.open("TFrmTranBE.modify?tbNo=" + tbNo + "&device=phone");
        HtmlInput num = page.querySelector("input[role=Num_]");
        num.setValue("");
        num.type("5");
        page = browser.click(page, "保存");
        assertTrue(browser.message(page).contains("保存成功"), browser.message(page));
        // 110 = 5 × 12 + 2 × 25.
        assertNumber(110, "select TOriAmount_ from tranb2h where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }

    @Test
    void checkout() throws Exception {
        String tbNo = newSale();
        HtmlPage page = browser.open("FrmTranCheckoutBE");
        for (String barcode : new String[] { "6900000020011", "6900000020028" }) {
            ((HtmlInput) page.getElementById("barcode")).type(barcode + "\n");
            browser.web.waitForBackgroundJavaScript(5000);
            page = (HtmlPage) browser.web.getCurrentWindow().getEnclosedPage();
        }
        assertNumber(2, "select count(*) from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("二号收银");
        page = browser.click(page, "保存");
        // 73 = 4 × 12 + 1 × 25, since the scanned W2P2 line has quantity 1.
        assertNumber(73, "select TOriAmount_ from tranb2h where CorpNo_=? and TBNo_=? and Remark_='二号收银'", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        double stock = stock();
        // F4 收款 opens the payment step and F3 确定 confirms it, which takes the sale into effect.
        page = browser.click(browser.click(page, "F4 收款"), "F3 确定");
        assertTrue(browser.message(page).contains("已生效"), browser.message(page));
        assertNumber(1, "select Status_ from tranb2h where CorpNo_=? and TBNo_=?", CORP, tbNo);
        assertNumber(stock - 4, "select Stock_ from partstock where CorpNo_=? and Code_='W2P1'", CORP);
    }
}
