/*
 * Exercises purchase receipts and returns against one purchase order through local service calls,
 * then checks the stock, order-line and cost figures the services leave behind. Before each test
 * the corp's rows in eight tables are deleted, and order DA2612001 is inserted with a single line
 * of 10 of part P001 at 2.5 into warehouse 仓库, so each test starts from the same state. Tests
 * build a one-line bill with bill(), append it as a receipt with receipt(), switch its status
 * through the update_status service passed to effect(), and read the order back with orderLine()
 * for the assertions.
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
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;

/**
 * Goods in and out against a purchase order: receipts saved by TAppTranAB and made effective through
 * TranABProcess, returns by TAppTranBG.
 */
class PurchaseStockTest {
    /**
     * Taken fresh in order() before each test and passed to every callLocal.
     */
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void order() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        // Deleting by CorpNo_ across these tables clears bills, stock and cost figures left by
        // earlier tests, including bills appended through the services.
        for (String table : new String[] { "supinfo", "partinfo", "partstock", "purh", "purb", "trana2h", "trana2b",
                "stockcwlist" })
            TestProgram.sql("delete from " + table + " where CorpNo_=?", corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,ShortName_) values (?,'S001','南方供应')", corp);
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_) values (?,'仓库')", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_) values (?,'P001','钢笔','支')", corp);
        TestProgram.sql("insert into partstock (CorpNo_,Code_) values (?,'P001')", corp);
        // The order is inserted already effective (Status_ 1, Final_ 1); receipts and returns link
        // to it through PurNo_ DA2612001 and PurIt_ 1.
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,WHCode_,Status_,Final_) "
                + "values (?,'DA','DA2612001',now(),'S001','仓库',1,1)", corp);
        // Num_ 10 and OriUP_ 2.5 are the figures the tests expect back: a receipt of 10 finishes
        // the line, and a linked receipt line priced 0 takes 2.5.
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,CWCode_,Final_) "
                + "values (?,'DA2612001',1,'P001','钢笔',10,2.5,'仓库',1)", corp);
    }

    /**
     * TBNo_ is left empty so the append service assigns the number; a purNo of "" leaves the line
     * unlinked to the order, and an oriUP of 0 leaves the price for the service to fill or refuse.
     */
    private DataSet bill(Datetime tbDate, String purNo, double num, double oriUP) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", "").setValue("SupCode_", "S001").setValue("PayType_", 1)
                .setValue("WHCode_", "仓库").setValue("TBDate_", tbDate);
        dataIn.append().setValue("It_", 1).setValue("PartCode_", "P001").setValue("Desc_", "钢笔")
                .setValue("PurNo_", purNo).setValue("PurIt_", 1).setValue("Num_", num).setValue("OriUP_", oriUP);
        return dataIn;
    }

    /**
     * Appends a receipt of 10, fails the test at once if the append is refused, and returns the
     * bill number the service wrote into the output head; the bill is not yet effective.
     */
    private String receipt(Datetime tbDate, String purNo, double oriUP) {
        ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, bill(tbDate, purNo, 10, oriUP));
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("TBNo_");
    }

    /**
     * Receipts and returns share this helper; Status_ 1 makes a bill effective and 0 takes it
     * back, as the return test checks.
     */
    private ServiceSign effect(ServiceSign updateStatus, String tbNo, int status) {
        return updateStatus.callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", status));
    }

    /** The order line as the order's download gives it, with the part's stock. */
    private DataRow orderLine() {
        // The order has one line, so the current row of the download is that line.
        return TradeServices.TAppTranDA.download.callLocal(handle, DataRow.of("TBNo_", "DA2612001")).dataOut()
                .current();
    }

    @Test
    void receiptAddsStockAndReceivesTheOrderLine() {
        // 10 at 2.5 gives the TOriAmount_ of 25 checked below.
        String tbNo = receipt(new Datetime(), "DA2612001", 2.5);
        ServiceSign svr = effect(StockServices.TAppTranAB.update_status, tbNo, 1);
        assertTrue(svr.isOk(), svr.message());

        DataSet receipt = StockServices.TAppTranAB.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(1, receipt.head().getInt("Status_"));
        assertEquals("南方供应", receipt.head().getString("SupName_"));
        assertEquals(25, receipt.head().getDouble("TOriAmount_"), 0.001);

        DataRow line = orderLine();
        assertEquals(10, line.getDouble("InNum_"), 0.001);
        // InNum_ 10 reaches the ordered Num_ 10, so the line counts as fully received.
        assertEquals(1, line.getInt("Finish_"), "a fully received line is finished");
        // The bare partstock insert leaves Stock_ at 0, so the 10 received is the whole stock.
        assertEquals(10, line.getDouble("Stock_"), 0.001);
    }

    @Test
    void movingAverageCostTakesEachLineOfAPartOnce() throws Exception {
        String corp = TestProgram.CORP;
        // 10 in stock at 2, then one receipt of 4 and 6 at 5 on two lines: (10 x 2 + 10 x 5) / 20 = 3.5
        TestProgram.sql("update partinfo set CostUP_=2 where CorpNo_=? and Code_='P001'", corp);
        // Stock_ 20 already includes the 10 on the bill below, which leaves the 10 at 2 in the
        // sum: 20 - 4 - 6 = 10.
        TestProgram.sql("update partstock set Stock_=20 where CorpNo_=? and Code_='P001'", corp);
        TestProgram.sql("insert into trana2h (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,ExRate_) "
                + "values (?,'AB','AB2612901',now(),'S001',1,1)", corp);
        TestProgram.sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_) "
                + "values (?,'AB2612901',1,'P001',4,5),(?,'AB2612901',2,'P001',6,5)", corp, corp);
        // Cost is run directly on the bill through QueueCostPrice with argument 1, not through a
        // status change; counting the two lines of P001 more than once would move the result away
        // from 3.5.
        assertTrue(new QueueCostPrice().execute(handle, new CostPriceData("AB2612901", 1)));
        assertEquals(3.5, TestProgram.number("select CostUP_ from partinfo where CorpNo_=? and Code_='P001'", corp), 0.0001);
    }

    @Test
    void receiptRefusesLaterMonthPricelessLineSecondConfirmAndUnknownWarehouse() throws Exception {
        // A receipt dated a month ahead is appended, but its confirmation is refused with a
        // message about a date later than the current month.
        ServiceSign later = effect(StockServices.TAppTranAB.update_status,
                receipt(new Datetime().inc(Datetime.DateType.Month, 1), "DA2612001", 2.5), 1);
        assertFalse(later.isOk());
        assertTrue(later.message().contains("大于当月"), later.message());

        // With no order link and a price of 0 there is no price to take, so confirmation is
        // refused for a zero unit price.
        ServiceSign free = effect(StockServices.TAppTranAB.update_status, receipt(new Datetime(), "", 0), 1);
        assertFalse(free.isOk());
        assertTrue(free.message().contains("单价不允许为0"), free.message());

        // The same zero price on a line linked to the order is accepted and reads back as the
        // order's 2.5.
        String tbNo = receipt(new Datetime(), "DA2612001", 0);
        assertTrue(effect(StockServices.TAppTranAB.update_status, tbNo, 1).isOk(),
                "a line of an order without price takes the order's price");
        DataSet receipt = StockServices.TAppTranAB.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(2.5, receipt.getDouble("OriUP_"), 0.001);
        // Confirming the already effective bill a second time is refused as a repeated
        // confirmation.
        ServiceSign again = effect(StockServices.TAppTranAB.update_status, tbNo, 1);
        assertFalse(again.isOk());
        assertTrue(again.message().contains("不可以重复确认"), again.message());

        // With the warehouse rows gone, 仓库 is unknown and the append itself fails, before any
        // status change.
        TestProgram.sql("delete from stockcwlist where CorpNo_=?", TestProgram.CORP);
        ServiceSign noWarehouse = StockServices.TAppTranAB.append.callLocal(handle, bill(new Datetime(), "", 1, 1));
        assertFalse(noWarehouse.isOk());
        assertTrue(noWarehouse.message().contains("不存在"), noWarehouse.message());
    }

    @Test
    void returnWithoutReceiverGoesBackToTheSupplier() throws Exception {
        // A return appended with no receiver gets the supplier S001 as RecCode_ in trana2h.
        ServiceSign svr = TradeServices.TAppTranBG.append.callLocal(handle, bill(new Datetime(), "", 1, 2.5));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(1, TestProgram.number("select count(*) from trana2h where CorpNo_=? and TBNo_=? and RecCode_='S001'",
                TestProgram.CORP, svr.dataOut().head().getString("TBNo_")));
    }

    @Test
    void returnTakesGoodsOutAndUndoPutsThemBack() throws Exception {
        String corp = TestProgram.CORP;
        // Stock 10 and a finished line with InNum_ 10 stand in for a receipt already made, without
        // going through the receipt services.
        TestProgram.sql("update partstock set Stock_=10 where CorpNo_=?", corp);
        TestProgram.sql("update purb set InNum_=10,Finish_=1 where CorpNo_=?", corp);
        ServiceSign svr = TradeServices.TAppTranBG.append.callLocal(handle, bill(new Datetime(), "DA2612001", 4, 2.5));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        // Return bills are numbered with the BG prefix.
        assertTrue(tbNo.startsWith("BG"), tbNo);

        svr = effect(TradeServices.TAppTranBG.update_status, tbNo, 1);
        assertTrue(svr.isOk(), svr.message());
        DataRow line = orderLine();
        // 10 - 4 leaves 6 in stock and 6 received, below the ordered 10, so Finish_ drops back to
        // 0.
        assertEquals(6, line.getDouble("Stock_"), 0.001);
        assertEquals(6, line.getDouble("InNum_"), 0.001);
        assertEquals(0, line.getInt("Finish_"), "the order line is open again");

        // Status 0 reverses the return: stock and InNum_ go back to 10 and the bill reads as not
        // effective.
        svr = effect(TradeServices.TAppTranBG.update_status, tbNo, 0);
        assertTrue(svr.isOk(), svr.message());
        line = orderLine();
        assertEquals(10, line.getDouble("Stock_"), 0.001);
        assertEquals(10, line.getDouble("InNum_"), 0.001);
        DataSet bill = TradeServices.TAppTranBG.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(0, bill.head().getInt("Status_"));
    }
}
