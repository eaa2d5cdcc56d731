/*
 * Drives the sales-return services through the TradeServices registry and checks their database
 * effects. Each test starts from a fresh customer C401, part P401 with no partstock row, and
 * warehouse 仓库. append saves a one-line return of 3 units at 5, update_status moves it to status 1
 * or back to 0, and download and search read it back. Saved returns are never deleted, so bills
 * from earlier tests stay in the tables.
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

/** Sales returns through the registry, as the return page calls them: save, take effect. */
class TAppTranAGTest {
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void customerAndPart() throws Exception {
        // A new handle per test; every service call below runs locally on it.
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C401'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P401'", corp);
        // With the partstock row gone, the stock read after a return equals the returned quantity
        // alone.
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_='P401'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesCode_,Discount_) values (?,'C401','西街文具',?,1)",
                corp, TestProgram.USER);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'P401','橡皮','白色','块')", corp);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", corp);
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_) values (?,'仓库')", corp);
    }

    /**
     * TBNo_ is empty so the service assigns the number, which callers read from dataOut; head
     * TOriAmount_ 15 equals the line's Num_ 3 times OriUP_ 5. payType 1 saves, payType 0 is
     * refused, as returnOnlyOnMonthlyAccount shows.
     */
    private ServiceSign append(int payType) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", "").setValue("TBDate_", new Datetime()).setValue("CusCode_", "C401")
                .setValue("WHCode_", "仓库").setValue("PayType_", payType).setValue("Status_", 0).setValue("TOriAmount_", 15);
        dataIn.append().setValue("It_", 1).setValue("PartCode_", "P401").setValue("Desc_", "橡皮").setValue("Unit_", "块")
                .setValue("CWCode_", "仓库").setValue("Num_", 3).setValue("OriUP_", 5).setValue("OriAmount_", 15)
                .setValue("Discount_", 1);
        return TradeServices.TAppTranAG.append.callLocal(handle, dataIn);
    }

    private static double stock(String partCode) throws Exception {
        return TestProgram.number("select Stock_ from partstock where CorpNo_=? and Code_=?", TestProgram.CORP, partCode);
    }

    @Test
    void effectiveReturnPutsGoodsBackInStock() throws Exception {
        ServiceSign svr = append(1);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertTrue(tbNo.startsWith("AG"), tbNo);

        ServiceSign effect = TradeServices.TAppTranAG.update_status.callLocal(handle,
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertTrue(effect.isOk(), effect.message());
        // 3 because setup removed the part's stock row and the return added its Num_ 3.
        assertEquals(3, stock("P401"));

        DataSet bill = TradeServices.TAppTranAG.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(1, bill.head().getInt("Status_"));
        assertEquals(1, bill.size());
        // locate moves the cursor to the matching line, so getDouble reads Num_ from that row.
        assertTrue(bill.locate("PartCode_", "P401"));
        assertEquals(3, bill.getDouble("Num_"));
    }

    @Test
    void cancelOnAStatementGivesBackTheCashPaid() throws Exception {
        String corp = TestProgram.CORP;
        // Clears cash bank rows first, so the sum below counts only what this cancel writes.
        TestProgram.sql("delete from bankamount where CorpNo_=? and BankCode_='现金'", corp);
        String tbNo = append(1).dataOut().head().getString("TBNo_");
        // The cash figure is set straight in TranB2H before the bill takes effect.
        TestProgram.sql("update TranB2H set CashAmount_=6 where CorpNo_=? and TBNo_=?", corp, tbNo);
        assertTrue(TradeServices.TAppTranAG.update_status.callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 1)).isOk());
        // BillNo_ is set after the bill takes effect, marking it as on a statement before the
        // cancel.
        TestProgram.sql("update TranB2H set BillNo_='C401-01' where CorpNo_=? and TBNo_=?", corp, tbNo);

        ServiceSign cancel = TradeServices.TAppTranAG.update_status.callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 0));
        assertTrue(cancel.isOk(), cancel.message());
        // The sum of cash InAmount_ must equal the 6 set as CashAmount_.
        assertEquals(6, TestProgram.number("select sum(InAmount_) from bankamount where CorpNo_=? and BankCode_='现金'", corp));
    }

    @Test
    void searchListsEveryReturn() {
        // Search filters only by CusCode_, so returns of C401 left by earlier tests may be listed
        // too; locate only checks that both new bills are present.
        String first = append(1).dataOut().head().getString("TBNo_");
        String second = append(1).dataOut().head().getString("TBNo_");
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CusCode_", "C401");
        ServiceSign svr = TradeServices.TAppTranAG.search.callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("TBNo_", first), first);
        assertTrue(svr.dataOut().locate("TBNo_", second), second);
    }

    @Test
    void returnOnlyOnMonthlyAccount() {
        // PayType_ 0 is refused at save, before any status change, with the message below.
        ServiceSign cash = append(0);
        assertFalse(cash.isOk());
        assertEquals("收款方式错误，系统只支持月结收款方式！", cash.message());
    }
}
