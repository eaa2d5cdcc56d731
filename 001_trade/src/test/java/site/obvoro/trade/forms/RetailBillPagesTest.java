/*
 * Runs the retail (BE) bill flows over HTTP as the signed-in test user and checks the resulting
 * rows directly in the database. The class seeds one retail customer, two barcoded parts, a
 * warehouse and the company option that names the quick-retail customer. Each test first resets
 * the default member card through defaultCard, then either opens a checkout draft with newSale or
 * goes through the quick-retail scan page. Redirect targets are read with location, and bill lines
 * are counted with lines, which sums Num_ for a part on a bill.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.ServerConfig;
import site.obvoro.TestProgram;

/**
 * The retail bill pages: quick retail scanning a part onto the cart's bill (TWebScanBarcode, TWebShopping),
 * the retail bill page (TFrmTranBE) opened, changed and saved, and the checkout's scan form.
 */
class RetailBillPagesTest {
    private static final String CORP = TestProgram.CORP;

    /**
     * The company option BEDefaultCusCode points quick retail at C3H3. The stockcwlist row gives
     * the parts a warehouse named 仓库, the same code the other fixtures use.
     */
    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C3H3'", CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesMode_,Discount_,PayType_) values (?,'C3H3','散客三',1,1,1)", CORP);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ in ('P3H3','P3H4')", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_,OutUP_,Barcode_,Used_) values "
                + "(?,'P3H3','铅笔','HB','支',2,2,'6900000003031',1),(?,'P3H4','橡皮','4B','块',3,3,'6900000003048',1)", CORP, CORP);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", CORP);
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,CWCode_,WHCode_,Disable_) values (?,'仓库','仓库','仓库',0)", CORP);
        TestProgram.sql("delete from s_corp_option where CorpNo_=? and Code_='BEDefaultCusCode'", CORP);
        TestProgram.sql("insert into s_corp_option (CorpNo_,Code_,Name_,Value_) values (?,'BEDefaultCusCode','快速零售客户','C3H3')", CORP);
    }

    // the default member card, which the retail pages sell to (other tests set theirs too), with no drafts left
    private static void defaultCard() throws Exception {
        // Marks V3H3's open drafts (Status_ 0) as -1 so they are not picked up as the current
        // sale. The delete also removes any other default card, so V3H3 is the only one with
        // Default_=1.
        TestProgram.sql("update tranb2h set Status_=-1 where CorpNo_=? and CardNo_='V3H3' and Status_=0", CORP);
        TestProgram.sql("delete from vipcard where CorpNo_=? and (Code_='V3H3' or Default_=1)", CORP);
        TestProgram.sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_,Default_) values (?,'V3H3','散客三卡','C3H3',1,1)", CORP);
    }

    /**
     * Fails unless the response is a 302 redirect, then returns its Location header, or an empty
     * string if the header is absent.
     */
    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElse("");
    }

    /**
     * Runs a query on its own JDBC connection and returns the first column of the first row, or an
     * empty string when there is no row.
     */
    private static String text(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(ServerConfig.getDbUrl(), ServerConfig.getDbUser(),
                ServerConfig.getDbPassword()); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        }
    }

    /**
     * Summing Num_ gives the same total whether a repeated scan raises one line's quantity or adds
     * a second line for the part.
     */
    private static double lines(String tbNo, String partCode) throws Exception {
        return TestProgram.number("select sum(Num_) from tranb2b where CorpNo_=? and TBNo_=? and PartCode_=?", CORP, tbNo, partCode);
    }

    // a new draft of the checkout: its bill number
    private static String newSale(HttpClient client) throws Exception {
        String step2 = location(TestProgram.get(client, "/forms/FrmTranCheckoutBE.appendStep1"));
        // appendStep1 sometimes redirects to appendHead, which must be requested to create the
        // draft and redirect again. Otherwise the first redirect already points at the opened
        // bill. Only the last path segment is kept because requests are rebuilt under /forms/.
        String opened = step2.contains("appendHead") ? location(TestProgram.get(client, "/forms/" + step2.substring(step2.lastIndexOf('/') + 1))) : step2;
        // The offset of 5 skips the text tbNo= itself, so the rest of the URL is taken as the bill
        // number.
        return opened.substring(opened.indexOf("tbNo=") + 5);
    }

    @Test
    void quickRetailScanPutsThePartOnTheCartBill() throws Exception {
        defaultCard();
        // Clears the user's cart rows so the TBNo_ lookup below can only find the bill that this
        // scan creates.
        TestProgram.sql("delete from t_shopping where CorpNo_=? and UserCode_=?", CORP, TestProgram.USER);
        HttpClient client = TestProgram.signedIn();
        // a scan on the bill page leaves its message for the next page shown: the scan page shows it and still adds
        TestProgram.post(client, "/forms/TFrmTranBE.inputFromBarcode", "barcode", "6900000009999");
        TestProgram.get(client, "/forms/TEasyEnrollBE");
        assertTrue(location(TestProgram.get(client, "/forms/TEasyEnrollBE.append")).endsWith("TWebScanBarcode"));

        HttpResponse<String> scan = TestProgram.get(client, "/forms/TWebScanBarcode?barcode=6900000003031&submit=1");
        assertEquals(200, scan.statusCode(), scan.body());
        // The cart bill is found through the user's t_shopping row with TB_ 'BE', not through the
        // page.
        String tbNo = text("select TBNo_ from t_shopping where CorpNo_=? and UserCode_=? and TB_='BE'", CORP, TestProgram.USER);
        assertTrue(tbNo.startsWith("BE"), tbNo);
        // On failure, the regex pulls the text of the page's message element into the assertion
        // message, so the reason the scan failed is shown.
        assertEquals(1, lines(tbNo, "P3H3"), scan.body().replaceAll("(?s).*id=\"message\">([^<]*).*", "$1"));
        assertEquals("C3H3", text("select CusCode_ from tranb2h where CorpNo_=? and TBNo_=?", CORP, tbNo));

        TestProgram.get(client, "/forms/TWebScanBarcode?barcode=6900000003031&submit=1");
        // Scanning the same barcode again must reach the same cart bill, which raises the part's
        // total to 2.
        assertEquals(2, lines(tbNo, "P3H3"));
    }

    @Test
    void retailBillIsOpenedChangedAndSaved() throws Exception {
        defaultCard();
        HttpClient client = TestProgram.signedIn();
        String tbNo = newSale(client);
        TestProgram.get(client, "/forms/FrmTranCheckoutBE.ajaxBarcode?append=1&barcode=6900000003048&tbNo=" + tbNo);
        assertEquals(1, lines(tbNo, "P3H4"));

        HttpResponse<String> page = TestProgram.get(client, "/forms/TFrmTranBE.modify?tbNo=" + tbNo);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("修改零售单") && page.body().contains("P3H4"), page.body());
        // The line's It_ is read from the database because the save payload identifies lines by
        // It_.
        int it = (int) TestProgram.number("select It_ from tranb2b where CorpNo_=? and TBNo_=? and PartCode_='P3H4'", CORP, tbNo);

        // The body is a header row of field names followed by one row of values. The amount 15 is
        // Num_ 5 times OriUP_ 3.
        String data = String.format("{\"head\":{\"TBNo_\":\"%s\",\"Remark_\":\"改为五块\"},"
                + "\"body\":[[\"It_\",\"Num_\",\"Discount_\",\"OriUP_\",\"OriAmount_\",\"IsFree_\"],[%d,5,1,3,15,false]]}", tbNo, it);
        HttpResponse<String> saved = TestProgram.post(client, "/forms/TFrmTranBE.saveData", "data", data);
        assertTrue(saved.body().contains("\"result\":true"), saved.body());
        assertEquals(5, lines(tbNo, "P3H4"));
        assertEquals(15, TestProgram.number("select TOriAmount_ from tranb2h where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals("改为五块", text("select Remark_ from tranb2h where CorpNo_=? and TBNo_=?", CORP, tbNo));

        // the page's own scan form adds to this bill and comes back to it
        String back = location(TestProgram.post(client, "/forms/TFrmTranBE.inputFromBarcode", "barcode", "6900000003031"));
        // The post carries no bill number, so adding to this bill relies on the bill opened
        // earlier by modify. The redirect must go back to the modify page.
        assertTrue(back.endsWith("TFrmTranBE.modify"), back);
        assertEquals(1, lines(tbNo, "P3H3"));
    }

    @Test
    void checkoutScanFormAddsALine() throws Exception {
        defaultCard();
        HttpClient client = TestProgram.signedIn();
        String tbNo = newSale(client);
        assertTrue(TestProgram.get(client, "/forms/FrmTranCheckoutBE?tbNo=" + tbNo).body()
                .contains("action=\"FrmTranCheckoutBE.inputFromBarcode\""));

        // The checkout form also posts only the barcode, so the line goes onto the draft that was
        // just opened.
        String back = location(TestProgram.post(client, "/forms/FrmTranCheckoutBE.inputFromBarcode", "barcode", "6900000003031"));
        assertTrue(back.endsWith("FrmTranCheckoutBE"), back);
        assertEquals(1, lines(tbNo, "P3H3"));
        assertTrue(TestProgram.get(client, "/forms/FrmTranCheckoutBE").body().contains("添加成功"));

        // 6900000009999 is not a seeded barcode. The next checkout page must still show the
        // scanned value, while no line is asserted.
        location(TestProgram.post(client, "/forms/FrmTranCheckoutBE.inputFromBarcode", "barcode", "6900000009999"));
        assertTrue(TestProgram.get(client, "/forms/FrmTranCheckoutBE").body().contains("6900000009999"));
    }

    @Test
    void retailBillPageListsTheBills() throws Exception {
        defaultCard();
        HttpClient client = TestProgram.signedIn();
        String tbNo = newSale(client);
        HttpResponse<String> list = TestProgram.get(client, "/forms/TFrmTranBE");
        assertEquals(200, list.statusCode(), list.body());
        // The list must link to the new draft's modify page and to appendStep1 for starting
        // another sale.
        assertTrue(list.body().contains("TFrmTranBE.modify?tbNo=" + tbNo) && list.body().contains("TFrmTranBE.appendStep1"), list.body());
    }
}
