/*
 * Tests the purchase-return print pages over HTTP against a started test program. Each test writes
 * its own supplier, bill head and bill lines with SQL, then fetches a PDF through a signed-in
 * client. It checks either the PDF header bytes or where text lands on the first page.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import site.obvoro.TestProgram;

/** The purchase-return bill's print layout, as its page sends it: a PDF of the bill in the database. */
class TFrmTranBGTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void exportPdfWritesTheBillAsPdf() throws Exception {
        String corp = TestProgram.CORP;
        // Clears every supplier and purchase-return row of the test company, not only the codes
        // used below, so a rerun inserts into empty tables.
        TestProgram.sql("delete from supinfo where CorpNo_=?", corp);
        TestProgram.sql("delete from trana2h where CorpNo_=?", corp);
        TestProgram.sql("delete from trana2b where CorpNo_=?", corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,ShortName_,Contact_,Address_,Tel1_) values (?,?,?,?,?,?)",
                corp, "S001", "南方供应", "王经理", "广州市一路1号", "020-1234");
        // The head's TBNo_ BG2612001 ties it to the line below and to the tbNo query parameter;
        // the line's OriAmount_ 15 is Num_ 3 times OriUP_ 5.
        TestProgram.sql("insert into trana2h (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,WHCode_,Remark_,AppUser_) "
                + "values (?,'BG','BG2612001',now(),'S001','仓库','退回瑕疵品',?)", corp, TestProgram.USER);
        TestProgram.sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_) "
                + "values (?,'BG2612001',1,'P001','钢笔','黑色','支',3,5,15)", corp);

        // Reads the body as raw bytes because a PDF is binary and decoding it as text would garble
        // it.
        HttpResponse<byte[]> res = TestProgram.signedIn().send(
                HttpRequest.newBuilder(URI.create(TestProgram.url("/forms/TFrmTranBG.exportPdf?tbNo=BG2612001"))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, res.statusCode());
        // ISO_8859_1 maps each byte to one char, so the first five bytes compare exactly with the
        // ASCII marker; Math.min keeps a body shorter than five bytes from throwing.
        String head = new String(res.body(), 0, Math.min(5, res.body().length), StandardCharsets.ISO_8859_1);
        assertEquals("%PDF-", head);
        // A bare lower bound: the page must have rendered more than an empty shell.
        assertTrue(res.body().length > 1000);
    }

    @Test
    void returnSlipsPrintTheCopiesNoteAcrossTheWholeFooter() throws Exception {
        String corp = TestProgram.CORP;
        // Only this test's codes are deleted, so rows from the other test stay; no trana2b lines
        // are inserted, so the slip prints a bill with no items.
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_='S002'", corp);
        TestProgram.sql("delete from trana2h where CorpNo_=? and TBNo_='BG2612002'", corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,ShortName_) values (?,'S002','北方供应')", corp);
        TestProgram.sql("insert into trana2h (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,AppUser_) values (?,'BG','BG2612002',now(),'S002',?)",
                corp, TestProgram.USER);
        HttpResponse<byte[]> res = TestProgram.signedIn().send(HttpRequest.newBuilder(URI.create(TestProgram.url(
                "/forms/FrmBGReport.exportPdf_131001?tbNo=BG2612002"))).build(), HttpResponse.BodyHandlers.ofByteArray());
        // Maps the first character of each text chunk to the x coordinate where its baseline
        // starts; putIfAbsent keeps the first chunk met for a character.
        Map<String, Float> starts = new HashMap<>();
        // Only page 1 is scanned, and the text getTextFromPage returns is dropped because the
        // overridden renderText records positions instead.
        PdfTextExtractor.getTextFromPage(new PdfReader(res.body()), 1, new SimpleTextExtractionStrategy() {
            @Override
            public void renderText(TextRenderInfo text) {
                // Empty chunks are skipped, since substring(0, 1) would throw on them.
                if (!text.getText().isEmpty())
                    starts.putIfAbsent(text.getText().substring(0, 1), text.getBaseline().getStartPoint().get(0));
            }
        });
        // the note starts in the footer's first column (pulled 17 to the left), not beside the flow label there
        assertTrue(starts.get("白") < starts.get("流") - 17, starts.toString());
    }

    /**
     * No bill BG0000000 is inserted, yet the page must still answer 200 with a PDF rather than an
     * error status.
     */
    @Test
    void unknownBillGivesItsMessageAsPdf() throws Exception {
        HttpResponse<byte[]> res = TestProgram.signedIn().send(
                HttpRequest.newBuilder(URI.create(TestProgram.url("/forms/TFrmTranBG.exportPdf?tbNo=BG0000000"))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, res.statusCode());
        assertEquals("%PDF-", new String(res.body(), 0, 5, StandardCharsets.ISO_8859_1));
    }
}
