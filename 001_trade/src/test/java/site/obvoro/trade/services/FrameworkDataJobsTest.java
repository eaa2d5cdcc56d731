/*
 * Calls trade services the way their pages call them and checks results that depend on the data
 * layer and the service dispatch. A customer and a part coded with the H1 prefix are recreated
 * before every test; the helper salesBill adds an effective sales bill for them dated today. Some
 * tests clear a Redis cache key first, so the statistics method under test computes a fresh answer
 * instead of returning a stored one. Other tests check that a query writes nothing: that
 * downloaded data is not saved back, and that a read-only statistic adds no bills.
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
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import redis.clients.jedis.Jedis;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** Service jobs that rest on the data layer and the service dispatch, called as their pages call them. */
class FrameworkDataJobsTest {
    private final String corp = TestProgram.CORP;
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void customerAndPart() throws Exception {
        handle = TestProgram.handle();
        // Clears every customer and part whose code starts with H1, so rows from earlier runs
        // cannot add to the searches and totals below.
        for (String table : new String[] { "cusinfo", "partinfo" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and Code_ like 'H1%'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesCode_) values (?,'H1C01','湖一商行',?)", corp,
                TestProgram.USER);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_) values (?,'H1P01','茶壶','白瓷','把','湖一茶具')",
                corp);
    }

    /** An effective sales bill BCH1001 of the customer today: 2 teapots for 100. */
    private void salesBill() throws Exception {
        // Deleting head and lines first keeps reruns at one bill with one line.
        TestProgram.sql("delete from tranb1h where CorpNo_=? and TBNo_='BCH1001'", corp);
        TestProgram.sql("delete from tranb1b where CorpNo_=? and TBNo_='BCH1001'", corp);
        TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,Status_,ExRate_) "
                + "values (?,'BC','BCH1001',curdate(),'H1C01',?,1,1)", corp, TestProgram.USER);
        TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Num_,OriAmount_,Final_) "
                + "values (?,'BCH1001',1,'H1P01',2,100,1)", corp);
    }

    @Test
    void salesBillsAreFoundByTheDefaultNumberPrefix() throws Exception {
        salesBill();
        // BC* asks for bill numbers starting with BC, and BCH1001 is expected to be the only one
        // for H1C01.
        DataSet bills = TradeServices.TAppTranBC.search.callLocal(handle, DataRow.of("TBNo_", "BC*", "CusCode_", "H1C01"))
                .dataOut();
        assertEquals(1, bills.size(), bills.json());
        assertEquals("BCH1001", bills.getString("TBNo_"));
    }

    @Test
    void customerAnalysisReadsTheCustomerGiven() throws Exception {
        salesBill();
        // Today is used for both ends of the range because the sales bill is dated curdate().
        String today = new FastDate().toString();
        ServiceSign svr = TradeServices.SvrClientCRMAnalyse.search.callLocal(handle,
                DataRow.of("CusCode_", "H1C01", "TBDate_From", today, "TBDate_To", today));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("Class1_", "湖一茶具"), svr.dataOut().json());
        // The row for class 湖一茶具 should show the bill's amount of 100, the amount of its single
        // line.
        assertEquals(100, svr.dataOut().getDouble("Amount_"), 0.001);
    }

    @Test
    void yearTotalsWithoutCurrencyMenuCountEveryReceipt() throws Exception {
        TestProgram.sql("delete from arcashh where CorpNo_=? and TBNo_='ARH1001'", corp);
        TestProgram.sql("insert into arcashh (CorpNo_,TB_,TBNo_,TBDate_,Amount_,Currency_,Final_) "
                + "values (?,'AR','ARH1001','2031-05-10',700,'CNY',1)", corp);
        // Currency_ is empty, which the test treats as having no currency chosen; the 700 CNY
        // receipt is still expected to be counted.
        ServiceSign svr = TradeServices.SvrFinanceTotal.download_ByYear.callLocal(handle,
                DataRow.of("Year_", "2031", "Currency_", ""));
        assertTrue(svr.isOk(), svr.message());
        // Rows are keyed by year and month, so a receipt dated 2031-05-10 falls in 203105.
        assertTrue(svr.dataOut().locate("Year_", "203105"), svr.dataOut().json());
        assertEquals(700, svr.dataOut().getDouble("ARAmount_"), 0.001);
    }

    @Test
    void weeklyRetailCardCountsTodaysBill() throws Exception {
        TestProgram.sql("delete from tranb2h where CorpNo_=? and TBNo_='BEH1001'", corp);
        TestProgram.sql("insert into tranb2h (CorpNo_,TB_,TBNo_,TBDate_,Status_) values (?,'BE','BEH1001',curdate(),1)", corp);
        // Drops the cached weekly result for this corporation, so the call below counts from the
        // tables and sees today's bill.
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(MemoryBuffer.buildObjectKey(SvrRetailMCStatis.class, "getWeeklyBE." + corp, 10));
        }
        DataSet week = new SvrRetailMCStatis().getWeeklyBE(handle, new DataRow());
        // One row per day of the week; the last row is taken as today and must count at least the
        // bill inserted above.
        assertEquals(7, week.size());
        week.last();
        assertTrue(week.getInt("num_") >= 1, week.json());
    }

    @Test
    void downloadedOrderIsDataNotALiveQuery() throws Exception {
        TestProgram.sql("delete from ordh where CorpNo_=? and TBNo_='ODH1001'", corp);
        TestProgram.sql("delete from ordb where CorpNo_=? and TBNo_='ODH1001'", corp);
        TestProgram.sql("insert into ordh (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_) values (?,'OD','ODH1001',curdate(),'H1C01',0)",
                corp);
        // Downloading the order fills CusName_ from the customer record, 湖一商行.
        DataSet order = TradeServices.TAppTranOD.download.callLocal(handle, DataRow.of("TBNo_", "ODH1001")).dataOut();
        assertEquals("湖一商行", order.head().getString("CusName_"));
        // the import of a customer's purchase order adds its lines to the answer before saving them
        order.append().setValue("CorpNo_", corp).setValue("TBNo_", "ODH1001").setValue("It_", 1)
                .setValue("PartCode_", "H1P01").setValue("Num_", 2);
        // Posting the added line changes only the downloaded data; the count of 0 shows no ordb
        // row was written.
        order.post();
        assertEquals(0, TestProgram.number("select count(*) from ordb where CorpNo_=? and TBNo_='ODH1001'", corp));
    }

    @Test
    void workOrdersAreFoundByAnyOfTheirTexts() throws Exception {
        TestProgram.sql("delete from t_production_work_order where corp_no_=? and tb_no_='PWOH1001'", corp);
        TestProgram.sql("insert into t_production_work_order (corp_no_,tb_no_,tb_date_,model_,remark_,status_) "
                + "values (?,'PWOH1001',now(),'H1-OV55','首批',0)", corp);
        String today = new FastDate().toString();
        // The same head row is reused: each setValue below changes search_text_ on this row before
        // it is passed in.
        DataRow headIn = DataRow.of("start_date_", today, "end_date_", today, "status_", -2);
        // H1-OV is a prefix of the model H1-OV55, so the order should be found.
        DataSet found = TradeServices.SvrProductionWorkOrder.search.callLocal(handle, headIn.setValue("search_text_", "H1-OV"))
                .dataOut();
        assertTrue(found.locate("tb_no_", "PWOH1001"), found.json());
        // H1-XX matches neither the model nor the remark, so PWOH1001 must be missing.
        DataSet none = TradeServices.SvrProductionWorkOrder.search.callLocal(handle, headIn.setValue("search_text_", "H1-XX"))
                .dataOut();
        assertFalse(none.locate("tb_no_", "PWOH1001"), none.json());
    }

    @Test
    void effectiveWorkOrderIsNotModified() throws Exception {
        TestProgram.sql("delete from t_production_work_order where corp_no_=? and tb_no_='PWOH1002'", corp);
        TestProgram.sql("insert into t_production_work_order (corp_no_,tb_no_,tb_date_,model_,remark_,status_) "
                + "values (?,'PWOH1002',now(),'H1-OV56','首批',1)", corp);
        // The order is effective (status 1); the result of modify is not checked, only that the
        // row keeps its model.
        TradeServices.SvrProductionWorkOrder.modify.callLocal(handle, DataRow.of("tb_no_", "PWOH1002", "model_", "H1-XX", "remark_", "改"));
        assertEquals(1, TestProgram.number("select count(*) from t_production_work_order where corp_no_=? and tb_no_='PWOH1002' "
                + "and model_='H1-OV56'", corp));
    }

    @Test
    void monthsFilledInByAReadOnlyQueryAreNotWrittenAsBills() throws Exception {
        SvrPurStatis statis = new SvrPurStatis();
        // Clears the cached monthly result, so countABPerMonth runs its query instead of returning
        // a stored answer.
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(MemoryBuffer.buildObjectKey(SvrPurStatis.class, "countABPerMonth." + corp, 10));
        }
        double before = TestProgram.number("select count(*) from trana2h");
        // Six monthly rows come back, and the trana2h count is the same before and after, so the
        // months filled in were not written as bills.
        assertEquals(6, statis.countABPerMonth(handle, DataRow.of()).size());
        assertEquals(before, TestProgram.number("select count(*) from trana2h"));
    }
}
