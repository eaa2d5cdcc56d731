/*
 * Prints sales-bill and purchase-order layouts as PDF over HTTP and checks their extracted text.
 * Before every test the customer, supplier, part and both bills are deleted and inserted again.
 * That way a test that changes the bill, such as deleting its lines, does not affect the next one.
 * Each test requests one or more export addresses for BCH5001 or DAH5001 and looks for the
 * expected words in the text.
 */
package site.obvoro.trade.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/**
 * Sales-bill and purchase-order print layouts from their pages (FrmBCReport, TFrmTranBC, FrmDAReport) on a bill of 25
 * tape measures (retail price 15, 10 to a box) and an order of the same part.
 */
class SalesBillPrintsTest {
    /**
     * Signed in again before each test by bill().
     */
    private HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void bill() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='H5C1'", corp);
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_='H5S1'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='H5P1'", corp);
        // Both bill numbers are removed from all four head and line tables, whichever table each
        // belongs to.
        for (String table : new String[] { "tranb1h", "tranb1b", "purh", "purb" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and TBNo_ in ('BCH5001','DAH5001')", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,ERPSalesCode_) values (?,'H5C1','华中五金有限公司','华中五金','V5001')", corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values (?,'H5S1','江北量具有限公司','江北量具')", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_,BoxNum_,BoxUnit_) "
                + "values (?,'H5P1','卷尺','5米','把',15,10,'箱')", corp);
        TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,RecCode_,WHCode_,Status_,TOriAmount_,AppUser_) "
                + "values (?,'BC','BCH5001',now(),'H5C1','H5C1','仓库',1,250,?)", corp, TestProgram.USER);
        TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,CWCode_,Remark_,ManageNo_) "
                + "values (?,'BCH5001',1,'H5P1','卷尺','5米','把',25,10,250,'仓库','第一行','PO5001')", corp);
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,ReceiveDate_,SupCode_,RecCode_,WHCode_,Status_,AppUser_) "
                + "values (?,'DA','DAH5001',now(),now(),'H5S1','H5S1','仓库',0,?)", corp, TestProgram.USER);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,CWCode_) "
                + "values (?,'DAH5001',1,'H5P1','卷尺','5米','把',25,8,200,'仓库')", corp);
        client = TestProgram.signedIn();
    }

    @Test
    void billLinePrintsTheUnifiedPriceAndThePackageCount() throws Exception {
        String text = TestProgram.pdfText(client, "/forms/FrmBCReport.exportPDF_BC66_L2?tbNo=BCH5001");
        assertTrue(text.contains("1 卷尺 5米 25 把 10 250 15 2.5 第一行"), text);
    }

    @Test
    void billPrintsTheSlipTitleAManageNoEndingInATildeAndABillWithoutLines() throws Exception {
        String text = TestProgram.pdfText(client, "/forms/TFrmTranBC.exportBCPdf?tbNo=BCH5001");
        assertTrue(text.contains("销售小票"), text);
        // A manage number ending in ~ is stored before the next layout is printed, and that layout
        // must still show its 管理编号： label.
        TestProgram.sql("update tranb1h set ManageNo_='PO5001~' where CorpNo_=? and TBNo_='BCH5001'", TestProgram.CORP);
        text = TestProgram.pdfText(client, "/forms/FrmBCReport.exportPDF_BC132_L2_NoUP?tbNo=BCH5001");
        assertTrue(text.contains("管理编号："), text);
        // With every line deleted, the 194005 layout must still print and show the customer's
        // short name.
        TestProgram.sql("delete from tranb1b where CorpNo_=? and TBNo_='BCH5001'", TestProgram.CORP);
        text = TestProgram.pdfText(client, "/forms/FrmBCReport.exportPDF_194005?tbNo=BCH5001");
        assertTrue(text.contains("华中五金"), text);
    }

    @Test
    void layoutOf204008ReadsTheSalesBill() throws Exception {
        String text = TestProgram.pdfText(client, "/forms/FrmBCReport.exportPDF_BC133_L3_204008?tbNo=BCH5001");
        assertTrue(text.contains("收货单位：华中五金") && text.contains("1 卷尺 把 25"), text);
    }

    @Test
    void layoutsWithPlaceholderPicturesPrint() throws Exception {
        String text = TestProgram.pdfText(client, "/forms/FrmBCReport.exportPDF_BC105_L1?tbNo=BCH5001");
        assertTrue(text.contains("卷尺"), text);
        // The purchase layouts are checked on DAH5001, which is still at status 0. The list mixes
        // exportPDF, exportPdf and export prefixes as the page's method names stand.
        for (String layout : new String[] { "exportPDF_DA17_A4", "exportPdf_DA18_A4", "exportPdf_DA22_A4", "exportDA26_A4",
                "exportDA27_A4" }) {
            text = TestProgram.pdfText(client, "/forms/FrmDAReport." + layout + "?tbNo=DAH5001");
            assertTrue(text.contains("卷尺"), layout + ": " + text);
        }
    }

    @Test
    void materialCardPrintsReadableChineseAndTheCustomersCodes() throws Exception {
        String text = TestProgram.pdfText(client, "/forms/TFrmTranBC.printBarCodeBC?tbNo=BCH5001");
        assertTrue(text.contains("物料名称 卷尺"), text);
        // The customer's ERPSalesCode_ V5001 is expected as the maker code, and the line's
        // ManageNo_ PO5001 as the purchase order number.
        assertTrue(text.contains("生产商编码 V5001") && text.contains("客户 华中五金有限公司") && text.contains("采购单号 PO5001"), text);
    }
}
