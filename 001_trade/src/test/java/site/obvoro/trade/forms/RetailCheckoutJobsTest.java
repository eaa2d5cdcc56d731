/*
 * Runs checkout jobs that follow a first sale: the member balance on the receipt, products added
 * after settling, a temporary discount, the discount-reason page, and a sales order refusing a
 * product. Before each test the member customer H6C1, its default card H6V1, the barcoded part
 * H6P1 and the warehouse are recreated, and a fresh signed-in client is stored in the field.
 * openSale creates a draft holding one H6P1 and settle finishes it with a payment. Bill heads and
 * receipts are read by calling the trade services locally with TestProgram.handle().
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/**
 * The retail checkout after its first sale: the member balance on the receipt, products added once a sale is settled,
 * the temporary discount line, the discount-reason list, and a bill page's refusal shown on its page.
 */
class RetailCheckoutJobsTest {
    private static final String CORP = TestProgram.CORP;
    private HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    /**
     * Clears the user's cart and every default card before the inserts, so sales go to H6V1 with
     * no state left from earlier tests.
     */
    @BeforeEach
    void memberAndPart() throws Exception {
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='H6C1'", CORP);
        TestProgram.sql("delete from vipcard where CorpNo_=? and (Code_='H6V1' or Default_=1)", CORP);
        TestProgram.sql("delete from vipamount where CorpNo_=? and CardNo_='H6V1'", CORP);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ in ('H6P1','{03}')", CORP);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", CORP);
        TestProgram.sql("delete from t_shopping where CorpNo_=? and UserCode_=?", CORP, TestProgram.USER);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesMode_,Discount_,PayType_) values (?,'H6C1','门店散客',1,1,1)",
                CORP);
        TestProgram.sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_,Default_,DisAcountType_,Discount_) values (?,'H6V1','散客卡','H6C1',1,1,1,1)",
                CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_,OutUP_,Barcode_,Used_,CWCode_) "
                + "values (?,'H6P1','笔记本','A5','本',12,12,'6900000006001',1,'仓库')", CORP);
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,CWCode_,WHCode_,Disable_) values (?,'仓库','仓库','仓库',0)", CORP);
        // A new client per test keeps session state from one sale out of the next test.
        client = TestProgram.signedIn();
    }

    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElse("");
    }

    /** A new sale of the default member with one scanned product; its number. */
    private String openSale() throws Exception {
        String step2 = location(TestProgram.get(client, "/forms/FrmTranCheckoutBE.appendStep1"));
        // Unlike newSale in the retail bill tests, this always follows the second redirect,
        // expecting it to be the one that creates the draft.
        String opened = location(TestProgram.get(client, "/forms/" + step2.substring(step2.lastIndexOf('/') + 1)));
        String tbNo = opened.substring(opened.indexOf("tbNo=") + 5);
        // Opens the checkout page for the new bill before scanning. The scan call below then
        // appends H6P1 once, at its price of 12.
        TestProgram.get(client, "/forms/FrmTranCheckoutBE?tbNo=" + tbNo);
        TestProgram.get(client, "/forms/FrmTranCheckoutBE.ajaxBarcode?append=1&barcode=6900000006001&tbNo=" + tbNo);
        return tbNo;
    }

    /**
     * The accounts page is loaded once before the finishing post. The post's redirect target is
     * then requested by its last path segment. Callers pay more than the bill: 20 against 12, or
     * 10 against 7.
     */
    private void settle(String tbNo, String pay) throws Exception {
        TestProgram.get(client, "/forms/FrmTranCheckoutBE.accounts");
        String next = location(TestProgram.post(client, "/forms/FrmTranCheckoutBE.accounts", "tbNo", tbNo, "PayAmount_", pay,
                "opera", "finish"));
        TestProgram.get(client, "/forms/" + next.substring(next.lastIndexOf('/') + 1));
    }

    /**
     * Returns the bill head as the service's download gives it, where a Status_ of 1 means settled
     * in these tests.
     */
    private static DataRow bill(String tbNo) {
        return TradeServices.TAppTranBE.download.callLocal(TestProgram.handle(), DataRow.of("TBNo_", tbNo)).dataOut().head();
    }

    @Test
    void receiptShowsTheCardBalanceBookedOnce() throws Exception {
        String tbNo = openSale();
        settle(tbNo, "20");
        assertEquals(1, bill(tbNo).getInt("Status_"));

        DataSet receipt = TradeServices.TAppTranBE.GetPrintReport1.callLocal(TestProgram.handle(),
                DataRow.of("CorpNo_", CORP, "TBNo_", tbNo)).dataOut();
        // The receipt books the sale against the member as -12, which is the negative of the one
        // line at 12.
        assertEquals(-12, receipt.head().getDouble("CusBookAmount_"));
        String balance = "select EndAmount_ from vipamount where CorpNo_=? and CardNo_='H6V1'";
        // Polls at most 50 times, 100 ms apart, so roughly five seconds, while the card balance
        // reads 0, and then expects it to be 12.
        for (int i = 0; i < 50 && TestProgram.number(balance, CORP) == 0; i++)
            Thread.sleep(100);
        assertEquals(12, TestProgram.number(balance, CORP));
    }

    @Test
    void productsSelectedAfterASettledSaleOpenANewSale() throws Exception {
        String settled = openSale();
        settle(settled, "20");

        TestProgram.post(client, "/forms/FrmTranCheckoutBE.selectProduct", "opera", "append", "partCode", "H6P1", "num_H6P1", "2");
        // The new draft is recognised as a Status_ 0 head whose number sorts after the settled
        // bill, holding H6P1 with the posted quantity of 2.
        assertEquals(2, TestProgram.number("select b.Num_ from tranb2b b inner join tranb2h h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ "
                + "where h.CorpNo_=? and h.Status_=0 and h.TBNo_>? and b.PartCode_='H6P1'", CORP, settled));
    }

    @Test
    void temporaryDiscountLineSettles() throws Exception {
        String tbNo = openSale();
        location(TestProgram.post(client, "/forms/FrmTranCheckoutBE.tempPreferentialAppendBody", "Subject_", "老顾客优惠",
                "Amount_", "5", "opera", "modify"));
        settle(tbNo, "10");
        DataRow head = bill(tbNo);
        assertEquals(1, head.getInt("Status_"));
        // The temporary discount of 5 brings the one line at 12 down to a bill total of 7, which
        // the payment of 10 covers.
        assertEquals(7, head.getDouble("TOriAmount_"));
    }

    @Test
    void discountReasonListOpensWithoutARetailCart() throws Exception {
        HttpResponse<String> page = TestProgram.get(client, "/forms/TFrmDiscReason");
        assertEquals(200, page.statusCode(), page.body());
    }

    @Test
    void refusedProductsLeaveTheReasonOnTheOrderPage() throws Exception {
        // Switching the customer to SalesMode_ 0 with the test user as salesperson sets it up for
        // the sales-order page used below.
        TestProgram.sql("update cusinfo set SalesMode_=0,SalesCode_=? where CorpNo_=? and Code_='H6C1'", TestProgram.USER, CORP);
        String added = location(TestProgram.get(client, "/forms/TFrmTranOD.appendHead?code=H6C1"));
        String tbNo = added.substring(added.indexOf("tbNo=") + 5);
        // Points the order at a warehouse code that does not exist in stockcwlist, so adding a
        // product is refused.
        TestProgram.sql("update ordh set WHCode_='H6无此仓' where CorpNo_=? and TBNo_=?", CORP, tbNo);
        TestProgram.get(client, "/forms/TFrmTranOD.modify?tbNo=" + tbNo);

        TestProgram.post(client, "/forms/TFrmTranOD.selectProduct", "opera", "append", "partCode", "H6P1", "num_H6P1", "1");
        HttpResponse<String> page = TestProgram.get(client, "/forms/TFrmTranOD.modify?tbNo=" + tbNo);
        assertTrue(page.body().contains("仓别不存在"), page.body());
    }
}
