/*
 * Drives the sales order (OD), sales bill (BC), sales return (AG) and order change (UO) pages
 * through one shared BillPageClicks browser, and checks the database after each click. Two
 * one-time setups write H8 and W4 customers, parts with box sizes 10 and 20 and stock of 100 and
 * 50, the 仓库 warehouse and the EnableNotODToBC company option. w4Order writes an order in effect
 * that the import tests read, and tick picks rows in a picker by the start of their check box
 * values. The menu and user option that single tests add are deleted again in stop.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.Page;
import org.htmlunit.WebWindow;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** The sales bill pages worked through their buttons in a browser: add lines, save, take into effect, delete a line. */
class SalesBillButtonsTest {
    static final String CORP = TestProgram.CORP;
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        // Each setup clears only its own code prefix (H8 here, W4 in startW4) before inserting, so
        // reruns start from the same rows.
        for (String table : new String[] { "cusinfo", "partinfo", "partstock" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'H8%'", CORP);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", CORP);
        // The class writes its own 仓库 row, with only a remark and Disable_ 0.
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,Remark_,Disable_) values (?,'仓库','主仓',0)", CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,Final_,Currency_,TaxRate_,OutUPLevel_,"
                + "PayType_,SalesCode_,EnableQuoteControl_,GetLastUP_,CusType_,SalesMode_) "
                + "values (?,'H8C01','八号客户有限公司','八号客户',0,1,'CNY',0,0,1,?,0,0,'0',0)", CORP, TestProgram.USER);
        // H8P01 sells at OutUP_ 12.5 with 10 to a box, and H8P02 at 30 with 20 to a box; the sales
        // bill totals below are made from these prices.
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,Used_,Status_,OutUP_,OutUP2_,"
                + "VipUP_,ListUP_,InUP_,CostUP_,UPControl_,Classify_,BoxSales_,PartType_,SalesStatus_) values "
                + "(?,'H8P01','八号锤','小号','把','箱',10,1,1,12.5,11,10,15,8,8,0,0,0,'0',0),"
                + "(?,'H8P02','八号钳','中号','把','箱',20,1,1,30,28,26,35,20,20,0,0,0,'0',0)", CORP, CORP);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'H8P01',100,100),(?,'H8P02',50,50)",
                CORP, CORP);
        TestProgram.sql("delete from s_corp_option where CorpNo_=? and Code_='EnableNotODToBC'", CORP);
        // The EnableNotODToBC option is set on for the company for every test of the class.
        TestProgram.sql("insert into s_corp_option (CorpNo_,Code_,Value_) values (?,'EnableNotODToBC','on')", CORP);
    }

    /** Rows of the page-script tests (prefix W4): a customer, two parts with stock, one with a bar code. */
    @BeforeAll
    static void startW4() throws Exception {
        TestProgram.start();
        for (String table : new String[] { "cusinfo", "partinfo", "partstock" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'W4%'", CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,Final_,Currency_,TaxRate_,OutUPLevel_,"
                + "PayType_,SalesCode_,EnableQuoteControl_,GetLastUP_,CusType_,SalesMode_) "
                + "values (?,'W4C01','四号客户有限公司','四号客户',0,1,'CNY',0,0,1,?,0,0,'0',0)", CORP, TestProgram.USER);
        // Only W4P01 has a bar code, 690W4P01, which the recheck and scan tests type; W4P02's is
        // empty.
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,Used_,Status_,OutUP_,OutUP2_,"
                + "VipUP_,ListUP_,InUP_,CostUP_,UPControl_,Classify_,BoxSales_,PartType_,SalesStatus_,Barcode_) values "
                + "(?,'W4P01','四号锤','小号','把','箱',10,1,1,12.5,11,10,15,8,8,0,0,0,'0',0,'690W4P01'),"
                + "(?,'W4P02','四号钳','中号','把','箱',20,1,1,30,28,26,35,20,20,0,0,0,'0',0,'')", CORP, CORP);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'W4P01',100,100),(?,'W4P02',50,50)",
                CORP, CORP);
    }

    @AfterAll
    static void stop() throws Exception {
        TestProgram.sql("delete from s_cus_menus where CorpNo_=? and Code_='FrmPrintCWSorting'", CORP);
        TestProgram.sql("delete from s_user_option where CorpNo_=? and Code_='AllowUpdateBCLogistics'", CORP);
        browser.close();
    }

    /** An order of the W4 customer in effect: line 1 three hammers, line 2 two pliers. */
    static void w4Order(String tbNo) throws Exception {
        // Head and lines are both deleted first, so a test can write its order number again on
        // every run.
        TestProgram.sql("delete from ordh where CorpNo_=? and TBNo_=?", CORP, tbNo);
        TestProgram.sql("delete from ordb where CorpNo_=? and TBNo_=?", CORP, tbNo);
        // TOriAmount_ 97.5 = 37.5 + 60, the sum of the two line amounts written below.
        TestProgram.sql("insert into ordh (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,RecCode_,SalesCode_,WHCode_,Status_,Final_,Finish_,"
                + "Currency_,ExRate_,TOriAmount_) values (?,'OD',?,curdate(),'W4C01','W4C01',?,'仓库',1,1,0,'CNY',1,97.5)",
                CORP, tbNo, TestProgram.USER);
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,GoodUP_,Discount_,OriAmount_,"
                + "OutNum_,Finish_,Final_,CWCode_,Rate1_,IsFree_,SpareNum_) values "
                + "(?,?,1,'W4P01','四号锤','小号','把',3,12.5,12.5,1,37.5,0,0,1,'仓库',1,0,0),"
                + "(?,?,2,'W4P02','四号钳','中号','把',2,30,30,1,60,0,0,1,'仓库',1,0,0)", CORP, tbNo, CORP, tbNo);
    }

    /** Ticks the check boxes of the name whose value starts with the prefix; the first one ticked. */
    static HtmlCheckBoxInput tick(HtmlPage page, String name, String prefix) {
        // first stays null until a box matches, then keeps that box while later matches are still
        // ticked; if nothing matches, the test fails and shows the page XML.
        HtmlCheckBoxInput first = null;
        for (DomElement box : page.getElementsByName(name))
            if (box.getAttribute("value").startsWith(prefix)) {
                ((HtmlCheckBoxInput) box).setChecked(true);
                first = first == null ? (HtmlCheckBoxInput) box : first;
            }
        assertTrue(first != null, page.asXml());
        return first;
    }

    @Test
    void salesBillAddsOrderLinesWithTheEditedQuantity() throws Exception {
        w4Order("ODW4001");
        HtmlPage page = browser.open("TFrmTranBC.appendHead?code=W4C01");
        String tbNo = browser.head(page, "TBNo_").getValue();
        page = browser.click(page, "从销售订单导入");
        HtmlCheckBoxInput line = tick(page, "chkPartCode", "ODW4001`1`");
        ((HtmlInput) line.getEnclosingElement("tr").querySelector("input[name=WaitNum]")).setValue("2");
        page = browser.click(page, "加入");
        assertTrue(browser.message(page).contains("添加成功"), browser.message(page));
        // Num_ 2 on the line linked by OrdNo_ and OrdIt_ shows that the edited quantity was taken,
        // not the ordered 3.
        assertNumber(2, "select Num_ from tranb1b where CorpNo_=? and TBNo_=? and OrdNo_='ODW4001' and OrdIt_=1", CORP, tbNo);
    }

    @Test
    void orderInEffectMakesSalesBill() throws Exception {
        w4Order("ODW4002");
        // 生成销售单 is clicked twice: first on the order page to open the picker, then in the picker
        // once every line of the order is ticked.
        HtmlPage page = browser.click(browser.open("TFrmTranOD.modify?tbNo=ODW4002"), "生成销售单");
        tick(page, "chkPartCode", "ODW4002`");
        page = browser.click(page, "生成销售单");
        String tbNo = browser.head(page, "TBNo_").getValue();
        assertTrue(tbNo.startsWith("BC"), page.asXml());
        assertNumber(2, "select count(*) from tranb1b where CorpNo_=? and TBNo_=? and OrdNo_='ODW4002'", CORP, tbNo);
    }

    @Test
    void lineQuantityTypedOnItsPageSetsPackagesAndAmount() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranBC.appendHead?code=W4C01", "W4P01", "3");
        String tbNo = browser.head(page, "TBNo_").getValue();
        page = browser.click(page, "内容");
        // On the line page opened by 内容 the quantity is a head field; it is cleared and then typed
        // rather than set, so its key events run.
        HtmlInput num = browser.head(page, "Num_");
        num.setValue("");
        num.type("6");
        page = browser.click(page, "保存");
        // Num1_ 0.6 = 6 / BoxNum_ 10, and OriAmount_ 75 = 6 × 12.5.
        assertNumber(0.6, "select Num1_ from tranb1b where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo);
        assertNumber(75, "select OriAmount_ from tranb1b where CorpNo_=? and TBNo_=? and It_=1 and Num_=6", CORP, tbNo);
    }

    @Test
    void orderLineQuantityTypedOnItsPageIsSaved() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranOD.appendHead?code=W4C01", "W4P01", "3");
        String tbNo = browser.head(page, "TBNo_").getValue();
        page = browser.click(page, "内容");
        browser.head(page, "Num_").setValue("7");
        page = browser.click(page, "保存");
        assertNumber(7, "select Num_ from ordb where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo);
    }

    @Test
    void orderLineFollowsTheGridEdit() throws Exception {
        // the page makes the OD settings row anew, with no price decimals of the company's: 4 places
        TestProgram.sql("delete from tboptions where CorpNo_=? and TB_='OD'", CORP);
        HtmlPage page = browser.newBill("TFrmTranOD.appendHead?code=W4C01", "W4P01", "3");
        String tbNo = browser.head(page, "TBNo_").getValue();
        HtmlInput num = browser.cell(page, "Num_", 1);
        num.setValue("");
        num.type("8");
        browser.cell(page, "OriUP_", 1).setValue("13.5");
        browser.click(page, "保存");
        // Num1_ 0.8 = 8 / 10; the Num_ and OriUP_ conditions show that both grid edits were saved.
        assertNumber(0.8, "select Num1_ from ordb where CorpNo_=? and TBNo_=? and It_=1 and Num_=8 and OriUP_=13.5", CORP, tbNo);
    }

    @Test
    void orderLineEditedOnPhoneIsSaved() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranOD.appendHead?code=W4C01", "W4P01", "3");
        String tbNo = browser.head(page, "TBNo_").getValue();
        page = browser.open("TFrmTranOD.modify?tbNo=" + tbNo + "&device=phone");
        // The phone layout's quantity input is found by its role attribute, then cleared and
        // typed.
        HtmlInput num = page.querySelector("input[role=Num_]");
        num.setValue("");
        num.type("5");
        page = browser.click(page, "保存");
        assertNumber(5, "select Num_ from ordb where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo);
    }

    @Test
    void lineRemarkShownByItsLinkIsSaved() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranOD.appendHead?code=W4C01", "W4P01", "3");
        String tbNo = browser.head(page, "TBNo_").getValue();
        HtmlElement remarkLine = page.getHtmlElementById("tr1_1");
        assertTrue(remarkLine.getAttribute("style").contains("none"), remarkLine.asXml());
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("href").contains("displaySwitchID('tr1_1')"))
                ((HtmlElement) link).click();
        assertTrue(!remarkLine.getAttribute("style").contains("none"), remarkLine.asXml());
        browser.cell(page, "Remark_", 1).setValue("四号备注");
        page = browser.click(page, "保存");
        assertNumber(1, "select count(*) from ordb where CorpNo_=? and TBNo_=? and It_=1 and Remark_='四号备注'", CORP, tbNo);
    }

    @Test
    void orderCopiedToMemoryIsPastedIntoAnother() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranOD.appendHead?code=W4C01", "W4P02", "4");
        // The 4 × W4P02 line copied here must come back by 粘贴 on a new OD bill of the same
        // customer.
        browser.click(page, "复制此单到内存");
        page = browser.open("TFrmTranOD.appendHead?code=W4C01");
        String tbNo = browser.head(page, "TBNo_").getValue();
        browser.click(page, "粘贴");
        assertNumber(4, "select Num_ from ordb where CorpNo_=? and TBNo_=? and PartCode_='W4P02'", CORP, tbNo);
    }

    @Test
    void internalRemarkSavedFromTheList() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranBC.appendHead?code=W4C01", "W4P02", "1");
        String tbNo = browser.head(page, "TBNo_").getValue();
        // On the phone list, the link whose onclick names this bill opens a box whose payRemark
        // text is stored in PayRemark_ when 确认 is clicked.
        page = browser.open("TFrmTranBC?device=phone");
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("onclick").contains(tbNo))
                ((HtmlElement) link).click();
        ((HtmlTextArea) page.querySelector("textarea[name=payRemark]")).setText("四号内部备注");
        page = browser.click(page, "确认");
        assertNumber(1, "select count(*) from tranb1h where CorpNo_=? and TBNo_=? and PayRemark_='四号内部备注'", CORP, tbNo);
    }

    @Test
    void logisticsPageTakesAChosenAddress() throws Exception {
        // The AllowUpdateBCLogistics user option is turned on for the test user and is deleted
        // again in stop.
        TestProgram.sql("delete from s_user_option where CorpNo_=? and Code_='AllowUpdateBCLogistics'", CORP);
        TestProgram.sql("insert into s_user_option (CorpNo_,UserCode_,Code_,Value_) values (?,?,'AllowUpdateBCLogistics','on')",
                CORP, TestProgram.USER);
        // mongo_cusInfo keeps a customer's receiving addresses as JSON in data_; the table is made
        // if missing, and the W4C01 document is rewritten with one address.
        TestProgram.sql("create table if not exists mongo_cusInfo (UID_ bigint not null auto_increment primary key,"
                + " data_ longtext not null) default charset=utf8mb4");
        TestProgram.sql("delete from mongo_cusInfo where data_ like '%W4C01%'");
        TestProgram.sql("insert into mongo_cusInfo (data_) values (?)", "{\"corpNo_\":\"" + CORP + "\",\"cusCode_\":\"W4C01\","
                + "\"receiving_\":[{\"code_\":\"1\",\"address_\":\"四号路1号\",\"contact_\":\"四号\",\"mobile_\":\"13800000004\"}]}");
        HtmlPage page = browser.newBill("TFrmTranBC.appendHead?code=W4C01", "W4P02", "1");
        String tbNo = browser.head(page, "TBNo_").getValue();
        // 物流公司 opens the logistics page and 选择 takes its one address; saving must copy the
        // address, contact and mobile into the bill head.
        page = browser.click(browser.click(page, "物流公司"), "选择");
        page = browser.click(page, "保存");
        assertNumber(1, "select count(*) from tranb1h where CorpNo_=? and TBNo_=? and Address_='四号路1号' and Contact_='四号' "
                + "and Tel_='13800000004'", CORP, tbNo);
    }

    @Test
    void shipmentRecheckCountsAScannedBarcode() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranBC.appendHead?code=W4C01", "W4P01", "3");
        String tbNo = browser.head(page, "TBNo_").getValue();
        page = browser.click(browser.open("TFrmTranBC.modify?tbNo=" + tbNo + "&device=phone"), "出货复检");
        ((HtmlInput) page.getElementById("barcode")).type("690W4P01\n");
        browser.web.waitForBackgroundJavaScript(5000);
        assertNumber(1, "select CheckNum_ from inspection where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo);
    }

    /** A part scanned again on the phone sales bill once it is in effect: the refused save is answered as failed; a bar code of no part is answered so. */
    @Test
    void scanOnABillInEffectIsAnsweredAsFailed() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranBC.appendHead?code=W4C01", "W4P01", "3");
        String tbNo = browser.head(page, "TBNo_").getValue();
        // The bill is taken into effect first, so a later scan on it must be refused.
        browser.click(page, "生效");
        browser.open("FrmMarketBC.modify?tbNo=" + tbNo);
        String answer = browser.web.getPage(TestProgram.url("/forms/FrmMarketBC.scanAppend?barcode=690W4P01"))
                .getWebResponse().getContentAsString();
        assertTrue(answer.contains("\"result\":false") && answer.contains("已生效"), answer);
        assertNumber(3, "select Num_ from tranb1b where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo);
        answer = browser.web.getPage(TestProgram.url("/forms/FrmMarketBC.scanAppend?barcode=W4NONE"))
                .getWebResponse().getContentAsString();
        assertTrue(answer.contains("没有对应的商品"), answer);
    }

    @Test
    void sortingListsPrintedTogether() throws Exception {
        TestProgram.sql("delete from s_cus_menus where CorpNo_=? and Code_='FrmPrintCWSorting'", CORP);
        // The FrmPrintCWSorting menu is added for the company and the warehouse's PrintCWAccount_
        // is set to the test user; stop deletes the menu row.
        TestProgram.sql("insert into s_cus_menus (CorpNo_,Code_) values (?,'FrmPrintCWSorting')", CORP);
        TestProgram.sql("update stockcwlist set PrintCWAccount_=? where CorpNo_=? and Code_='仓库'", TestProgram.USER, CORP);
        HtmlPage page = browser.newBill("TFrmTranBC.appendHead?code=W4C01", "W4P02", "1");
        String tbNo = browser.head(page, "TBNo_").getValue();
        // 生效 followed by 发送仓别分拣单 sends the bill to the list that FrmPrintCWSorting shows, where
        // its row is ticked by the bill number and a backtick.
        page = browser.click(browser.click(page, "生效"), "发送仓别分拣单");
        page = browser.open("FrmPrintCWSorting");
        tick(page, "items", tbNo + "`");
        // The 打印 button is found by its trimmed text.
        for (DomElement button : page.getElementsByTagName("button"))
            if ("打印".equals(button.getTextContent().trim()))
                ((HtmlElement) button).click();
        browser.web.waitForBackgroundJavaScript(5000);
        boolean printed = false;
        // The test passes if any top-level window shows a PDF whose URL contains exportPdf and
        // this bill's number.
        for (WebWindow window : browser.web.getTopLevelWindows()) {
            Page shown = window.getEnclosedPage();
            printed |= shown.getUrl().toString().contains("exportPdf") && shown.getUrl().toString().contains(tbNo)
                    && "application/pdf".equals(shown.getWebResponse().getContentType());
        }
        assertTrue(printed, "no PDF of the sorting list " + tbNo);
    }

    @Test
    void salesReturnAddsLinesOfASalesBill() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranBC.appendHead?code=W4C01", "W4P02", "2");
        String bcNo = browser.head(page, "TBNo_").getValue();
        // The sales bill is taken into effect before the return's 从销售单导入 picker is opened, and its
        // lines are ticked by the bill number prefix.
        browser.click(page, "生效");
        page = browser.click(browser.open("TFrmTranAG.appendHead?code=W4C01"), "从销售单导入");
        tick(page, "chkPartCode", bcNo + "`");
        page = browser.click(page, "添加");
        // The join checks that a return line carries the sale's number in BCNo_ and belongs to a
        // W4C01 head.
        assertNumber(1, "select count(*) from tranb2b b join tranb2h h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ "
                + "where b.CorpNo_=? and b.BCNo_=? and h.CusCode_='W4C01'", CORP, bcNo);
    }

    @Test
    void salesBill() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranBC.appendHead?code=H8C01", "H8P01", "3", "H8P02", "2");
        String tbNo = browser.head(page, "TBNo_").getValue();
        assertTrue(tbNo.startsWith("BC"), page.asXml());
        assertNumber(2, "select count(*) from tranb1b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("八号备注");
        page = browser.click(page, "保存");
        // 110 = 4 × OutUP_ 12.5 + 2 × 30.
        assertNumber(110, "select TOriAmount_ from tranb1h where CorpNo_=? and TBNo_=? and Remark_='八号备注'", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from tranb1b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertTrue(browser.message(page).contains("生效成功"), browser.message(page));
        assertNumber(1, "select Status_ from tranb1h where CorpNo_=? and TBNo_=?", CORP, tbNo);
        assertNumber(96, "select Stock_ from partstock where CorpNo_=? and Code_='H8P01'", CORP);
    }

    @Test
    void salesOrder() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranOD.appendHead?code=H8C01", "H8P01", "3", "H8P02", "2");
        String tbNo = browser.head(page, "TBNo_").getValue();
        assertNumber(2, "select count(*) from ordb where CorpNo_=? and TBNo_=?", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("八号订单");
        page = browser.click(page, "保存");
        assertNumber(4, "select b.Num_ from ordh h join ordb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where h.CorpNo_=? and h.TBNo_=? and h.Remark_='八号订单' and b.It_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from ordb where CorpNo_=? and TBNo_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertNumber(1, "select Status_ from ordh where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }

    @Test
    void salesReturn() throws Exception {
        HtmlPage page = browser.newBill("TFrmTranAG.appendHead?code=H8C01", "H8P01", "3", "H8P02", "2");
        String tbNo = browser.head(page, "TBNo_").getValue();
        assertNumber(2, "select count(*) from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("八号退货");
        page = browser.click(page, "保存");
        // 110 = 4 × 12.5 + 2 × 30, the same prices as the sales bill.
        assertNumber(110, "select TOriAmount_ from tranb2h where CorpNo_=? and TBNo_=? and Remark_='八号退货'", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from tranb2b where CorpNo_=? and TBNo_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertNumber(1, "select Status_ from tranb2h where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }

    @Test
    void salesOrderChange() throws Exception {
        TestProgram.sql("delete from ordh where CorpNo_=? and TBNo_='ODH8001'", CORP);
        TestProgram.sql("delete from ordb where CorpNo_=? and TBNo_='ODH8001'", CORP);
        TestProgram.sql("insert into ordh (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,RecCode_,SalesCode_,WHCode_,Status_,Final_,Finish_,"
                + "Currency_,ExRate_,TOriAmount_) values (?,'OD','ODH8001',curdate(),'H8C01','H8C01',?,'仓库',1,1,0,'CNY',1,97.5)",
                CORP, TestProgram.USER);
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,GoodUP_,Discount_,OriAmount_,"
                + "OutNum_,Finish_,Final_,CWCode_,Rate1_,IsFree_) values "
                + "(?,'ODH8001',1,'H8P01','八号锤','小号','把',3,12.5,12.5,1,37.5,0,0,1,'仓库',1,0),"
                + "(?,'ODH8001',2,'H8P02','八号钳','中号','把',2,30,30,1,60,0,0,1,'仓库',1,0)", CORP, CORP);
        // 增加 opens the order picker; every line of ODH8001 is ticked by the "ODH8001`" prefix, and
        // 保存 makes a change bill of two lines.
        HtmlPage page = browser.click(browser.open("FrmTranUO.appendHead?code=H8C01"), "增加");
        for (DomElement box : page.getElementsByName("checkBoxName"))
            if (box.getAttribute("value").startsWith("ODH8001`"))
                ((HtmlCheckBoxInput) box).setChecked(true);
        page = browser.click(page, "保存");
        // The change bill's fields and tables use lower-case names such as tb_no_ and num_, unlike
        // the other bills.
        String tbNo = browser.head(page, "tb_no_").getValue();
        assertNumber(2, "select count(*) from t_ord_change_b where corp_no_=? and tb_no_=?", CORP, tbNo);

        browser.cell(page, "num_", 1).setValue("4");
        browser.head(page, "remark_").setValue("八号变更");
        page = browser.click(page, "保存");
        assertNumber(4, "select b.num_ from t_ord_change_h h join t_ord_change_b b on b.corp_no_=h.corp_no_ "
                + "and b.tb_no_=h.tb_no_ where h.corp_no_=? and h.tb_no_=? and h.remark_='八号变更' and b.it_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from t_ord_change_b where corp_no_=? and tb_no_=?", CORP, tbNo);

        // Taking the change into effect must write its quantity 4 onto the order line named by
        // order_no_ and order_it_.
        page = browser.click(page, "生效");
        assertNumber(1, "select status_ from t_ord_change_h where corp_no_=? and tb_no_=?", CORP, tbNo);
        // the change lines take the order's lines in the order the picker lists them, which is not set
        assertNumber(4, "select o.Num_ from ordb o join t_ord_change_b b on b.corp_no_=o.CorpNo_ and b.order_no_=o.TBNo_ "
                + "and b.order_it_=o.It_ where b.corp_no_=? and b.tb_no_=?", CORP, tbNo);
    }

    @Test
    void signRecordsShowTheirBillNumberAsText() throws Exception {
        // Each row gives the bill type, its page, and the label shown before the number.
        String[][] pages = { { "UO", "FrmTranUO", "销售订单变更单号：" }, { "OD", "TFrmTranOD", "订单单号：" },
                { "AG", "TFrmTranAG", "销售退货单号：" }, { "BC", "TFrmTranBC", "销售单号：" } };
        for (String[] item : pages) {
            // The number contains <b>H8</b>, sent percent-encoded in the URL; the page text must
            // show the tags literally after the label.
            String tbNo = item[0] + "<b>H8</b>";
            TestProgram.sql("delete from wf_flowh where CorpNo_=? and TBNo_=?", CORP, tbNo);
            // A wf_flowh row with Status_ 0 gives the page a sign record to show.
            TestProgram.sql("insert into wf_flowh (CorpNo_,TB_,TBNo_,Status_,AppUser_) values (?,?,?,0,?)", CORP, item[0], tbNo,
                    TestProgram.USER);
            HtmlPage page = browser.open(item[1] + ".showFlowRecord?TBNo=" + item[0] + "%3Cb%3EH8%3C%2Fb%3E");
            assertTrue(page.asNormalizedText().contains(item[2] + tbNo), page.asXml());
        }
    }

    @Test
    void effectiveOrderChangeIsNotSavedAgain() throws Exception {
        TestProgram.sql("delete from t_ord_change_h where corp_no_=? and tb_no_='UOH8001'", CORP);
        TestProgram.sql("insert into t_ord_change_h (corp_no_,tb_,tb_no_,tb_date_,cus_code_,remark_,status_,final_) "
                + "values (?,'UO','UOH8001',curdate(),'H8C01','八号生效',1,1)", CORP);
        // Calls the UO save service in-process with the effective bill's number and a new remark;
        // the call must not be ok, and the stored remark must stay 八号生效.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("tb_no_", "UOH8001").setValue("remark_", "八号改过");
        assertFalse(TradeServices.SvrTranUO.save.callLocal(TestProgram.handle(), dataIn).isOk());
        assertNumber(1, "select count(*) from t_ord_change_h where corp_no_=? and tb_no_='UOH8001' and remark_='八号生效'", CORP);
    }
}
