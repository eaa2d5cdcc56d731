/*
 * Checks that several print pages put the expected bill data into their PDFs. Before each test,
 * bills() rebuilds one customer, one supplier, one part, a purchase receipt ABH5001 and a sales
 * order ODH5001, then opens a signed-in client. Each test fetches one or more layouts through
 * TestProgram.pdfText and searches the returned string for names, addresses or numbers taken from
 * those rows.
 */
package site.obvoro.trade.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/**
 * Layouts fed by TAppStockCW's print data: the receipt slips of a purchase receipt (FrmABReport AB01_A4, AB03_L1) and
 * the delivery notices of a sales order (TFrmTranOD notice, FrmODReport ISO_OD13 and OD25), which show the customer's
 * address; and the order's production list (FrmODReport printSingleList).
 */
class StockPrintDataTest {
    private HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void bills() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='H5C2'", corp);
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_='H5S2'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='H5P2'", corp);
        // Deletes both bill numbers from all four tables; each table holds only one of the two, so
        // the other number matches nothing.
        for (String table : new String[] { "trana2h", "trana2b", "ordh", "ordb" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and TBNo_ in ('ABH5001','ODH5001')", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Address_) values (?,'H5C2','西湖文具有限公司','西湖文具','杭州西湖路9号')",
                corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values (?,'H5S2','东山纸业有限公司','东山纸业')", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'H5P2','信封','牛皮','个')", corp);
        TestProgram.sql("insert into trana2h (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,WHCode_,Status_,AppUser_) "
                + "values (?,'AB','ABH5001',now(),'H5S2','仓库',1,?)", corp, TestProgram.USER);
        // PurNo_ DAH5009 is the purchase order number the receipt slips must print.
        TestProgram.sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,CWCode_,PurNo_,PurIt_) "
                + "values (?,'ABH5001',1,'H5P2','信封','牛皮','个',40,0.5,20,'仓库','DAH5009',1)", corp);
        // TOriAmount_ 30 matches the line below: Num_ 60 at OriUP_ 0.5.
        TestProgram.sql("insert into ordh (CorpNo_,TB_,TBNo_,TBDate_,OutDate_,CusCode_,WHCode_,Status_,TOriAmount_,AppUser_) "
                + "values (?,'OD','ODH5001',now(),now(),'H5C2','仓库',1,30,?)", corp, TestProgram.USER);
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,CWCode_) "
                + "values (?,'ODH5001',1,'H5P2','信封','牛皮','个',60,0.5,30,'仓库')", corp);
        // The client is made after the rows exist and serves every request in the test.
        client = TestProgram.signedIn();
    }

    @Test
    void receiptSlipsPrintTheReceiptFromItsSupplier() throws Exception {
        for (String layout : new String[] { "exportPdf_AB01_A4", "exportPdf_AB03_L1" }) {
            // The assertion message carries the layout and the whole text, so a failure names the
            // layout that missed.
            String text = TestProgram.pdfText(client, "/forms/FrmABReport." + layout + "?tbNo=ABH5001");
            assertTrue(text.contains("东山纸业") && text.contains("DAH5009") && text.contains("信封"), layout + ": " + text);
        }
    }

    @Test
    void deliveryNoticesPrintTheCustomersAddress() throws Exception {
        // Each entry already holds its page class, so only the /forms/ prefix is added.
        for (String layout : new String[] { "TFrmTranOD.exportNoticeOD", "FrmODReport.export_ISO_OD13_A4",
                "FrmODReport.exportOD25_A4" }) {
            String text = TestProgram.pdfText(client, "/forms/" + layout + "?tbNo=ODH5001");
            assertTrue(text.contains("杭州西湖路9号") && text.contains("信封"), layout + ": " + text);
        }
    }

    @Test
    void productionListPrintsALineThatLeavesNoRoomForTheProcessGrid() throws Exception {
        // The nine-character description repeated 25 times gives a 225-character line; the test
        // only asks that the order number and the process heading still print.
        TestProgram.sql("update ordb set Desc_=? where CorpNo_=? and TBNo_='ODH5001'", "加厚牛皮纸信封防水".repeat(25),
                TestProgram.CORP);
        String text = TestProgram.pdfText(client, "/forms/FrmODReport.printSingleList?tbNo=ODH5001&new=1");
        assertTrue(text.contains("订单编号：ODH5001") && text.contains("生产工艺"), text);
    }
}
