package site.obvoro.trade.forms;

import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInlineFrame;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The purchase bill pages worked through their buttons in a browser: add lines, save, take into effect, delete a line. */
class PurchaseBillButtonsTest {
    static final String CORP = TestProgram.CORP;
    /**
     * Shared by all tests and closed in stop, so pages and sign-in carry across tests.
     */
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        // Clearing by the H8Q prefix lets the start-up run again without duplicate keys.
        for (String table : new String[] { "supinfo", "partinfo", "partstock" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'H8Q%'", CORP);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", CORP);
        // The warehouse code is the one the seeded orders below use as WHCode_ and CWCode_.
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,Remark_,Disable_) values (?,'仓库','主仓',0)", CORP);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,Currency_,TaxRate_) "
                + "values (?,'H8Q01','八号供应有限公司','八号供应',0,'CNY',0)", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,Used_,Status_,OutUP_,OutUP2_,"
                + "VipUP_,ListUP_,InUP_,CostUP_,UPControl_,Classify_,BoxSales_,PartType_,SalesStatus_) values "
                + "(?,'H8Q01','八号螺母','M8','个','箱',10,1,1,2,2,2,3,1.5,1.5,0,0,0,'0',0),"
                + "(?,'H8Q02','八号螺栓','M8','个','箱',10,1,1,4,4,4,5,3,3,0,0,0,'0',0)", CORP, CORP);
        // Stock starts at 100 for H8Q01, which purchaseReceipt checks grows to 104.
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'H8Q01',100,100),(?,'H8Q02',50,50)",
                CORP, CORP);
    }

    /** Rows of the page-script tests (prefix W4): two suppliers, a part with stock. */
    @BeforeAll
    static void startW4() throws Exception {
        // JUnit runs both start-up methods before any test. They touch different code prefixes, so
        // neither depends on the other's rows.
        TestProgram.start();
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_ like 'W4S%'", CORP);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ like 'W4Q%'", CORP);
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_ like 'W4Q%'", CORP);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,Currency_,TaxRate_) values "
                + "(?,'W4S01','四号供应有限公司','四号供应',0,'CNY',0),(?,'W4S02','四号二供应有限公司','四号二供应',0,'CNY',0)",
                CORP, CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,Used_,Status_,OutUP_,OutUP2_,"
                + "VipUP_,ListUP_,InUP_,CostUP_,UPControl_,Classify_,BoxSales_,PartType_,SalesStatus_) values "
                + "(?,'W4Q01','四号螺母','M4','个','箱',10,1,1,2,2,2,3,1.5,1.5,0,0,0,'0',0)", CORP);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'W4Q01',100,100)", CORP);
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the menu row the security-code test inserts, so it outlives no other test class.
        TestProgram.sql("delete from s_cus_menus where CorpNo_=? and Code_='FrmPartSecurity'", CORP);
        browser.close();
    }

    @Test
    void securityCodesScannedAndReturnedOnALine() throws Exception {
        TestProgram.sql("delete from s_cus_menus where CorpNo_=? and Code_='FrmPartSecurity'", CORP);
        // The menu row is inserted before the bill is opened, so the page shows the scan link.
        TestProgram.sql("insert into s_cus_menus (CorpNo_,Code_) values (?,'FrmPartSecurity')", CORP);
        TestProgram.sql("delete from partsecurity where CorpNo_=? and SecurityCode_='W4SEC001'", CORP);
        HtmlPage page = browser.newBill("TFrmTranAB.appendHead?code=W4S01", "W4Q01", "3");
        String tbNo = browser.head(page, "TBNo_").getValue();
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("href").contains("scanSecurityCode"))
                page = (HtmlPage) ((HtmlElement) link).click();
        ((HtmlInput) page.getElementById("SecurityCode_")).type("W4SEC001\n");
        browser.web.waitForBackgroundJavaScript(5000);
        assertNumber(1, "select count(*) from partsecurity where CorpNo_=? and SecurityCode_='W4SEC001' and ABNo_=? and ABIt_=1",
                CORP, tbNo);

        // The page is read from the window again, because the scan may have reloaded it.
        page = (HtmlPage) browser.web.getCurrentWindow().getEnclosedPage();
        ((HtmlElement) page.getElementById("num2")).click();
        ((HtmlInput) page.getElementById("SecurityCode_")).type("W4SEC001\n");
        browser.web.waitForBackgroundJavaScript(5000);
        // After clicking num2, scanning the same code again leaves no row for this receipt.
        assertNumber(0, "select count(*) from partsecurity where CorpNo_=? and SecurityCode_='W4SEC001' and ABNo_=?", CORP, tbNo);
    }

    @Test
    void purchaseReturnAddsLinesOfAReceipt() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranAB.appendHead?code=W4S01", "W4Q01", "3");
        String abNo = browser.head(page, "TBNo_").getValue();
        // The receipt is taken into effect first, and then offered to the return's import list.
        browser.click(page, "生效");
        page = browser.open("TFrmTranBG.appendHead?code=W4S01");
        String bgNo = browser.head(page, "TBNo_").getValue();
        page = browser.click(page, "从进货单");
        // The values of the boxes start with the receipt number followed by a backtick.
        for (DomElement box : page.getElementsByName("chkPartCode"))
            if (box.getAttribute("value").startsWith(abNo + "`"))
                ((HtmlCheckBoxInput) box).setChecked(true);
        page = browser.click(page, "加入单据");
        // The return is kept in the same line table as the receipts, and it takes the full 3 of
        // the receipt.
        assertNumber(3, "select Num_ from trana2b where CorpNo_=? and TBNo_=? and PartCode_='W4Q01'", CORP, bgNo);
    }

    @Test
    void orderLinesMovedToAnotherSupplier() throws Exception {
        TestProgram.sql("delete from purh where CorpNo_=? and TBNo_='DAW4001'", CORP);
        TestProgram.sql("delete from purb where CorpNo_=? and TBNo_='DAW4001'", CORP);
        // The order is left unconfirmed, so it is listed on the approval page.
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,WHCode_,Final_) "
                + "values (?,'DA','DAW4001',curdate(),'W4S01',0,'仓库',0)", CORP);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUp_,OriAmount_,CWCode_,Finish_,"
                + "Final_,ReceiveDate_) values (?,'DAW4001',1,'W4Q01','四号螺母','M4','个',50,2,100,'仓库',0,0,curdate())", CORP);
        HtmlPage page = browser.open("TFrmApprovalDA");
        for (DomElement box : page.getElementsByName("items"))
            if (box.getAttribute("value").startsWith("DAW4001="))
                ((HtmlCheckBoxInput) box).setChecked(true);
        page = browser.click(page, "变更供应商");
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("href").contains("showSupDialog('newSupCode"))
                ((HtmlElement) link).click();
        // The dialog opens in an iframe and is given up to 5 s to load.
        browser.web.waitForBackgroundJavaScript(5000);
        HtmlInlineFrame frame = (HtmlInlineFrame) page.getElementsByTagName("iframe").get(0);
        HtmlPage picker = (HtmlPage) frame.getEnclosedPage();
        ((HtmlInput) picker.getElementById("SearchText_")).setValue("W4S02");
        browser.click(picker, "查询");
        // The picker is read again from the frame, because the search replaced it.
        picker = (HtmlPage) frame.getEnclosedPage();
        for (DomElement row : picker.getElementsByTagName("tr"))
            if (row.asNormalizedText().contains("W4S02"))
                for (DomElement cell : row.getElementsByTagName("td"))
                    if ("选择".equals(cell.getTextContent().trim()))
                        ((HtmlElement) cell).click();
        // The new supplier is written only when the change is confirmed.
        page = browser.click(page, "确认");
        assertNumber(1, "select count(*) from purh where CorpNo_=? and TBNo_='DAW4001' and SupCode_='W4S02'", CORP);
    }

    @Test
    void purchaseReceipt() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranAB.appendHead?code=H8Q01", "H8Q01", "3", "H8Q02", "2");
        String tbNo = browser.head(page, "TBNo_").getValue();
        assertNumber(2, "select count(*) from trana2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("八号进货");
        page = browser.click(page, "保存");
        // The join on the remark shows that the head and line edits were saved together.
        assertNumber(4, "select b.Num_ from trana2h h join trana2b b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where h.CorpNo_=? and h.TBNo_=? and h.Remark_='八号进货' and b.It_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from trana2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertNumber(1, "select Status_ from trana2h where CorpNo_=? and TBNo_=?", CORP, tbNo);
        assertNumber(104, "select Stock_ from partstock where CorpNo_=? and Code_='H8Q01'", CORP);
    }

    @Test
    void purchaseReturn() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranBG.appendHead?code=H8Q01", "H8Q01", "3", "H8Q02", "2");
        String tbNo = browser.head(page, "TBNo_").getValue();
        assertNumber(2, "select count(*) from trana2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("八号退回");
        page = browser.click(page, "保存");
        assertNumber(4, "select b.Num_ from trana2h h join trana2b b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where h.CorpNo_=? and h.TBNo_=? and h.Remark_='八号退回' and b.It_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from trana2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertNumber(1, "select Status_ from trana2h where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }

    @Test
    void purchaseRequest() throws Exception {
        // Request bills use lower-case tables and fields, so head, cell and the asserts name
        // tb_no_ and num_.
        HtmlPage page = browser.newBill("FrmTranFA.appendHead?deptCode=H8D", "H8Q01", "3", "H8Q02", "2");
        String tbNo = browser.head(page, "tb_no_").getValue();
        assertNumber(2, "select count(*) from t_tranfa_b where corp_no_=? and tb_no_=?", CORP, tbNo);

        browser.cell(page, "num_", 1).setValue("4");
        browser.head(page, "remark_").setValue("八号请购");
        page = browser.click(page, "保存");
        assertNumber(4, "select b.num_ from t_tranfa_h h join t_tranfa_b b on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_ "
                + "where h.corp_no_=? and h.tb_no_=? and h.remark_='八号请购' and b.it_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from t_tranfa_b where corp_no_=? and tb_no_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertNumber(1, "select status_ from t_tranfa_h where corp_no_=? and tb_no_=?", CORP, tbNo);
    }

    @Test
    void requestLineAmountsFollowTheGridEdit() throws Exception {
        HtmlPage page = browser.newBill("FrmTranFA.appendHead?deptCode=W4D", "W4Q01", "4", "H8Q01", "4");
        String tbNo = browser.head(page, "tb_no_").getValue();
        TestProgram.sql("update t_tranfa_b set ori_up_=3, ori_amount_=12 where corp_no_=? and tb_no_=? and it_=2", CORP, tbNo);
        page = browser.open("FrmTranFA.modify?tbNo=" + tbNo);
        for (String[] edit : new String[][] { { "num_", "5" }, { "ori_up_", "6" } }) {
            HtmlInput input = browser.cell(page, edit[0], 1);
            // The field is cleared first because type appends. Typing, unlike setValue, raises key
            // events, so the grid's script recalculates the amount.
            input.setValue("");
            input.type(edit[1]);
        }
        browser.click(page, "保存");
        assertNumber(42, "select sum(b.ori_amount_) from t_tranfa_h h join t_tranfa_b b on b.corp_no_=h.corp_no_ "
                + "and b.tb_no_=h.tb_no_ where h.corp_no_=? and h.tb_no_=? and h.tori_amount_=42", CORP, tbNo);
    }

    @Test
    void salesForecast() throws Exception {
        HtmlPage page = browser.newBill("FrmTranFO.appendHead", "H8Q01", "3", "H8Q02", "2");
        String tbNo = browser.head(page, "tb_no_").getValue();
        assertNumber(2, "select count(*) from tranfob where corp_no_=? and tb_no_=?", CORP, tbNo);

        browser.cell(page, "num_", 1).setValue("4");
        browser.head(page, "remark_").setValue("八号预测");
        page = browser.click(page, "保存");
        assertNumber(4, "select b.num_ from tranfoh h join tranfob b on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_ "
                + "where h.corp_no_=? and h.tb_no_=? and h.remark_='八号预测' and b.it_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from tranfob where corp_no_=? and tb_no_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertNumber(1, "select status_ from tranfoh where corp_no_=? and tb_no_=?", CORP, tbNo);
    }

    @Test
    void forecastLinesTakeEffectWithTheirBill() throws Exception {
        HtmlPage page = browser.newBill("FrmTranFO.appendHead", "H8Q01", "3", "H8Q02", "2");
        String tbNo = browser.head(page, "tb_no_").getValue();
        browser.click(page, "生效");
        // Taking effect must mark both lines as final, not just the head.
        assertNumber(2, "select count(*) from tranfob where corp_no_=? and tb_no_=? and final_=1", CORP, tbNo);
    }

    @Test
    void purchaseReceiptNote() throws Exception {
        TestProgram.sql("delete from purh where CorpNo_=? and TBNo_='DAH8001'", CORP);
        TestProgram.sql("delete from purb where CorpNo_=? and TBNo_='DAH8001'", CORP);
        // The order is confirmed and final, so its lines can be imported into a receipt note.
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,WHCode_,Final_) "
                + "values (?,'DA','DAH8001',curdate(),'H8Q01',1,'仓库',1)", CORP);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUp_,OriAmount_,CWCode_,Finish_,"
                + "Final_,ReceiveDate_) values (?,'DAH8001',1,'H8Q01','八号螺母','M8','个',50,2,100,'仓库',0,1,curdate()),"
                + "(?,'DAH8001',2,'H8Q02','八号螺栓','M8','个',60,4,240,'仓库',0,1,curdate())", CORP, CORP);
        // The new note is opened first, and the import page works on that note.
        browser.open("FrmTranRN.appendHead?code=H8Q01");
        HtmlPage page = browser.open("FrmTranRN.importDA");
        for (DomElement box : page.getElementsByName("checkBoxName"))
            if (box.getAttribute("value").startsWith("DAH8001,"))
                ((HtmlCheckBoxInput) box).setChecked(true);
        page = browser.click(page, "导入");
        String tbNo = browser.head(page, "tb_no_").getValue();
        assertNumber(2, "select count(*) from t_pur_receiptb where corp_no_=? and tb_no_=?", CORP, tbNo);

        browser.cell(page, "num_", 1).setValue("45");
        browser.head(page, "remark_").setValue("八号暂收");
        page = browser.click(page, "保存");
        assertNumber(45, "select b.num_ from t_pur_receipth h join t_pur_receiptb b on b.corp_no_=h.corp_no_ "
                + "and b.tb_no_=h.tb_no_ where h.corp_no_=? and h.tb_no_=? and h.remark_='八号暂收' and b.it_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from t_pur_receiptb where corp_no_=? and tb_no_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertNumber(1, "select status_ from t_pur_receipth where corp_no_=? and tb_no_=?", CORP, tbNo);
    }
}
