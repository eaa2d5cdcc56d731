/*
 * Calls sales analysis services with the parameters their pages send, then checks the figures
 * against a fixed pair of bills. Before each test the customer H4C1 and the part H4P1 are
 * recreated, and bill() replaces bills BCH401 and BEH401, so a test that moves their date still
 * leaves the next test the March 2025 bills. Rows a test adds beyond these are deleted before they
 * are inserted or in a finally block. The sales bill is 5 at 80 for 400 and the retail bill 1 at
 * 80 for 80, 480 in all.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.trade.TradeServices;

/**
 * Sales analyses as their pages call them: a sales bill (BC, TranB1H) of 5 and a retail bill (BE, TranB2H) of 1 of
 * part H4P1 to customer H4C1 by the test user, both on 2025-03-15.
 */
class SalesAnalysesTest {
    private static final String CORP = TestProgram.CORP;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void bills() throws Exception {
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='H4C1'", CORP);
        // SalesCode_ set to the test user ties the customer to the salesman whose analyses are
        // checked.
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesCode_) values (?,'H4C1','江城商贸',?)", CORP,
                TestProgram.USER);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='H4P1'", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Used_,ForecastCountMRP_) "
                + "values (?,'H4P1','电水壶','1.5L','个','H4牌',0,1)", CORP);
        bill("2025-03-15");
    }

    /**
     * Deletes both bill numbers from all four head and line tables, then inserts them on the given
     * date; bills() passes 2025-03-15 and the forecast test passes March 15 of last year.
     */
    private void bill(String date) throws Exception {
        for (String table : new String[] { "tranb1h", "tranb1b", "tranb2h", "tranb2b" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and TBNo_ in ('BCH401','BEH401')", CORP);
        // Both heads are inserted effective (Status_ 1, Final_ 1) with ExRate_ 1 in CNY.
        TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,Status_,Final_,ExRate_,Currency_) "
                + "values (?,'BC','BCH401',?,'H4C1',?,1,1,1,'CNY')", CORP, date, TestProgram.USER);
        TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,OriAmount_,Final_) "
                + "values (?,'BCH401',1,'H4P1','电水壶',5,80,400,1)", CORP);
        TestProgram.sql("insert into tranb2h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,Status_,Final_,ExRate_,Currency_) "
                + "values (?,'BE','BEH401',?,'H4C1',?,1,1,1,'CNY')", CORP, date, TestProgram.USER);
        TestProgram.sql("insert into tranb2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,OriAmount_,Final_) "
                + "values (?,'BEH401',1,'H4P1','电水壶',1,80,80,1)", CORP);
    }

    /** TSchCurrentSale05: sales by customer of the salesman, with the receivable adjustments (APDeptH) he made. */
    @Test
    void customerSalesOfTheSalesmanTakeHisAdjustments() throws Exception {
        // Deleting first lets the test run again after an earlier run left the adjustment.
        TestProgram.sql("delete from apdepth where CorpNo_=? and TBNo_='RAH401'", CORP);
        // Dated the 16th, inside March, with the test user as SalesCode_ and the customer in
        // DeptCode_; its 30 is the AdjustAmount_ expected.
        TestProgram.sql("insert into apdepth (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,SalesCode_,OriAmount_,Final_) "
                + "values (?,'RA','RAH401','2025-03-16','H4C1',?,30,1)", CORP, TestProgram.USER);
        ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByCus.callLocal(TestProgram.handle(),
                DataRow.of("BeginDate_", "2025-03-01", "EndDate_", "2025-03-31", "CusCode_", "H4C1"));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("CusCode_", "H4C1"), svr.dataOut().json());
        // 400 from the sales bill plus 80 from the retail bill.
        assertEquals(480, svr.dataOut().getDouble("Amount_"));
        assertEquals(30, svr.dataOut().getDouble("AdjustAmount_"));
    }

    /** TSchCusHistoryTotal for a user who may see profits: a return (AG) takes its cost off the customer's cost. */
    @Test
    void customerHistoryCostTakesOffTheCostOfAReturn() throws Exception {
        // Revenue 400 with profit 100 gives the sales bill a cost of 300.
        TestProgram.sql("update tranb1h set TOriAmount_=400,Profit_=100 where CorpNo_=? and TBNo_='BCH401'", CORP);
        // The return of 100 with profit 30 costs 70, and 300 - 70 = 230 is the CostAmount_
        // expected.
        TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,Status_,Final_,TOriAmount_,Profit_) "
                + "values (?,'AG','AGH401','2025-03-16','H4C1',?,1,1,100,30)", CORP, TestProgram.USER);
        TestProgram.sql("insert into s_user_option (CorpNo_,UserCode_,Code_,Value_) values (?,?,'AllowViewProfit','on')", CORP,
                TestProgram.USER);
        // The return and the option row are removed even when an assertion fails; bill() deletes
        // only BCH401 and BEH401, so otherwise AGH401 would remain for the next test.
        try {
            ServiceSign svr = TradeServices.TAppTranB1H.search_CusHistory_Detail.callLocal(TestProgram.handle(),
                    DataRow.of("TBDate_From", "2025-03-01", "TBDate_To", "2025-03-31"));
            assertTrue(svr.isOk(), svr.message());
            assertTrue(svr.dataOut().locate("CusCode_", "H4C1"), svr.dataOut().json());
            assertEquals(230, svr.dataOut().getDouble("CostAmount_"));
        } finally {
            TestProgram.sql("delete from tranb1h where CorpNo_=? and TBNo_='AGH401'", CORP);
            TestProgram.sql("delete from s_user_option where CorpNo_=? and Code_='AllowViewProfit'", CORP);
        }
    }

    /** FrmCusSaleStatistics sends months (yyyyMM): a bill of the 15th belongs to its month. */
    @Test
    void monthStatisticsCountTheWholeMonth() {
        // Both ends are the month 202503 in yyyyMM, not dates.
        ServiceSign svr = TradeServices.SvrCusSaleStatistics.search.callLocal(TestProgram.handle(),
                DataRow.of("StartDate_", "202503", "EndDate_", "202503"));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("Code_", "H4C1"), svr.dataOut().json());
        // BCNum_ is the sales bill's 5 alone; the retail bill's 1 is not in it.
        assertEquals(5, svr.dataOut().getDouble("BCNum_"));
    }

    /** Single-part sales (TSchProductAnalysis) count the sales bills besides the retail ones. */
    @Test
    void partSalesCountSalesBillsAndRetailBills() {
        ServiceSign svr = CustomServices.TApp131001.searchPartSaleDetail.callLocal(TestProgram.handle(),
                DataRow.of("TBDate_From", "2025-03-01", "TBDate_To", "2025-03-31", "SearchText_", "H4P1"));
        assertTrue(svr.isOk(), svr.message());
        // Both bills come back as one row for the part: 5 + 1 = 6 and 400 + 80 = 480.
        assertEquals(1, svr.dataOut().size(), svr.dataOut().json());
        assertEquals(6, svr.dataOut().getDouble("Num_"));
        assertEquals(480, svr.dataOut().getDouble("NetSales"));

        svr = FinanceServices.TAppProductAnalyse.download_SaleDetail.callLocal(TestProgram.handle(),
                DataRow.of("TBDate_From", "2025-03-01", "TBDate_To", "2025-03-31", "PartCode_", "H4P1"));
        assertTrue(svr.isOk(), svr.message());
        DataSet lines = svr.dataOut();
        // The sale detail keeps one line per bill, two here.
        assertEquals(2, lines.size(), lines.json());
        assertTrue(lines.locate("TBNo_", "BCH401"));
        assertEquals(5, lines.getDouble("Num_"));
    }

    /** TSchDistributor_6 sends its default brand *, which means every brand. */
    @Test
    void distributorSalesOfEveryBrand() {
        ServiceSign svr = TradeServices.TAppDistributor.GetDistributor_6List.callLocal(TestProgram.handle(),
                DataRow.of("Brand_", "*", "SearchText_", "H4P1", "AppDate_From", "2025-03-01", "AppDate_To", "2025-03-31"));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("Code_", "H4P1"), svr.dataOut().json());
        // BCNum1_ is 5, the sales bill's quantity.
        assertEquals(5, svr.dataOut().getDouble("BCNum1_"));
    }

    /** FrmSaleForecast: last year's sales count sales bills and retail bills; the list shows the user made as the README does. */
    @Test
    void forecastCountsLastYearsSalesAndListsTheUser() throws Exception {
        // The year comes from the clock, so the bills are moved to March 15 of the year before it.
        int year = Integer.parseInt(new Datetime().format("yyyy"));
        bill((year - 1) + "-03-15");
        TestProgram.sql("delete from saleforecast where CorpNo_=? and PartCode_='H4P1'", CORP);
        // A forecast row for this year, part and user, inserted after the part's old forecast rows
        // are deleted.
        TestProgram.sql("insert into saleforecast (CorpNo_,Year_,SalesCode_,PartCode_,Group_,Status_) values (?,?,?,'H4P1',0,1)",
                CORP, year, TestProgram.USER);
        // countLastYearSale runs before the download, which then expects last year's figures in
        // the row.
        ServiceSign svr = CrmServices.TAppTaskSaleForecast.countLastYearSale.callLocal(TestProgram.handle(),
                DataRow.of("Year_", String.valueOf(year), "SalesCode_", TestProgram.USER));
        assertTrue(svr.isOk(), svr.message());

        svr = TradeServices.TAppSaleForecast.download.callLocal(TestProgram.handle(),
                DataRow.of("Year_", String.valueOf(year), "SalesCode_", TestProgram.USER));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("PartCode_", "H4P1"), svr.dataOut().json());
        // 5 + 1 = 6, both as the year total and in month 3.
        assertEquals(6, svr.dataOut().getDouble("LastYearTotalNum_"));
        assertEquals(6, svr.dataOut().getDouble("LastYearMonth3_"));
    }
}
