/*
 * Checks the print buttons of several bill types. Each test seeds a bill with one line and presses
 * its button, which must redirect to FrmSendPrint. Depending on the bill, that page either lists
 * layout links to fetch as PDFs or is the PDF itself. The PDF text is extracted with iText and
 * checked for the bill number, the product or the supplier. The setup seeds a customer, a
 * supplier, a product and its stock, and signs in one client that every test shares, so press and
 * bytes only work after start has run.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import site.obvoro.TestProgram;

/**
 * The bills' print buttons through FrmSendPrint: the print layouts of the bill type offered for the bill, each
 * writing its PDF, and the remote printer's data printed with its print count kept.
 */
class FrmSendPrintTest {
    /**
     * The client is set once in start and reused by every helper and test.
     */
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C2H9'", corp);
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_='S2H9'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P2H9'", corp);
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_='P2H9'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesCode_,Discount_) values (?,'C2H9','白云商行有限公司','白云商行',?,1)",
                corp, TestProgram.USER);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values (?,'S2H9','黑土纸业有限公司','黑土纸业')", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'P2H9','彩色铅笔','12色','盒')", corp);
        TestProgram.sql("insert into partstock (CorpNo_,Code_,Stock_) values (?,'P2H9',4)", corp);
        client = TestProgram.signedIn();
    }

    /** A bill head and one line of 10 boxes of coloured pencils at 2.5, in the tables of the bill type. */
    private static void bill(String head, String body, String tb, String tbNo, String partner) throws Exception {
        String corp = TestProgram.CORP;
        // The bill's old head and lines are deleted first, so a rerun starts again from the single
        // line inserted below.
        TestProgram.sql("delete from " + head + " where CorpNo_=? and TBNo_=?", corp, tbNo);
        TestProgram.sql("delete from " + body + " where CorpNo_=? and TBNo_=?", corp, tbNo);
        // The partner code is picked from the column name: columns starting with Sup get supplier
        // S2H9, the rest get customer C2H9, and RecCode_ receives the same code.
        TestProgram.sql("insert into " + head + " (CorpNo_,TB_,TBNo_,TBDate_," + partner + ",RecCode_,WHCode_,Status_,AppUser_) "
                + "values (?,?,?,now(),?,?,'仓库',1,?)", corp, tb, tbNo, partner.startsWith("Sup") ? "S2H9" : "C2H9",
                partner.startsWith("Sup") ? "S2H9" : "C2H9", TestProgram.USER);
        // The line is 10 boxes at 2.5, for an amount of 25.
        TestProgram.sql("insert into " + body + " (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,GoodUP_,OriAmount_,CWCode_,Final_) "
                + "values (?,?,1,'P2H9','彩色铅笔','12色','盒',10,2.5,2.5,25,'仓库',1)", corp, tbNo);
    }

    private static HttpResponse<byte[]> bytes(String path) throws Exception {
        // The answer is read as raw bytes, since it may be a PDF, and any status other than 200
        // fails with the path as the message.
        HttpResponse<byte[]> res = client.send(HttpRequest.newBuilder(URI.create(TestProgram.url("/forms/" + path))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, res.statusCode(), path);
        return res;
    }

    /** Presses the print button (a redirect to FrmSendPrint) and returns what FrmSendPrint answers. */
    private static HttpResponse<byte[]> press(String button) throws Exception {
        HttpResponse<String> res = TestProgram.get(client, "/forms/" + button);
        // The button has to answer with a 302 whose Location ends with FrmSendPrint; the print
        // page is then fetched with the same signed-in client.
        assertEquals(302, res.statusCode(), res.body());
        assertTrue(res.headers().firstValue("Location").orElse("").endsWith("FrmSendPrint"));
        return bytes("FrmSendPrint");
    }

    /** The print layouts that the page offers from the report page. */
    private static List<String> layouts(HttpResponse<byte[]> page, String reportId) {
        // The pattern matches the report id, a dot, a method name, "?tbNo=" and everything up to
        // the next double quote, for example FrmBCReport.exportBC02_L1?tbNo=BC2H0001 inside an
        // href. Matches are kept in page order.
        Matcher matcher = Pattern.compile(reportId + "\\.\\w+\\?tbNo=[^\"]+")
                .matcher(new String(page.body(), StandardCharsets.UTF_8));
        List<String> list = new ArrayList<>();
        while (matcher.find())
            list.add(matcher.group());
        return list;
    }

    private static String text(byte[] pdf) throws Exception {
        // The first five bytes must be the PDF header; ISO-8859-1 maps each byte to exactly one
        // character.
        assertEquals("%PDF-", new String(pdf, 0, 5, StandardCharsets.ISO_8859_1));
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        // PdfReader numbers its pages from 1, so the loop runs from 1 up to the page count
        // inclusive.
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        return text.toString();
    }

    @Test
    void chosenLayoutOfTheSalesBillIsItsPdf() throws Exception {
        bill("tranb1h", "tranb1b", "BC", "BC2H0001", "CusCode_");
        List<String> layouts = layouts(press("TFrmTranBC.sendPrint?type=TranBC&tbNo=BC2H0001&status=1&class=TExportTranBC"
                + "&printClassName=TRptTranBC&service=&key="), "FrmBCReport");
        assertTrue(layouts.contains("FrmBCReport.exportBC02_L1?tbNo=BC2H0001"), layouts.toString());
        String text = text(bytes("FrmBCReport.exportBC02_L1?tbNo=BC2H0001").body());
        assertTrue(text.contains("BC2H0001") && text.contains("彩色铅笔"), text);
    }

    @Test
    void backOrderIsPrintedFromItsRemotePrinterAndCounted() throws Exception {
        String corp = TestProgram.CORP;
        bill("ordh", "ordb", "OD", "OD2H0001", "CusCode_");
        // OutNum_ is set to 3 of the 10 boxes ordered before the back-order button is pressed.
        TestProgram.sql("update ordb set OutNum_=3 where CorpNo_=? and TBNo_='OD2H0001'", corp);
        String button = "TFrmTranOD.sendPrint?type=BackOD&tbNo=OD2H0001&status=1&class=TExportTranOD"
                + "&printClassName=TRptTranBackOD&service=&key=";
        // For this button FrmSendPrint answers with the PDF itself rather than a page of layout
        // links.
        String text = text(press(button).body());
        assertTrue(text.contains("欠货单 OD2H0001") && text.contains("彩色铅笔"), text);
        // The head is inserted without PrintTimes_, so two presses must leave a count of 2.
        press(button);
        assertEquals(2, TestProgram.number("select PrintTimes_ from ordh where CorpNo_=? and TBNo_='OD2H0001'", corp));
    }

    @Test
    void retailBillLayoutsAreOfferedAndEachWritesItsPdf() throws Exception {
        bill("tranb2h", "tranb2b", "BE", "BE2H0001", "CusCode_");
        List<String> layouts = layouts(press("FrmTranCheckoutBE.sendPrint?type=TranBE&tbNo=BE2H0001&status=1"
                + "&class=TExportTranBE&printClassName=TRptTranBE&service=&key="), "FrmBEReport");
        // The retail bill must offer exactly these four layouts, in this order.
        assertEquals(List.of("FrmBEReport.exportBE05?tbNo=BE2H0001", "FrmBEReport.exportBE10_L2?tbNo=BE2H0001",
                "FrmBEReport.exportBE17_A4?tbNo=BE2H0001", "FrmBEReport.exportMerge?tbNo=BE2H0001"), layouts);
        for (String layout : layouts) {
            String text = text(bytes(layout).body());
            // Each layout's PDF must show the product and the quantity 10.
            assertTrue(text.contains("彩色铅笔") && text.contains("10"), layout + ": " + text);
        }
    }

    @Test
    void purchaseReturnLayoutsAreOfferedAndEachWritesItsPdf() throws Exception {
        bill("trana2h", "trana2b", "BG", "BG2H0001", "SupCode_");
        List<String> layouts = layouts(press("TFrmTranBG.sendPrint?type=TranBG&tbNo=BG2H0001&status=1"
                + "&class=TExportTranBG&printClassName=TRptTranBG&service=&key="), "FrmBGReport");
        // For the purchase return only the number of layouts is fixed; each one must name the
        // supplier and the product.
        assertEquals(4, layouts.size(), layouts.toString());
        for (String layout : layouts) {
            String text = text(bytes(layout).body());
            assertTrue(text.contains("黑土纸业") && text.contains("彩色铅笔"), layout + ": " + text);
        }
    }

    @Test
    void purchaseOrderImageLayoutIsOfferedFromThePurchasePlan() throws Exception {
        bill("purh", "purb", "DA", "DA2H0001", "SupCode_");
        // The purchase plan prints from a posted checkbox that joins the order number, the line
        // number and the supplier's short name with backquotes; its redirect is checked and
        // FrmSendPrint is then fetched directly.
        HttpResponse<String> res = TestProgram.post(client, "/forms/TSchPurPlan.sendPrintALL",
                "checkboxName", "DA2H0001`1`黑土纸业");
        assertEquals(302, res.statusCode(), res.body());
        List<String> layouts = layouts(bytes("FrmSendPrint"), "FrmDAReport");
        assertTrue(layouts.contains("FrmDAReport.exportPdf_DA_Image?tbNo=DA2H0001"), layouts.toString());
        String text = text(bytes("FrmDAReport.exportPdf_DA_Image?tbNo=DA2H0001").body());
        assertTrue(text.contains("DA2H0001") && text.contains("彩色铅笔"), text);
    }
}
