package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The sales bill pages worked through their buttons in a browser: add lines, save, take into effect, delete a line. */
class SalesBillButtonsTest {
    static final String CORP = TestProgram.CORP;
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        for (String table : new String[] { "cusinfo", "partinfo", "partstock" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'H8%'", CORP);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", CORP);
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,Remark_,Disable_) values (?,'仓库','主仓',0)", CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_,Final_,Currency_,TaxRate_,OutUPLevel_,"
                + "PayType_,SalesCode_,EnableQuoteControl_,GetLastUP_,CusType_,SalesMode_) "
                + "values (?,'H8C01','八号客户有限公司','八号客户',0,1,'CNY',0,0,1,?,0,0,'0',0)", CORP, TestProgram.USER);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,Used_,Status_,OutUP_,OutUP2_,"
                + "VipUP_,ListUP_,InUP_,CostUP_,UPControl_,Classify_,BoxSales_,PartType_,SalesStatus_) values "
                + "(?,'H8P01','八号锤','小号','把','箱',10,1,1,12.5,11,10,15,8,8,0,0,0,'0',0),"
                + "(?,'H8P02','八号钳','中号','把','箱',20,1,1,30,28,26,35,20,20,0,0,0,'0',0)", CORP, CORP);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'H8P01',100,100),(?,'H8P02',50,50)",
                CORP, CORP);
        TestProgram.sql("delete from s_corp_option where CorpNo_=? and Code_='EnableNotODToBC'", CORP);
        TestProgram.sql("insert into s_corp_option (CorpNo_,Code_,Value_) values (?,'EnableNotODToBC','on')", CORP);
    }

    @AfterAll
    static void stop() {
        browser.close();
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
        HtmlPage page = browser.click(browser.open("FrmTranUO.appendHead?code=H8C01"), "增加");
        for (DomElement box : page.getElementsByName("checkBoxName"))
            if (box.getAttribute("value").startsWith("ODH8001`"))
                ((HtmlCheckBoxInput) box).setChecked(true);
        page = browser.click(page, "保存");
        String tbNo = browser.head(page, "tb_no_").getValue();
        assertNumber(2, "select count(*) from t_ord_change_b where corp_no_=? and tb_no_=?", CORP, tbNo);

        browser.cell(page, "num_", 1).setValue("4");
        browser.head(page, "remark_").setValue("八号变更");
        page = browser.click(page, "保存");
        assertNumber(4, "select b.num_ from t_ord_change_h h join t_ord_change_b b on b.corp_no_=h.corp_no_ "
                + "and b.tb_no_=h.tb_no_ where h.corp_no_=? and h.tb_no_=? and h.remark_='八号变更' and b.it_=1", CORP, tbNo);

        page = browser.deleteLine(page, 2);
        assertNumber(1, "select count(*) from t_ord_change_b where corp_no_=? and tb_no_=?", CORP, tbNo);

        page = browser.click(page, "生效");
        assertNumber(1, "select status_ from t_ord_change_h where corp_no_=? and tb_no_=?", CORP, tbNo);
        assertNumber(4, "select Num_ from ordb where CorpNo_=? and TBNo_='ODH8001' and It_=1", CORP);
    }
}
