/*
 * Checks a month-end stock and production cost run end to end against a real database, where the
 * start-up method seeds one company's stock, bills, a production order and a department charge,
 * and each test drives a form or local service and then reads the cost tables. The first test
 * imports the costed opening and recalculates the month. The last chains the work-in-progress
 * opening, the processing import, the part import and the voucher creation. Since the forms fill
 * their tables after the request returns, each of those steps is followed by a poll on the table
 * it should fill before the assertions read it.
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
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/**
 * Stock and production costs of July 2031, opened in June: the stock opening, the month's stock cost, the work in
 * progress of order MK3107701 (4 issued in June, 2 in July, 5 of 10 reported done in July) and its processing cost.
 */
class FrmStockCostTotalTest {
    private static final String CORP = TestProgram.CORP;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
        // Every cost table is emptied for the company before seeding, so the sums and counts
        // asserted below see only rows made by these tests.
        String[] tables = { "t_stock_init_cost", "t_stock_cost_total", "t_stock_cost_detail", "t_stock_part_init",
                "t_stock_part_total", "t_stock_part_detail", "t_stock_acc_total", "t_stock_process_total",
                "t_stock_process_detail", "t_cost_charge_type" };
        for (String table : tables)
            TestProgram.sql("delete from " + table + " where corp_no_=?", CORP);
        TestProgram.sql("delete from s_corp_option where CorpNo_=? and Code_='StockCostYearMonth'", CORP);
        // The option sets the month before the costed one as the opening month, and the opening
        // imports read stock and issues from it.
        TestProgram.sql("insert into s_corp_option (CorpNo_,Code_,Value_) values (?,'StockCostYearMonth','203106')", CORP);
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_ like 'W7%'", CORP);
        // Only W71 has UseCost_ 1, so W72's 5 in stock and its 3 bought are expected to stay out
        // of every cost figure.
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,CWCode_,UseCost_) values (?,'W71','W71',1),(?,'W72','W72',0)",
                CORP, CORP);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ in ('P711','P712')", CORP);
        // InUP_ 8 is the purchase price the opening import values P711 at.
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_,InUP_,Used_) values (?,'P711','布料','米',8,1),"
                + "(?,'P712','布袋','个',30,1)", CORP, CORP);
        TestProgram.sql("insert into stocknum (CorpNo_,CWCode_,PartCode_,Stock_,YM_) values (?,'W71','P711',10,203106),"
                + "(?,'W72','P711',5,203106)", CORP, CORP);
        // The purchase bill books 10 at 10 into W71 and 3 at 10 into W72, and only the 100 of W71
        // reaches the cost.
        TestProgram.sql("insert into trana2h (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Final_,Status_,ExRate_) "
                + "values (?,'AB','AB3107711','2031-07-02','S701',1,1,1)", CORP);
        TestProgram.sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_,CWCode_) "
                + "values (?,'AB3107711',1,'P711',10,10,100,'W71'),(?,'AB3107711',2,'P711',3,10,30,'W72')", CORP, CORP);
        TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Final_,Status_,ExRate_) "
                + "values (?,'BC','BC3107711','2031-07-15','C701',1,1,1)", CORP);
        TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUp_,OriAmount_,CWCode_) "
                + "values (?,'BC3107711',1,'P711',4,20,80,'W71')", CORP);
        // The adjustment is booked on the merged warehouse code that the cost total later reports
        // under, not on W71 itself.
        TestProgram.sql("insert into t_stock_cost_adjust (corp_no_,ym_,part_code_,cw_code_,amount_) values (?,'203107','P711','总仓',20)",
                CORP);
        // production order MK3107701 of department D71 makes 10 P712 from P711
        TestProgram.sql("delete from s_dept where CorpNo_=? and Code_='D71'", CORP);
        TestProgram.sql("insert into s_dept (CorpNo_,Code_,Name_) values (?,'D71','车间七')", CORP);
        TestProgram.sql("insert into ordh (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,Final_,Status_,ExRate_) "
                + "values (?,'MK','MK3107701','2031-06-10','D71',1,1,1)", CORP);
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,Finish_,Final_) "
                + "values (?,'MK3107701',1,'P712','布袋','个',10,0,1)", CORP);
        // The order's first issue falls in the opening month and becomes the work-in-progress
        // opening, while the second falls in the costed month: 4 at 5 = 20 and 2 at 6 = 12.
        TestProgram.sql("insert into tranc2h (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,Final_,Status_,ExRate_,CWCode_) "
                + "values (?,'BA','BA3106701','2031-06-20','D71',1,1,1,'W71'),(?,'BA','BA3107701','2031-07-05','D71',1,1,1,'W71')",
                CORP, CORP);
        TestProgram.sql("insert into tranc2b (CorpNo_,TBNo_,It_,PartCode_,Num_,CostUP_,OriUP_,OriAmount_,OrdNo_,OrdIt_,CWCode_) "
                + "values (?,'BA3106701',1,'P711',4,5,5,20,'MK3107701',1,'W71'),(?,'BA3107701',1,'P711',2,6,6,12,'MK3107701',1,'W71')",
                CORP, CORP);
        // The daily report finishes 5 of the order's 10, which is the share the finished-goods
        // figures below are cut by.
        TestProgram.sql("insert into prodayh (CorpNo_,TBNo_,TBDate_,Status_,Final_) values (?,'PD3107701','2031-07-20',1,1)", CORP);
        TestProgram.sql("insert into prodayb (CorpNo_,TBNo_,OrdNo_,OrdIt_,Num_,Final_) values (?,'PD3107701','MK3107701',1,5,1)",
                CORP);
        // Cost type 0 puts 100 on department D71 for the costed month, and the processing import
        // carries this amount onto the report line as work_amount_.
        TestProgram.sql("insert into t_cost_charge_type (corp_no_,ym_,dept_code_,cost_type_,acc_code_,amount_) "
                + "values (?,203107,'D71',0,'5101',100)", CORP);
    }

    /**
     * Polls the count query at most 100 times, 100 ms apart (about 10 s), until it is non-zero. It
     * never fails on its own, so a timeout surfaces in the assertion that follows. The query must
     * take exactly one placeholder, bound to the company.
     */
    private static void waitFor(String sql) throws Exception {
        for (int i = 0; i < 100 && TestProgram.number(sql, CORP) == 0; i++)
            Thread.sleep(100);
    }

    @Test
    void stockCostOpensWithTheImportedStockAndCostsEachLine() throws Exception {
        HttpClient client = TestProgram.signedIn();
        TestProgram.get(client, "/forms/FrmStockInitCost.importInit");
        // only warehouse W71 counts in the cost: 10 at the purchase price 8
        waitFor("select count(*) from t_stock_init_cost where corp_no_=?");
        assertEquals(80, TestProgram.number("select sum(amount_) from t_stock_init_cost where corp_no_=? and ym_='203106'", CORP));
        // One row, not two: the W72 stock was dropped by the opening import.
        assertEquals(1, TestProgram.number("select count(*) from t_stock_init_cost where corp_no_=?", CORP));

        TestProgram.get(client, "/forms/FrmStockCostTotal.costCalculate?ym=203107&partCode=");
        String total = "select %s from t_stock_cost_total where corp_no_=? and ym_='203107' and part_code_='P711'";
        waitFor(String.format(total, "count(*)"));
        // the costed warehouses as one: (80 + 100 bought + 20 adjusted) / 20 = 10; 4 sold and 2 issued, 14 left
        assertEquals(1, TestProgram.number(String.format(total, "count(*)") + " and cw_code_='总仓'", CORP));
        assertEquals(80, TestProgram.number(String.format(total, "init_amount_"), CORP));
        assertEquals(10, TestProgram.number(String.format(total, "WAP_"), CORP));
        assertEquals(140, TestProgram.number(String.format(total, "amount_"), CORP));

        // The detail service is called in-process with the test handle, so it bypasses the forms.
        ServiceSign svr = TradeServices.SvrStockInitCost.searchDetail.callLocal(TestProgram.handle(),
                DataRow.of("ym_", "203107", "part_code_", "P711"));
        assertTrue(svr.isOk(), svr.message());
        DataSet detail = svr.dataOut();
        // Three lines are expected: the W71 purchase, the sale and the costed month's issue. The
        // W72 purchase and the earlier issue are absent. Each line is costed at the unit cost of
        // 10: the 4 sold give 40 and the 2 issued give 20.
        assertEquals(3, detail.size(), detail.json());
        assertTrue(detail.locate("tb_no_", "BC3107711"));
        assertEquals(40, detail.getDouble("cost_amount_"));
        assertTrue(detail.locate("tb_no_", "BA3107701"));
        assertEquals(20, detail.getDouble("cost_amount_"));
    }

    @Test
    void voucherButtonKeepsTheMonthSearchedBefore() throws Exception {
        HttpClient client = TestProgram.signedIn();
        // The first call, with the month, has to come from the same client, because the month is
        // kept per signed-in session and the second request carries none.
        TestProgram.get(client, "/forms/FrmStockCostTotal.stockAccTotal?ym_=203107");
        // as after the redirect of createAcc: no month in the address
        HttpResponse<String> page = TestProgram.get(client, "/forms/FrmStockCostTotal.stockAccTotal");
        assertTrue(page.body().contains("FrmStockCostTotal.createAcc?ym_=203107"), page.body());
    }

    @Test
    void apportionPointsEditedOnOneReportLineAreSaved() throws Exception {
        // The month 203108 and department D78 are used only here, so this test's rows don't mix
        // with the seeded cost run.
        TestProgram.sql("insert into t_stock_process_total (corp_no_,ym_,dept_code_) values (?,'203108','D78')", CORP);
        TestProgram.sql("insert into t_stock_process_detail (corp_no_,ym_,tb_no_,it_,dept_code_,share_num_) "
                + "values (?,'203108','PD3108701',1,'D78',1),(?,'203108','PD3108701',2,'D78',1)", CORP, CORP);
        HttpResponse<String> saved = TestProgram.post(TestProgram.signedIn(), "/forms/FrmStockProcessDetail.saveData", "data",
                "[{\"ym_\":\"203108\",\"tb_no_\":\"PD3108701\",\"it_\":2,\"share_num_\":\"3\"}]");
        assertTrue(saved.body().contains("保存成功"), saved.body());
        String share = "select share_num_ from t_stock_process_detail where corp_no_=? and ym_='203108' and it_=%d";
        assertEquals(3, TestProgram.number(String.format(share, 2), CORP));
        assertEquals(1, TestProgram.number(String.format(share, 1), CORP));
    }

    @Test
    void workInProgressCarriesItsOpeningAndProcessingIntoTheFinishedGoods() throws Exception {
        HttpClient client = TestProgram.signedIn();
        TestProgram.get(client, "/forms/FrmStockPartInit.importInit");
        // The opening is the issue from the month before: 4 at a cost of 5 = 20.
        waitFor("select count(*) from t_stock_part_init where corp_no_=? and ym_='203106' and init_amount_=20");
        TestProgram.get(client, "/forms/FrmStockProcessTotal.importProcess?ym=203107");
        String process = "select work_amount_ from t_stock_process_detail where corp_no_=? and tb_no_='PD3107701' and ord_no_='MK3107701'";
        waitFor(process);
        assertEquals(100, TestProgram.number(process, CORP));
        // The department name is looked up from s_dept when the processing total is written.
        assertEquals(1, TestProgram.number(
                "select count(*) from t_stock_process_total where corp_no_=? and dept_code_='D71' and dept_name_='车间七'", CORP));

        TestProgram.get(client, "/forms/FrmStockPartDetail.importPart?ym=203107");
        // The part import writes t_stock_acc_total last, so once its rows appear, the part totals
        // and details checked next are expected to be there too.
        waitFor("select count(*) from t_stock_acc_total where corp_no_=? and ym_='203107'");
        // half of 10 done: half of the material (20 opening + 12 issued) and the labour of 100
        assertEquals(66, TestProgram.number("select in_amount_ from t_stock_part_total where corp_no_=? and ym_='203107'", CORP));
        String detail = "select %s from t_stock_part_detail where corp_no_=? and ym_='203107' and ba_code_='P711'";
        // Of the material, 2 were issued this month and 4 were in the opening. The end amount is
        // 32 − 16 = 16, the half left in progress.
        assertEquals(2, TestProgram.number(String.format(detail, "ba_num_"), CORP));
        assertEquals(4, TestProgram.number(String.format(detail, "init_ba_num_"), CORP));
        assertEquals(16, TestProgram.number(String.format(detail, "end_ba_amount_"), CORP));

        ServiceSign svr = TradeServices.SvrStockInitCost.searchAcc.callLocal(TestProgram.handle(), DataRow.of("ym_", "203107"));
        DataSet acc = svr.dataOut();
        // There is one row per finished order: 5 done, material (20 + 12) / 2 = 16 and labour 100
        // / 2 = 50, which together give the 66 booked in.
        assertEquals(1, acc.size(), acc.json());
        assertEquals("MK3107701", acc.getString("tb_no_"));
        assertEquals(5, acc.getDouble("num_"));
        assertEquals(16, acc.getDouble("amount_"));
        assertEquals(50, acc.getDouble("work_amount_"));

        TestProgram.get(client, "/forms/FrmStockCostTotal.createAcc?ym_=203107");
        waitFor("select count(*) from t_stock_acc_total where corp_no_=? and ac_no_<>''");
        // The voucher is found by joining ac_no_ to the voucher number, and its debit for to_acc_
        // 2 must equal the 66 of finished goods.
        assertEquals(66, TestProgram.number("select h.DrAmount_ from acctranh h inner join t_stock_acc_total t "
                + "on t.corp_no_=h.CorpNo_ and t.ac_no_=h.TBNo_ where h.CorpNo_=? and t.to_acc_=2", CORP));
    }
}
