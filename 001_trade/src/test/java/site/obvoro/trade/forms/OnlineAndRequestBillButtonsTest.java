package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static site.obvoro.trade.forms.BillPageClicks.assertNumber;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlPage;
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
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ like 'W1P%'", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,Used_,Status_,OutUP_,OutUP2_,"
                + "VipUP_,ListUP_,InUP_,CostUP_,UPControl_,Classify_,BoxSales_,PartType_,SalesStatus_,PartSource_) values "
                + "(?,'W1P01','一号茶杯','白瓷','只','箱',10,1,1,6,6,6,8,4,4,0,0,0,'0',0,1),"
                + "(?,'W1P02','一号茶壶','紫砂','把','箱',5,1,1,40,40,40,50,25,25,0,0,0,'0',0,1)", CORP, CORP);
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    @Test
    void batchPurchaseRequest() throws Exception {
        TestProgram.sql("delete from ordh where CorpNo_=? and TBNo_='MKW1001'", CORP);
        TestProgram.sql("delete from ordb where CorpNo_=? and TBNo_='MKW1001'", CORP);
        TestProgram.sql("insert into ordh (CorpNo_,TB_,TBNo_,TBDate_,Status_,ToMK_) values (?,'MK','MKW1001',curdate(),1,1)", CORP);
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OutDate_) values "
                + "(?,'MKW1001',1,'W1P01','一号茶杯','白瓷','只',10,curdate()),"
                + "(?,'MKW1001',2,'W1P02','一号茶壶','紫砂','把',20,curdate())", CORP, CORP);
        HtmlPage page = browser.click(browser.open("FrmTranNA"), "增加");
        String tbNo = browser.head(page, "tb_no_").getValue();
        page = browser.click(page, "增加");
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

        page = browser.click(page, "生效");
        assertNumber(1, "select status_ from tran_na_h where corp_no_=? and tb_no_=?", CORP, tbNo);
    }
}
