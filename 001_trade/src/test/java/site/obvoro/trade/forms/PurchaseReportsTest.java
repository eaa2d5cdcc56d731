/*
 * Serves a purchase order as files and checks their contents: its A4 print layout as a PDF, and
 * the purchase schedule's Excel export. Before each test the supplier, part, stock and purchase
 * tables are cleared for the test company and reseeded with order DA2612301, which has one line of
 * twelve units at 2.5. The PDF test reads the served text through TestProgram. The export test
 * loads the schedule search page, follows the export link found in its HTML, and opens the
 * returned bytes as an .xls workbook with jxl.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jxl.Workbook;
import site.obvoro.TestProgram;

/**
 * What the purchase pages send back as files: the order's A4 print layout (FrmDAReport, a PDF) and the
 * purchase schedule's Excel export (TSchPurPlan through ExportExcelQueue, an .xls).
 */
class PurchaseReportsTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    /**
     * Runs before every test, so each test sees exactly this one order even if an earlier test
     * changed it. The deletes are limited to the test company.
     */
    @BeforeEach
    void order() throws Exception {
        String corp = TestProgram.CORP;
        for (String table : new String[] { "supinfo", "partinfo", "partstock", "purh", "purb" })
            TestProgram.sql("delete from " + table + " where CorpNo_=?", corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,PayType_) values (?,'S001','南方供应有限公司','南方供应',1)",
                corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'P001','钢笔','黑色','支')", corp);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_) values (?,'P001',3)", corp);
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,ReceiveDate_,SupCode_,RecCode_,WHCode_,Status_,Final_,AppUser_) "
                + "values (?,'DA','DA2612301',now(),now(),'S001','S001','仓库',1,1,?)", corp, TestProgram.USER);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,CWCode_,Final_) "
                + "values (?,'DA2612301',1,'P001','钢笔','黑色','支',12,2.5,30,'仓库',1)", corp);
    }

    /**
     * Sends a plain GET on the signed-in client and returns the raw body bytes for binary
     * downloads. A status other than 200 fails the test here.
     */
    private static HttpResponse<byte[]> bytes(HttpClient client, String path) throws Exception {
        HttpResponse<byte[]> res = client.send(HttpRequest.newBuilder(URI.create(TestProgram.url(path))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, res.statusCode());
        return res;
    }

    @Test
    void orderPrintIsAPdfOfTheOrderAndItsLines() throws Exception {
        String text = TestProgram.pdfText(TestProgram.signedIn(), "/forms/FrmDAReport.exportPdf_DA10_A4?tbNo=DA2612301");
        assertTrue(text.contains("供应商：南方供应 采购单号：DA2612301"), text);
        // The line's amount, 30, is its Num_ 12 times OriUP_ 2.5. The total row below repeats 12
        // and 30 because the order has only this one line.
        assertTrue(text.contains("1 P001 钢笔 黑色 支 12 2.5 30"), text);
        assertTrue(text.contains("合计： 12 30"), text);
    }

    @Test
    void exportLinkOfTheScheduleSearchGivesItsRowsAsXls() throws Exception {
        HttpClient client = TestProgram.signedIn();
        HttpResponse<String> page = TestProgram.get(client, "/forms/TSchPurPlan?submit=search");
        assertEquals(200, page.statusCode());
        // The character class stops at the first single or double quote, so the match is the href
        // value of the export link, including its query string.
        Matcher link = Pattern.compile("TSchPurPlan\\.export\\?[^\"']+").matcher(page.body());
        assertTrue(link.find(), page.body());

        // The link is read from the HTML source, where a query-string & is written as &amp;, so it
        // has to be unescaped before it is requested.
        HttpResponse<byte[]> res = bytes(client, "/forms/" + link.group().replace("&amp;", "&"));
        assertTrue(res.headers().firstValue("Content-Disposition").orElse("").contains(".xls"));
        Workbook book = Workbook.getWorkbook(new ByteArrayInputStream(res.body()));
        // jxl's findCell returns null when no cell holds the text, so this checks that the seeded
        // order number appears somewhere on the first sheet.
        assertTrue(book.getSheet(0).findCell("DA2612301") != null, "the order is a row of the file");
    }
}
