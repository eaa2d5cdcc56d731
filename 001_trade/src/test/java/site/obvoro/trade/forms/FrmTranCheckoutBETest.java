/*
 * Runs a retail sale through the checkout pages with a signed-in HTTP client, following each
 * redirect. The first step must lead to the head page for customer C631, the customer of the
 * default member card. That page opens a new BE bill. Scanning the part's barcode adds a line of
 * 12, and settling with 20 paid must finish the bill with 8 change. After that the stock must be
 * -1, the page must lose its editable grid, and the PDF receipt must show a quantity of 1.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** The retail checkout page: a sale for the default member (an on-account customer) is opened, a product scanned in and the bill settled. */
class FrmTranCheckoutBETest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    /**
     * Asserts a 302 redirect, using the body as the failure message, and returns its Location, or
     * "" when the header is absent.
     */
    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void saleIsOpenedScannedAndSettled() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C631'", corp);
        // Other default cards are removed as well, so V631 is the only default card that the first
        // step can use.
        TestProgram.sql("delete from vipcard where CorpNo_=? and (Code_='V631' or Default_=1)", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P631'", corp);
        // With no stock row for P631, selling one unit must leave its stock at -1.
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_='P631'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesMode_,Discount_,PayType_) values (?,'C631','门店散客',1,1,1)",
                corp);
        TestProgram.sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_,Default_,IntegralRate_) "
                + "values (?,'V631','散客卡','C631',1,1,10)", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_,OutUP_,Barcode_,Used_) "
                + "values (?,'P631','笔记本','A5','本',12,12,'6900000000631',1)", corp);
        HttpClient client = TestProgram.signedIn();

        String step2 = location(TestProgram.get(client, "/forms/FrmTranCheckoutBE.appendStep1"));
        assertTrue(step2.contains("FrmTranCheckoutBE.appendHead?code=C631"), step2);
        // Only the last path segment of the redirect is kept and requested under /forms/.
        String opened = location(TestProgram.get(client, "/forms/" + step2.substring(step2.lastIndexOf('/') + 1)));
        assertTrue(opened.contains("FrmTranCheckoutBE?tbNo=BE"), opened);
        // The bill number is everything after "tbNo=".
        String tbNo = opened.substring(opened.indexOf("tbNo=") + 5);
        HttpResponse<String> page = TestProgram.get(client, "/forms/FrmTranCheckoutBE?tbNo=" + tbNo);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains(tbNo), page.body());

        HttpResponse<String> scan = TestProgram.get(client,
                "/forms/FrmTranCheckoutBE.ajaxBarcode?append=1&barcode=6900000000631&tbNo=" + tbNo);
        assertEquals(200, scan.statusCode(), scan.body());
        // One unit at OutUP_ 12 gives a line amount of 12.
        assertTrue(scan.body().contains("\"OriAmount_\":\"12\""), scan.body());

        HttpResponse<String> settle = TestProgram.post(client, "/forms/FrmTranCheckoutBE.accounts", "tbNo", tbNo,
                "PayAmount_", "20", "opera", "finish");
        location(settle);
        DataSet bill = TradeServices.TAppTranBE.download.callLocal(TestProgram.handle(), DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(1, bill.head().getInt("Status_"), bill.json());
        // 20 paid − 12 owed = 8 change.
        assertEquals(8, bill.head().getDouble("GiveAmount_"));
        assertEquals(-1, TestProgram.number("select Stock_ from partstock where CorpNo_=? and Code_='P631'", corp));
        HttpResponse<String> settled = TestProgram.get(client, "/forms/FrmTranCheckoutBE?tbNo=" + tbNo);
        // The settled bill must still show its number but no longer contain initGridEdit.
        assertTrue(settled.body().contains(tbNo) && !settled.body().contains("initGridEdit"), settled.body());
        String receipt = TestProgram.pdfText(client, "/forms/FrmBEReport.exportBE05?tbNo=" + tbNo);
        assertTrue(receipt.contains("合计数量：1.0"), receipt);
    }
}
