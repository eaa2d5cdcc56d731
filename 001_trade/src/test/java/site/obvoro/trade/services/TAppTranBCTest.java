/*
 * Runs the sales bill services against the test database. Each test recreates customer C301 and
 * part P301. When a test needs an order, it makes an effective 10-notebook order through the order
 * service. It then appends a sales bill that ships part of that order and checks stock, shipped
 * quantity, receivable and page output after status changes. TestProgram.start runs once before
 * any handle is taken, and every helper goes through the handle set before each test. Status 1
 * makes a bill effective, 0 undoes it and -1 nullifies it; the tests check both these effects and
 * the refusal messages for changes out of turn.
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
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** Sales bills through the registry (TAppTranBC over TranBCSave and TranBCProcess): ship an order, undo, refuse. */
class TAppTranBCTest {
    /**
     * Set again before each test; every local service call in this class runs under it, with
     * TestProgram's default corp and user.
     */
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        // Starts the test program once for the class; handle, sql and number all need it.
        TestProgram.start();
    }

    @BeforeEach
    void customerAndPart() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        // Rows are deleted before the inserts so a row left by an earlier run cannot clash with
        // them. Clearing partstock means stock readings reflect only this test's bills.
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C301'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P301'", corp);
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_='P301'", corp);
        // The salesman is the test user and the discount is 1, which leaves prices as given, so
        // bill totals are plain quantity times price.
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesCode_,Discount_) values (?,'C301','南湖超市',?,1)",
                corp, TestProgram.USER);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'P301','笔记本','A5','本')", corp);
    }

    /** An effective sales order of 10 notebooks. */
    private String order() {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TB_", "OD").setValue("CusCode_", "C301").setValue("WHCode_", "仓库");
        dataIn.append().setValue("PartCode_", "P301").setValue("Desc_", "笔记本").setValue("Unit_", "本")
                .setValue("Num_", 10).setValue("OriUP_", 6).setValue("OriAmount_", 60).setValue("Discount_", 1);
        // The new order number comes back in the head of the append result under TBNo_.
        String ordNo = TradeServices.TAppTranOD.append.callLocal(handle, dataIn).dataOut().head().getString("TBNo_");
        ServiceSign effect = TradeServices.TAppTranOD.update_status.callLocal(handle,
                DataRow.of("TBNo_", ordNo, "Status_", 1));
        assertTrue(effect.isOk(), effect.message());
        return ordNo;
    }

    private ServiceSign save(String ordNo) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CusCode_", "C301").setValue("WHCode_", "仓库");
        dataIn.append().setValue("It_", 1).setValue("PartCode_", "P301").setValue("Desc_", "笔记本").setValue("Unit_", "本")
                .setValue("Num_", 4).setValue("OriUP_", 6).setValue("OriAmount_", 24).setValue("Discount_", 1)
                .setValue("OrdNo_", ordNo).setValue("OrdIt_", 1);
        return TradeServices.TAppTranBC.append.callLocal(handle, dataIn);
    }

    /**
     * Fails the test here with the service message if the save was refused; otherwise returns the
     * new bill number.
     */
    private String append(String ordNo) {
        ServiceSign svr = save(ordNo);
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("TBNo_");
    }

    private ServiceSign status(String tbNo, int status) {
        return TradeServices.TAppTranBC.update_status.callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", status));
    }

    /**
     * Reads partstock directly rather than through a service, so the checks see the stored
     * quantity.
     */
    private static double stock() throws Exception {
        return TestProgram.number("select Stock_ from partstock where CorpNo_=? and Code_='P301'", TestProgram.CORP);
    }

    private static double shipped(String ordNo) throws Exception {
        return TestProgram.number("select OutNum_ from ordb where CorpNo_=? and TBNo_=? and It_=1", TestProgram.CORP, ordNo);
    }

    @Test
    void effectiveBillShipsTheOrderAndUndoTakesItBack() throws Exception {
        String ordNo = order();
        String tbNo = append(ordNo);
        assertTrue(tbNo.startsWith("BC"), tbNo);
        // The downloaded head is expected to carry the customer's short name and the total of its
        // one 24 line.
        DataSet bill = TradeServices.TAppTranBC.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals("南湖超市", bill.head().getString("CusName_"));
        assertEquals(24, bill.head().getDouble("TOriAmount_"));

        ServiceSign effect = status(tbNo, 1);
        assertTrue(effect.isOk(), effect.message());
        // Stock starts with no row, so shipping 4 leaves -4, and the order line shows 4 of its 10
        // shipped.
        assertEquals(-4, stock());
        assertEquals(4, shipped(ordNo));

        ServiceSign undo = status(tbNo, 0);
        assertTrue(undo.isOk(), undo.message());
        // Undo must reverse both effects fully, back to 0 stock and 0 shipped.
        assertEquals(0, stock());
        assertEquals(0, shipped(ordNo));
    }

    @Test
    void statusChangesAreRefusedOutOfTurn() {
        String tbNo = append(order());
        // The bill was just appended as a draft (status 0), so asking for 0 again is refused as a
        // repeated undo.
        ServiceSign undoDraft = status(tbNo, 0);
        assertFalse(undoDraft.isOk());
        assertEquals("不可以重复撤消单据！", undoDraft.message());

        assertTrue(status(tbNo, 1).isOk());
        // A second confirm is refused. Nullify (-1) is allowed only on drafts, so it fails on the
        // now effective bill too.
        ServiceSign twice = status(tbNo, 1);
        assertFalse(twice.isOk());
        assertEquals("不可以重复确认单据！", twice.message());
        ServiceSign nullify = status(tbNo, -1);
        assertFalse(nullify.isOk());
        assertEquals("只有草稿状态的单据才能作废！", nullify.message());
    }

    @Test
    void feeLineOfAForeignCurrencyBillIsProfitAtTheBillsRate() throws Exception {
        // Recreates the fee part {S301}, braces included in its code, so the bill line has a part
        // row to refer to; this bill carries no order link.
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='{S301}'", TestProgram.CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_) values (?,'{S301}','运费','次')", TestProgram.CORP);
        DataSet dataIn = new DataSet();
        // The bill is in USD at rate 7, so a fee of 10 is expected to show as 10 x 7 = 70 of
        // profit in the head once effective.
        dataIn.head().setValue("CusCode_", "C301").setValue("WHCode_", "仓库").setValue("Currency_", "USD").setValue("ExRate_", 7);
        dataIn.append().setValue("It_", 1).setValue("PartCode_", "{S301}").setValue("Desc_", "运费").setValue("Unit_", "次")
                .setValue("Num_", 1).setValue("OriUP_", 10).setValue("OriAmount_", 10).setValue("Discount_", 1);
        ServiceSign svr = TradeServices.TAppTranBC.append.callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        ServiceSign effect = status(tbNo, 1);
        assertTrue(effect.isOk(), effect.message());
        assertEquals(70, TestProgram.number("select Profit_ from tranb1h where CorpNo_=? and TBNo_=?", TestProgram.CORP, tbNo));
    }

    @Test
    void billWithoutOrderIsRefusedByDefault() throws Exception {
        // Removing the EnableNotODToBC option returns the corp to its default, where a line with
        // an empty OrdNo_ is refused at save time.
        TestProgram.sql("delete from s_corp_option where CorpNo_=? and Code_='EnableNotODToBC'", TestProgram.CORP);
        ServiceSign svr = save("");
        assertFalse(svr.isOk());
        assertEquals("您未启用无订单出货模式，不允许直接添加商品，请确认！", svr.message());
    }

    @Test
    void effectiveBillIsCountedOnceInTheReceivableShown() throws Exception {
        // Clears the customer's receivable row so the expected 24 comes from this bill alone.
        TestProgram.sql("delete from ARAPamount where CorpNo_=? and ObjCode_='C301'", TestProgram.CORP);
        String tbNo = append(order());
        assertTrue(status(tbNo, 1).isOk());
        assertEquals(24, TestProgram.number("select EndAmount_ from ARAPamount where CorpNo_=? and ObjCode_='C301'",
                TestProgram.CORP));
        // The page is fetched as a signed-in user and must show 24, not 48: the receivable already
        // includes the effective bill and must not have it added a second time.
        String page = TestProgram.get(TestProgram.signedIn(), "/forms/TFrmTranBC.modify?tbNo=" + tbNo).body();
        assertTrue(page.contains("应收帐款：<strong>24</strong>"), page);
    }
}
