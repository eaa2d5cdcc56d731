/*
 * Checks the retail bill service against the database. Setup recreates two customers, one with
 * SalesMode_ 1 and one with 0, each with its own active member card, plus part P601 with a list
 * price of 10. Each test appends a bill of 2 cups at 8, through append() or its own data set. It
 * then checks the saved total, the stock after the bill takes effect, the points on the receipt,
 * or the refusal messages. A bill is accepted only when the customer is the retail kind and the
 * card belongs to that customer.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** Retail bills through the registry: a member's bill is saved and takes effect; others are refused. */
class TAppTranBETest {
    /**
     * Reset before each test to the default corp and user.
     */
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void membersAndPart() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_ in ('C601','C602')", corp);
        TestProgram.sql("delete from vipcard where CorpNo_=? and Code_ in ('V601','V602')", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P601'", corp);
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_='P601'", corp);
        // C601 with SalesMode_ 1 is the retail customer the service accepts; C602 with 0 is the
        // one it refuses as not retail.
        String cus = "insert into cusinfo (CorpNo_,Code_,ShortName_,SalesMode_,Discount_) values (?,?,?,?,1)";
        TestProgram.sql(cus, corp, "C601", "门店散客", 1);
        TestProgram.sql(cus, corp, "C602", "批发客户", 0);
        // Both cards are active (Status_ 1) and each is tied to its own customer, so pairing C601
        // with V602 is a mismatch.
        String card = "insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_) values (?,?,?,?,1)";
        TestProgram.sql(card, corp, "V601", "李会员", "C601");
        TestProgram.sql(card, corp, "V602", "王会员", "C602");
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_) values (?,'P601','水杯','300ml','个',10)",
                corp);
    }

    /**
     * Builds a draft (Status_ 0) bill dated now, with one line of 2 x 8 = 16 and a head total of
     * 16, for the given customer and card.
     */
    private ServiceSign append(String cusCode, String cardNo) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_", new Datetime()).setValue("CusCode_", cusCode).setValue("CardNo_", cardNo)
                .setValue("WHCode_", "仓库").setValue("Status_", 0).setValue("PayType_", 1).setValue("TOriAmount_", 16);
        dataIn.append().setValue("PartCode_", "P601").setValue("Desc_", "水杯").setValue("Unit_", "个")
                .setValue("CWCode_", "仓库").setValue("Num_", 2).setValue("OriUP_", 8).setValue("OriAmount_", 16)
                .setValue("Discount_", 1);
        return TradeServices.TAppTranBE.append.callLocal(handle, dataIn);
    }

    private static double stock(String partCode) throws Exception {
        return TestProgram.number("select Stock_ from partstock where CorpNo_=? and Code_=?", TestProgram.CORP, partCode);
    }

    @Test
    void memberBillTakesEffectAndTakesStockOut() throws Exception {
        ServiceSign svr = append("C601", "V601");
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertTrue(tbNo.startsWith("BE"), tbNo);

        // Status 1 makes the bill effective; stock then moves from no row to -2 for the 2 cups
        // sold.
        ServiceSign effect = TradeServices.TAppTranBE.update_status.callLocal(handle,
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertTrue(effect.isOk(), effect.message());
        assertEquals(-2, stock("P601"));
        DataSet bill = TradeServices.TAppTranBE.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(1, bill.head().getInt("Status_"));
    }

    /**
     * The head total of 16 plus postage 8 less cash worth 5 is expected to be saved as 19.
     */
    @Test
    void cashWorthAndPostageBothCountInTheTotal() throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_", new Datetime()).setValue("CusCode_", "C601").setValue("CardNo_", "V601")
                .setValue("WHCode_", "仓库").setValue("Status_", 0).setValue("PayType_", 1).setValue("TOriAmount_", 16)
                .setValue("WorthCash_", 5).setValue("PostFee_", 8);
        dataIn.append().setValue("PartCode_", "P601").setValue("Desc_", "水杯").setValue("Unit_", "个")
                .setValue("CWCode_", "仓库").setValue("Num_", 2).setValue("OriUP_", 8).setValue("OriAmount_", 16)
                .setValue("Discount_", 1);
        ServiceSign svr = TradeServices.TAppTranBE.append.callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        assertEquals(19, TestProgram.number("select TOriAmount_ from tranb2h where CorpNo_=? and TBNo_=?",
                TestProgram.CORP, svr.dataOut().head().getString("TBNo_")), 0.001);
    }

    @Test
    void pointsCardEarnsPointsOnTheReceipt() throws Exception {
        // DisAcountType_ 0 with IntegralRate_ 8 makes the card earn points; the expected 2 points
        // match 16 / 8.
        TestProgram.sql("update vipcard set DisAcountType_=0,IntegralRate_=8 where CorpNo_=? and Code_='V601'", TestProgram.CORP);
        // The bill stays a draft; the receipt report is taken from it directly.
        String tbNo = append("C601", "V601").dataOut().head().getString("TBNo_");
        DataSet receipt = TradeServices.TAppTranBE.GetPrintReport1.callLocal(handle,
                DataRow.of("CorpNo_", TestProgram.CORP, "TBNo_", tbNo)).dataOut();
        assertEquals(2, receipt.head().getDouble("Integral_"));
    }

    @Test
    void wholesaleCustomerAndOthersCardAreRefused() {
        // Each refusal has its own message: one for a customer that is not retail, one for a card
        // whose customer differs from the bill's.
        ServiceSign wholesale = append("C602", "V602");
        assertFalse(wholesale.isOk());
        assertEquals("该客户不是零售客户，不允许执行！", wholesale.message());

        ServiceSign othersCard = append("C601", "V602");
        assertFalse(othersCard.isOk());
        assertEquals("当前客户 C601 与会员 V602 不匹配，零售单无法保存！", othersCard.message());
    }
}
