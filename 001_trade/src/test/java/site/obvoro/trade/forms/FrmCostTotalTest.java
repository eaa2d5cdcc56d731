/*
 * Checks the monthly trade cost calculation, both over HTTP and through the cost services, against
 * rows written straight into the tables. The setup empties this company's cost tables and then
 * seeds one product for 2031-05: opening stock, a month adjustment, one purchase receipt and one
 * sale. The first test starts the month calculation and polls until the background work has
 * written the sale's movement. It then checks the month totals, the movements and the profit
 * query. The other two tests drive the voucher-source button against the month lock table, and the
 * history recalculation against its progress page.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** The month cost of trade (FrmCostTotal): totals with adjustments, cost movements, voucher source, recalculation. */
class FrmCostTotalTest {
    private static final String CORP = TestProgram.CORP;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
        // All four cost tables are emptied for the whole company, not only for P701, so rows left
        // by earlier runs cannot add into the month figures asserted below.
        for (String table : new String[] { "t_init_cost", "t_stock_cost_adjust", "t_shift_cost", "t_stock_cost_total" })
            TestProgram.sql("delete from " + table + " where corp_no_=?", CORP);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P701'", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_,Brand_,InUP_,Used_) values (?,'P701','水杯','个','品牌七',10,1)",
                CORP);
        // The opening stock is 10 at 10, which gives the 100 opening amount in the average cost
        // worked out in the test.
        TestProgram.sql("insert into t_init_cost (corp_no_,part_code_,stock_,part_oriup_,amount_,tb_date_) "
                + "values (?,'P701',10,10,100,'2031-05-01')", CORP);
        TestProgram.sql("insert into t_stock_cost_adjust (corp_no_,ym_,part_code_,cw_code_,amount_) values (?,'203105','P701','总仓',20)",
                CORP);
        // The receipt head and its line buy 10 at 12, so 120 enters the month's cost.
        TestProgram.sql("insert into trana2h (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Final_,Status_,ExRate_) "
                + "values (?,'AB','AB3105701','2031-05-03','S701',1,1,1)", CORP);
        TestProgram.sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_,CWCode_) "
                + "values (?,'AB3105701',1,'P701',10,12,120,'仓库A')", CORP);
        // The sale head and its line sell 5 at 20; the 100 of sales is what the profit query later
        // reports as BCAmount.
        TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Final_,Status_,ExRate_,SalesCode_) "
                + "values (?,'BC','BC3105701','2031-05-10','C701',1,1,1,?)", CORP, TestProgram.USER);
        TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUp_,OriAmount_,CWCode_) "
                + "values (?,'BC3105701',1,'P701',5,20,100,'仓库A')", CORP);
    }

    @Test
    void monthCostTakesTheAdjustmentAndWritesTheMovements() throws Exception {
        HttpClient client = TestProgram.signedIn();
        // The calculation answers with a redirect and finishes in the background, so every assert
        // below first waits on the poll.
        assertEquals(302, TestProgram.get(client, "/forms/FrmCostTotal.costCalculate?ym=203105").statusCode());
        // the queue writes the totals, then the movements in date order: the sale's is the last
        String sale = "select %s from t_shift_cost where corp_no_=? and tb_no_='BC3105701'";
        // The loop polls at most 100 times, 100 ms apart, about ten seconds in all; if the row
        // never appears the loop simply ends and the asserts report the wrong values.
        for (int i = 0; i < 100 && TestProgram.number(String.format(sale, "count(*)"), CORP) == 0; i++)
            Thread.sleep(100);
        String closing = "select amount_ from t_stock_cost_total where corp_no_=? and ym_='203105' and part_code_='P701'";
        // (100 opening + 120 bought + 20 adjusted) / 20 = 12; 5 sold, 15 left
        assertEquals(180, TestProgram.number(closing, CORP));
        // The month adjustment of 20 is also kept in its own column.
        assertEquals(20, TestProgram.number(closing.replace("amount_", "adjust_amount_"), CORP));
        assertEquals(12, TestProgram.number(closing.replace("amount_", "inup_"), CORP));

        // The sale's movement is valued at cost, 5 × 12 = 60, not at the sale price; the next two
        // columns hold the balance after it, 15 pieces worth 180.
        assertEquals(60, TestProgram.number(String.format(sale, "amount_"), CORP));
        assertEquals(15, TestProgram.number(String.format(sale, "cost_stock_"), CORP));
        assertEquals(180, TestProgram.number(String.format(sale, "cost_amount_"), CORP));
        assertEquals(1, TestProgram.number("select type_ from t_shift_cost where corp_no_=? and tb_no_='AB3105701'", CORP));

        ServiceSign svr = TradeServices.SvrInitCost.searchPartCostTotal.callLocal(TestProgram.handle(),
                DataRow.of("YM_", "203105", "part_code_", "P701"));
        assertTrue(svr.isOk(), svr.message());
        DataSet profit = svr.dataOut();
        assertEquals(1, profit.size(), profit.json());
        // The profit is the 100 of sales minus the 60 cost of the sale, which gives 40.
        assertEquals(100, profit.getDouble("BCAmount"));
        assertEquals(40, profit.getDouble("profit"));
    }

    @Test
    void closedMonthGetsItsVoucherSource() throws Exception {
        // The lock row for 203106 is removed first, so the month starts open whatever an earlier
        // run left behind.
        TestProgram.sql("delete from aclockedset where CorpNo_=? and YM_=203106", CORP);
        HttpClient client = TestProgram.signedIn();
        TestProgram.get(client, "/forms/FrmCostTotal.createAC?ym=203106");
        String source = "select count(*) from ac_source_data where corp_no_=? and tb_no_='FT203106'";
        // The voucher number is FT followed by the month, FT203106.
        assertEquals(0, TestProgram.number(source, CORP), "an open month gets no voucher");

        TestProgram.sql("insert into aclockedset (CorpNo_,YM_,Locked_) values (?,203106,1)", CORP);
        // The button is pressed twice once the month is locked; a count of 1 shows that a repeated
        // call does not add a second source row.
        TestProgram.get(client, "/forms/FrmCostTotal.createAC?ym=203106");
        TestProgram.get(client, "/forms/FrmCostTotal.createAC?ym=203106");
        assertEquals(1, TestProgram.number(source, CORP));
        assertEquals(1, TestProgram.number(
                "select count(*) from ac_source_data where corp_no_=? and tb_no_='FT203106' and tb_='FT' and source_class_='TransferAccCost'",
                CORP));
        // Once the source row exists, searchCostTotal flags the month as waiting for accounting.
        ServiceSign svr = TradeServices.SvrInitCost.searchCostTotal.callLocal(TestProgram.handle(), DataRow.of("ym_", "203106"));
        assertTrue(svr.dataOut().head().getBoolean("wait_to_acc_"));
    }

    @Test
    void recalculationCountsEveryDayDone() throws Exception {
        // The current month is used and its lock row is recreated with Locked_ 0, so the
        // recalculation runs on an open month.
        String ym = new Datetime().getYearMonth();
        TestProgram.sql("delete from aclockedset where CorpNo_=? and YM_=?", CORP, ym);
        TestProgram.sql("insert into aclockedset (CorpNo_,YM_,Locked_) values (?,?,0)", CORP, ym);
        HttpClient client = TestProgram.signedIn();
        assertEquals(302, TestProgram.get(client, "/forms/FrmShiftCost.calHistoryInup").statusCode());
        String page = "";
        // The progress page is polled at most 100 times, 100 ms apart, until its in-progress text
        // is gone; the assertFalse after the loop fails if it never goes away.
        for (int i = 0; i < 100; i++) {
            page = TestProgram.get(client, "/forms/FrmShiftCost").body();
            if (!page.contains("正在执行中"))
                break;
            Thread.sleep(100);
        }
        assertFalse(page.contains("正在执行中"), page);
        // The LIKE pattern picks this company's recalculation group, and done_num_ = total_
        // requires every queued step to have finished.
        assertTrue(TestProgram.number("select done_num_ from s_sqlmq_group where project_ like ? and done_num_=total_",
                "成本单价重新计算%(" + CORP + ")") > 0);
    }
}
