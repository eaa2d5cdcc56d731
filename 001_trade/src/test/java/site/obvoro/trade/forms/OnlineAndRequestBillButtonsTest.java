/*
 * Drives bill pages through their buttons in a headless browser and checks each step in the
 * database. The bills covered are web orders (OC), online orders (OE) and online purchases from a
 * supplier company (DE), both stored in trandeh/trandeb, plus batch purchase requests (NA) and
 * shipment requests (SA). start sets up the shared fixtures: the company row, customer W1C01 and
 * three parts with stock. Tests that involve another company clear and fill that company's tables
 * themselves, and their bills are looked up under that company's number. Two further tests check
 * that a web order with an emptied date is not saved, and that deleting a line whose notice head
 * is gone reports failure.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.Page;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/**
 * The online order (OC, OE, DE) and request (NA, SA) bill pages worked through their buttons in a browser: add lines,
 * save, take into effect, delete a line.
 */
class OnlineAndRequestBillButtonsTest {
    static final String CORP = TestProgram.CORP;
    /** the downstream company of the shipment request */
    static final String CUS_CORP = "991201";
    /** the supplier company of the online purchase */
    static final String SUP_CORP = "991202";
    /**
     * A single browser session is shared by every test and closed in stop.
     */
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        // The company row is inserted only when absent, so a rerun does not duplicate it.
        TestProgram.sql("insert into ourinfo (CorpNo_,Name_,ShortName_) select ?,'测试贸易有限公司','测试贸易' from dual "
                + "where not exists (select * from ourinfo where CorpNo_=?)", CORP, CORP);
        // Codes starting with W1 are cleared first, so the inserts below cannot clash with rows
        // left by an earlier run.
        for (String table : new String[] { "cusinfo", "partinfo", "partstock" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'W1%'", CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,Final_,Currency_,TaxRate_,OutUPLevel_,"
                + "PayType_,SalesCode_,EnableQuoteControl_,GetLastUP_,CusType_,SalesMode_,Area1_,Area2_,Address_,Contact_,Mobile_) "
                + "values (?,'W1C01','一号茶庄有限公司','一号茶庄',0,1,'CNY',0,0,1,?,0,0,'0',0,'湖北省','武汉市','中山路1号','张三',"
                + "'13900000101')", CORP, TestProgram.USER);
        // Sale prices are 6, 40 and 30, with box counts of 10, 5 and 5.
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,Used_,Status_,OutUP_,OutUP2_,"
                + "VipUP_,ListUP_,InUP_,CostUP_,UPControl_,Classify_,BoxSales_,PartType_,SalesStatus_,PartSource_) values "
                + "(?,'W1P01','一号茶杯','白瓷','只','箱',10,1,1,6,6,6,8,4,4,0,0,0,'0',0,1),"
                + "(?,'W1P02','一号茶壶','紫砂','把','箱',5,1,1,40,40,40,50,25,25,0,0,0,'0',0,1),"
                + "(?,'W1P03','一号茶盘','竹','个','箱',5,1,1,30,30,30,35,20,20,0,0,0,'0',0,1)", CORP, CORP, CORP);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'W1P01',100,100),(?,'W1P02',50,50),"
                + "(?,'W1P03',20,20)", CORP, CORP, CORP);
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    @Test
    void webOrder() throws Exception {
        TestProgram.sql("delete from s_link_shop_info where corp_no_=? and shop_code_='W1S01'", CORP);
        // The shop belongs to the test user, so it can be chosen in the page's ShopCode_ list.
        TestProgram.sql("insert into s_link_shop_info (corp_no_,owner_id_,shop_code_,shop_name_,status_) "
                + "values (?,?,'W1S01','一号旗舰店',0)", CORP, TestProgram.USER);
        TestProgram.sql("delete from t_base_area where Area1_ in ('一号省','二号省')");
        // Two provinces, each with a single city, so picking 二号市 only works after 二号省 has been
        // chosen.
        TestProgram.sql("insert into t_base_area (Area1_,Area2_,Area3_,Area4_) values ('一号省','一号市','一号县','一号镇'),"
                + "('二号省','二号市','二号县','二号镇')");
        HtmlPage page = browser.open("TFrmTranOC.appendHead_cus?code=W1C01");
        ((HtmlSelect) page.getElementById("ShopCode_")).setSelectedAttribute("W1S01", true);
        ((HtmlSelect) page.getElementById("Area1_")).setSelectedAttribute("二号省", true);
        // Gives the page's scripts up to 5000 ms after the province change before the city is
        // picked.
        browser.web.waitForBackgroundJavaScript(5000);
        ((HtmlSelect) page.getElementById("Area2_")).setSelectedAttribute("二号市", true);
        // the modify page names js/layer/layer.js, which none of its functions needs and so is not served
        browser.web.getOptions().setThrowExceptionOnFailingStatusCode(false);
        // The finally block turns status failures back into exceptions, so later tests still fail
        // on them.
        try {
            page = browser.click(page, "保存");
            String tbNo = browser.head(page, "TBNo_").getValue();
            // The first save creates the bill, and its number is read back from the head field.
            assertNumber(1, "select count(*) from tranoch where CorpNo_=? and TBNo_=? and Area2_='二号市'", CORP, tbNo);
            // Three parts are added through the add dialog, with quantities 3, 2 and 1.
            page = browser.pick(browser.click(page, "增加"), "加入单据", "W1P01", "3", "W1P02", "2", "W1P03", "1");
            assertNumber(3, "select count(*) from tranocb where CorpNo_=? and TBNo_=?", CORP, tbNo);

            page = browser.deleteLine(page, 2);
            assertNumber(2, "select count(*) from tranocb where CorpNo_=? and TBNo_=?", CORP, tbNo);

            // lines 1 and 3 are left: the save writes line 3 (W1P03), not a line 2; then numbers the lines anew
            browser.cell(page, "Num_", 3).setValue("4");
            browser.head(page, "Remark_").setValue("一号网单");
            page = browser.click(page, "保存");
            assertEquals("保存成功！", browser.message(page));
            // The line is found by PartCode_ rather than It_, because the save numbers the lines
            // anew.
            assertNumber(4, "select b.Num_ from tranoch h join tranocb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                    + "where h.CorpNo_=? and h.TBNo_=? and h.Remark_='一号网单' and b.PartCode_='W1P03'", CORP, tbNo);

            page = browser.click(page, "生效");
            // 生效 must set Status_ to 1.
            assertNumber(1, "select Status_ from tranoch where CorpNo_=? and TBNo_=?", CORP, tbNo);
        } finally {
            browser.web.getOptions().setThrowExceptionOnFailingStatusCode(true);
        }
    }

    @Test
    void webOrderWithoutItsDateIsNotSaved() throws Exception {
        TestProgram.sql("delete from tranoch where CorpNo_=? and TBNo_='OCW1002'", CORP);
        // An open OC bill (Status_ 0) with today's date, for the modify page to load.
        TestProgram.sql("insert into tranoch (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,OrderChannel_) "
                + "values (?,'OC','OCW1002',curdate(),'W1C01',0,'OBVORO')", CORP);
        // Failing replies are not thrown during this save, so the database check below still runs.
        browser.web.getOptions().setThrowExceptionOnFailingStatusCode(false);
        try {
            HtmlPage page = browser.open("TFrmTranOC.modify?tbNo=OCW1002");
            browser.head(page, "TBDate_").setValue("");
            browser.click(page, "保存");
            // The stored row must still have its date, so the save with an empty TBDate_ was not
            // written.
            assertNumber(1, "select count(*) from tranoch where CorpNo_=? and TBNo_='OCW1002' and TBDate_ is not null", CORP);
        } finally {
            browser.web.getOptions().setThrowExceptionOnFailingStatusCode(true);
        }
    }

    @Test
    void noticeLineOfANoticeNoLongerThereIsNotReportedDeleted() throws Exception {
        TestProgram.sql("delete from t_oc_notice_b where CorpNo_=? and TBNo_='ONW1001'", CORP);
        TestProgram.sql("insert into t_oc_notice_h (CorpNo_,TBNo_,TBDate_,Status_,Final_) values (?,'ONW1001',curdate(),0,0)", CORP);
        TestProgram.sql("insert into t_oc_notice_b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_) values (?,'ONW1001',1,'W1P01','一号茶杯',1)",
                CORP);
        // Opening the modify page picks the notice; the later deleteBody request names only the
        // line number.
        browser.open("FrmTranNoticeOC.modify?tbNo=ONW1001");
        // The head is removed behind the open page, while its line stays.
        TestProgram.sql("delete from t_oc_notice_h where CorpNo_=? and TBNo_='ONW1001'", CORP);
        Page reply = browser.web.getPage(TestProgram.url("/forms/FrmTranNoticeOC.deleteBody?it=1"));
        // The reply must be the JSON result false.
        assertTrue(reply.getWebResponse().getContentAsString().contains("\"result\":false"),
                reply.getWebResponse().getContentAsString());
    }

    @Test
    void onlineOrder() throws Exception {
        // newBill opens an OE head for W1C01 and adds two lines, 3 × W1P01 and 2 × W1P02.
        HtmlPage page = browser.newBill("TFrmTranOE.appendHead?code=W1C01", "W1P01", "3", "W1P02", "2");
        String tbNo = browser.head(page, "TBNo_").getValue();
        // OE lines are kept in trandeb.
        assertNumber(2, "select count(*) from trandeb where CorpNo_=? and TBNo_=?", CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("一号订货");
        page = browser.click(page, "保存");
        assertEquals("保存成功！", browser.message(page));
        assertNumber(4, "select b.Num_ from trandeh h join trandeb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where h.CorpNo_=? and h.TBNo_=? and h.Remark_='一号订货' and b.It_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from trandeb where CorpNo_=? and TBNo_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertNumber(1, "select Status_ from trandeh where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }

    @Test
    void onlinePurchase() throws Exception {
        // the supplier company (our supplier W1S02), which keeps the bill; we are its customer W1K01
        for (String sql : new String[] { "delete from ourinfo where CorpNo_=?", "delete from cusinfo where CorpNo_=?",
                "delete from partinfo where CorpNo_=?", "delete from partstock where CorpNo_=?",
                "delete from trandeh where CorpNo_=?", "delete from trandeb where CorpNo_=?" })
            TestProgram.sql(sql, SUP_CORP);
        // In the supplier's company, customer W1K01 points back to us through VineCorp_.
        TestProgram.sql("insert into ourinfo (CorpNo_,Name_,ShortName_) values (?,'一号茶厂有限公司','一号茶厂')", SUP_CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_,Disable_,Final_,Currency_,SalesCode_) "
                + "values (?,'W1K01','测试贸易有限公司','测试贸易',?,0,1,'CNY','')", SUP_CORP, CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Used_,Status_,OutUP_,OutUP2_,ListUP_,InUP_) values "
                + "(?,'W1P01','一号茶杯','白瓷','只',1,1,5,5,8,3),(?,'W1P02','一号茶壶','紫砂','把',1,1,30,30,50,20)",
                SUP_CORP, SUP_CORP);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'W1P01',100,100),(?,'W1P02',50,50)",
                SUP_CORP, SUP_CORP);
        TestProgram.sql("delete from s_link_card where SupCode_=?", SUP_CORP);
        // The link card ties the supplier company to ours, with W1K01 as our customer code there.
        TestProgram.sql("insert into s_link_card (SupCode_,CusCode_,SupCorpNo_,CusCorpNo_,DownCusCode_,Final_,CardType_,AppDate_) "
                + "values (?,?,?,?,'W1K01',1,1,now())", SUP_CORP, CORP, SUP_CORP, CORP);
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_='W1S02'", CORP);
        // On our side, supplier W1S02 points at the supplier company through VineCorp_.
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_,Disable_,Currency_) "
                + "values (?,'W1S02','一号茶厂有限公司','一号茶厂',?,0,'CNY')", CORP, SUP_CORP);

        HtmlPage page = browser.open("TFrmTranDE.appendHead?supCode=W1S02");
        // The new DE bill's number is read from the head field of the page just opened.
        String tbNo = browser.head(page, "TBNo_").getValue();
        // the parts picked in the supplier's mall or on TFrmTranDE.selectProduct go into the cart's draft bill thus
        for (String part : new String[] { "partCode=W1P01&num=3", "partCode=W1P02&num=2" }) {
            // Each added part must answer result true.
            Page added = browser.web.getPage(TestProgram.url("/forms/TWebShopping.addDetail?tb=DE&" + part));
            assertTrue(added.getWebResponse().getContentAsString().contains("\"result\":true"),
                    added.getWebResponse().getContentAsString());
        }
        // Opened without a tbNo; the draft bill here is the cart's.
        page = browser.open("TFrmTranDE.modify");
        // The lines are stored under the supplier company's number, not ours.
        assertNumber(2, "select count(*) from trandeb where CorpNo_=? and TBNo_=?", SUP_CORP, tbNo);

        browser.cell(page, "Num_", 1).setValue("4");
        browser.head(page, "Remark_").setValue("一号采购");
        page = browser.click(page, "保存");
        assertEquals("保存成功！", browser.message(page));
        // the lines are kept in the order of their parts' names, 一号茶壶 before 一号茶杯
        assertNumber(4, "select b.Num_ from trandeh h join trandeb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where h.CorpNo_=? and h.TBNo_=? and h.Remark_='一号采购' and b.It_=2 and b.PartCode_='W1P01'", SUP_CORP, tbNo);

        page = browser.deleteLine(page, 1);
        assertNumber(1, "select count(*) from trandeb where CorpNo_=? and TBNo_=? and PartCode_='W1P01'", SUP_CORP, tbNo);

        page = browser.click(page, "生效");
        // Both the message and Status_ 1 must confirm that the bill took effect.
        assertEquals("单据生效成功！", browser.message(page));
        assertNumber(1, "select Status_ from trandeh where CorpNo_=? and TBNo_=?", SUP_CORP, tbNo);
    }

    @Test
    void batchPurchaseRequest() throws Exception {
        TestProgram.sql("delete from ordh where CorpNo_=? and TBNo_='MKW1001'", CORP);
        TestProgram.sql("delete from ordb where CorpNo_=? and TBNo_='MKW1001'", CORP);
        // An effective MK order (Status_ 1, ToMK_ 1) whose two lines, 10 and 20 units due today,
        // are the source of the request's lines.
        TestProgram.sql("insert into ordh (CorpNo_,TB_,TBNo_,TBDate_,Status_,ToMK_) values (?,'MK','MKW1001',curdate(),1,1)", CORP);
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OutDate_) values "
                + "(?,'MKW1001',1,'W1P01','一号茶杯','白瓷','只',10,curdate()),"
                + "(?,'MKW1001',2,'W1P02','一号茶壶','紫砂','把',20,curdate())", CORP, CORP);
        HtmlPage page = browser.click(browser.open("FrmTranNA"), "增加");
        // This bill's head field is named tb_no_ in lower case.
        String tbNo = browser.head(page, "tb_no_").getValue();
        page = browser.click(browser.click(page, "增加"), "添加");
        // Pressing 添加 with nothing ticked must only give this message.
        assertEquals("请先勾明细", browser.message(page));
        for (DomElement box : page.getElementsByName("checkBoxName"))
            if (box.getAttribute("value").startsWith("MKW1001`"))
                ((HtmlCheckBoxInput) box).setChecked(true);
        page = browser.click(page, "添加");
        assertNumber(2, "select count(*) from tran_na_b where corp_no_=? and tb_no_=?", CORP, tbNo);

        browser.head(page, "remark_").setValue("一号申购");
        page = browser.click(page, "保存");
        assertEquals("保存成功！", browser.message(page));
        assertNumber(1, "select count(*) from tran_na_h where corp_no_=? and tb_no_=? and remark_='一号申购'", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from tran_na_b where corp_no_=? and tb_no_=?", CORP, tbNo);
        assertEquals("删除成功！", browser.message(page));
        assertFalse(page.asXml().contains("deleteBody',2,"), page.asXml());

        page = browser.click(page, "生效");
        // NA bills keep their state in status_, which must become 1.
        assertNumber(1, "select status_ from tran_na_h where corp_no_=? and tb_no_=?", CORP, tbNo);
    }

    @Test
    void shipmentRequest() throws Exception {
        // the downstream company, whose purchase order to us (its supplier W1S90) the request ships
        for (String sql : new String[] { "delete from ourinfo where CorpNo_=?", "delete from supinfo where CorpNo_=?",
                "delete from partinfo where CorpNo_=?", "delete from purh where CorpNo_=?", "delete from purb where CorpNo_=?",
                "delete from transah where CorpNo_=?", "delete from transab where CorpNo_=?" })
            TestProgram.sql(sql, CUS_CORP);
        TestProgram.sql("insert into ourinfo (CorpNo_,Name_,ShortName_) values (?,'一号茶行有限公司','一号茶行')", CUS_CORP);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_,Disable_,Currency_) "
                + "values (?,'W1S90','测试贸易有限公司','测试贸易',?,0,'CNY')", CUS_CORP, CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Used_,OutUP_,InUP_) "
                + "values (?,'W1P01','一号茶杯','白瓷','只',1,6,4),(?,'W1P02','一号茶壶','紫砂','把',1,40,25)", CUS_CORP, CUS_CORP);
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,RecCode_,Status_,Final_,IsReturn_,Currency_) "
                + "values (?,'DA','DAW1001',curdate(),'W1S90','W1S90',1,1,1,'CNY')", CUS_CORP);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,InNum_,RetNum_,OriUP_,GoodUP_,"
                + "Discount_,OriAmount_,Finish_,Final_) values (?,'DAW1001',1,'W1P01','一号茶杯','白瓷','只',12,0,0,4,4,1,48,0,1),"
                + "(?,'DAW1001',2,'W1P02','一号茶壶','紫砂','把',3,0,0,25,25,1,75,0,1)", CUS_CORP, CUS_CORP);
        TestProgram.sql("delete from s_corp_option where CorpNo_=? and Code_='SADefaultCusCorpNo'", CORP);
        // The option points the SA pages at the downstream company; it is removed again at the end
        // of the test.
        TestProgram.sql("insert into s_corp_option (CorpNo_,Code_,Value_) values (?,'SADefaultCusCorpNo',?)", CORP, CUS_CORP);

        HtmlPage page = browser.click(browser.open("FrmTranSA"), "增加");
        // The request's lines are stored under CUS_CORP with this number.
        String tbNo = browser.head(page, "TBNo_").getValue();
        page = browser.click(page, "导入采购单");
        for (DomElement box : page.getElementsByName("chkPartCode"))
            if (box.getAttribute("value").startsWith("DAW1001`"))
                ((HtmlCheckBoxInput) box).setChecked(true);
        page = browser.click(page, "加入单据明细");
        assertEquals("添加成功！", browser.message(page));
        // Both order lines must be stored under the downstream company.
        assertNumber(2, "select count(*) from transab where CorpNo_=? and TBNo_=?", CUS_CORP, tbNo);
        page = browser.click(page, "修改出货申请单");

        browser.cell(page, "Num_", 1).setValue("10");
        browser.head(page, "Remark_").setValue("一号出货");
        page = browser.click(page, "保存");
        assertEquals("保存成功！", browser.message(page));
        // 10 units at the order's price of 4 give an OriAmount_ of 40.
        assertNumber(40, "select b.OriAmount_ from transah h join transab b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "where h.CorpNo_=? and h.TBNo_=? and h.Remark_='一号出货' and b.It_=1", CUS_CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from transab where CorpNo_=? and TBNo_=?", CUS_CORP, tbNo);

        page = browser.click(page, "生效");
        // 生效 must set the request's Status_ to 1 in the downstream company's transah.
        assertNumber(1, "select Status_ from transah where CorpNo_=? and TBNo_=?", CUS_CORP, tbNo);
        TestProgram.sql("delete from s_corp_option where CorpNo_=? and Code_='SADefaultCusCorpNo'", CORP);
    }
}
