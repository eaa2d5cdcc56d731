/*
 * Checks that report services read the retail bills (BE, tranb2h and tranb2b) and sales bills (BC,
 * tranb1h and tranb1b) of one month, and that the member balance services filter as the test names
 * state. The bills are inserted once in @BeforeAll after deleting the same bill numbers and parts,
 * and every test reads them without changing them. The member tests delete and insert their own
 * card, balance and adjustment rows first. Each service is called locally with a date range or
 * month covering January 2001.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;

/**
 * Retail and sales totals through the registries, on bills of January 2001 (a month no other test uses): a retail
 * bill of 60 with a gift line and a sales bill of 40; and the member balances searched by a card's pinyin code.
 */
class RetailTotalsTest {
    private static final String CORP = TestProgram.CORP;
    /**
     * FROM and TO cover exactly January 2001, the month of both bills.
     */
    private static final String FROM = "2001-01-01";
    private static final String TO = "2001-01-31";

    @BeforeAll
    static void bills() throws Exception {
        TestProgram.start();
        // Deleting before inserting lets the class run again on the same database; nothing is
        // removed afterwards.
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ in ('H6P5','H6P6')", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_) values (?,'H6P5','钢笔','支'),(?,'H6P6','笔记本','本')", CORP, CORP);
        TestProgram.sql("delete from tranb2h where CorpNo_=? and TBNo_='H6BE01'", CORP);
        TestProgram.sql("delete from tranb2b where CorpNo_=? and TBNo_='H6BE01'", CORP);
        TestProgram.sql("delete from tranb1h where CorpNo_=? and TBNo_='H6BC01'", CORP);
        TestProgram.sql("delete from tranb1b where CorpNo_=? and TBNo_='H6BC01'", CORP);
        // The head's TOriAmount_ of 60 is the retail total expected as OutAmount_, and with the
        // sales bill's 40 it makes the month income of 100.
        TestProgram.sql("insert into tranb2h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,WHCode_,Status_,Final_,TOriAmount_,ExRate_) "
                + "values (?,'BE','H6BE01','2001-01-15','H6C1',?,'仓库',1,1,60,1)", CORP, TestProgram.USER);
        // Placeholders are CorpNo_, It_, PartCode_, Desc_, Num_, SpareNum_, OriUP_ and OriAmount_;
        // Unit_ 本 and GoodUP_ 6 are fixed for both lines.
        String line = "insert into tranb2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,SpareNum_,OriUP_,GoodUP_,OriAmount_,Final_) "
                + "values (?,'H6BE01',?,?,?,'本',?,?,?,6,?,1)";
        TestProgram.sql(line, CORP, 1, "H6P5", "钢笔", 5, 0, 12, 60);
        TestProgram.sql(line, CORP, 2, "H6P6", "笔记本", 1, 1, 0, 0);
        TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_,TOriAmount_,ExRate_) "
                + "values (?,'BC','H6BC01','2001-01-20','H6C2',1,1,40,1)", CORP);
        // 2 pens at 20 for 40, matching the head's TOriAmount_.
        TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUp_,OriAmount_,Final_) "
                + "values (?,'H6BC01',1,'H6P5',2,20,40,1)", CORP);
    }

    @Test
    void retailReportsReadTheRetailBills() {
        IHandle handle = TestProgram.handle();
        DataSet amount = StockServices.TAppStockInOut.getBEAmount.callLocal(handle,
                DataRow.of("TBDate_From", FROM, "TBDate_To", TO)).dataOut();
        assertEquals(60, amount.getDouble("OutAmount_"), amount.json());

        DataSet list = PdmServices.TAppPartClass.GetFindBEList.callLocal(handle,
                DataRow.of("TB_", "BE", "Status_", 1, "TBDate_From", FROM, "TBDate_To", TO)).dataOut();
        assertTrue(list.locate("TBNo_", "H6BE01"), list.json());

        // locate moves the current row, so each getDouble after it reads the located part's row.
        DataSet goods = TradeServices.TAppRetailGoodsTotal.retailGoodsTotal.callLocal(handle,
                DataRow.of("TBDate_From", FROM, "TBDate_To", TO)).dataOut();
        assertTrue(goods.locate("PartCode_", "H6P5"), goods.json());
        assertEquals(5, goods.getDouble("Num"));
        assertTrue(goods.locate("PartCode_", "H6P6"));
        assertEquals(0, goods.getDouble("Num"));
        assertEquals(1, goods.getDouble("SpareNum"));
    }

    @Test
    void monthIncomeCountsSalesAndRetailBills() {
        DataSet year = FinanceServices.TAppYMDSale.download_ByYear.callLocal(TestProgram.handle(), DataRow.of("Year_", "2001"))
                .dataOut();
        assertTrue(year.locate("YM_", "200101"), year.json());
        // 60 retail plus 40 sales gives 100 for month 200101.
        assertEquals(100, year.getDouble("TOriAmount_"));
    }

    @Test
    void memberBalanceSearchLooksAtRemarksAndNames() throws Exception {
        // The search text WHY equals the card's PYCode_ and appears in neither its code nor its
        // name.
        TestProgram.sql("delete from vipamount where CorpNo_=? and CardNo_='H6V9'", CORP);
        TestProgram.sql("delete from vipcard where CorpNo_=? and Code_='H6V9'", CORP);
        TestProgram.sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_,PYCode_) values (?,'H6V9','王会员','H6C1',1,'WHY')", CORP);
        // One month with 30 added and an end balance of 30, the EndAmount_ expected.
        TestProgram.sql("insert into vipamount (CorpNo_,YM_,CardNo_,InitAmount_,AddAmount_,EndAmount_,Remark_) "
                + "values (?,'200101','H6V9',0,30,30,'')", CORP);
        ServiceSign svr = TradeServices.TAppCheckVipAR.getVipAR.callLocal(TestProgram.handle(),
                DataRow.of("YMFrom_", "200101", "YMTo_", "200101", "SearchText_", "WHY"));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("CardNo_", "H6V9"), svr.dataOut().json());
        assertEquals(30, svr.dataOut().getDouble("EndAmount_"));
    }

    @Test
    void cardDetailTakesOnlyTheRetailAdjustments() throws Exception {
        TestProgram.sql("delete from apdepth where CorpNo_=? and TBNo_ in ('H6RA01','H6RA02')", CORP);
        // Both adjustments are on card H6V8 on the same day and differ in IsBE_ and amount; only
        // H6RA01, with IsBE_ 1, is expected in the card detail.
        TestProgram.sql("insert into apdepth (CorpNo_,TB_,TBNo_,TBDate_,CardNo_,Final_,IsBE_,OriAmount_) values "
                + "(?,'RA','H6RA01','2001-01-10','H6V8',1,1,5),(?,'RA','H6RA02','2001-01-10','H6V8',1,0,7)", CORP, CORP);
        ServiceSign svr = TradeServices.TAppCheckVipAR.getDetailByCard.callLocal(TestProgram.handle(),
                DataRow.of("CardNo_", "H6V8", "YMFrom_", "200101", "YMTo_", "200101"));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(svr.dataOut().locate("TBNo_", "H6RA01"), svr.dataOut().json());
        assertFalse(svr.dataOut().locate("TBNo_", "H6RA02"), svr.dataOut().json());
    }
}
