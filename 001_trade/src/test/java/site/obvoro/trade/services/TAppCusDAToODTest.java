/*
 * Runs the cross-company view in which the test company reads purchase orders raised with it by
 * another account, 990002. The setup ties the two accounts both ways. Customer C621 of the test
 * company points at 990002 through VineCorp_, and in 990002 supplier S621 points back at the test
 * company while S622 points at a third account. Three orders are inserted in 990002: DA2612621 to
 * S621 and effective, DA2612622 to S621 but a draft, and DA2612623 to S622. Only the first has a
 * line, so each test can tell which filter let a row through.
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

/** A supplier reads its customer company's purchase orders across companies (the customer is another account). */
class TAppCusDAToODTest {
    /**
     * Account of the customer company whose purchase orders are read.
     */
    private static final String CUS_CORP = "990002";
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void twoCompanies() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        // In the test company only C621 is replaced. In 990002, the supplier and order tables are
        // cleared whole.
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C621'", corp);
        // VineCorp_ links customer C621 to account 990002, which is how CusCode C621 reaches that
        // company's orders.
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_) values (?,'C621','连锁客户',?)", corp, CUS_CORP);
        TestProgram.sql("delete from supinfo where CorpNo_=?", CUS_CORP);
        // S621's VineCorp_ is the test company, which marks orders to S621 as addressed to us.
        // S622's VineCorp_ is another account, so its order DA2612623 has to stay out of reach.
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,ShortName_,VineCorp_) values (?,'S621','我方供应商',?)", CUS_CORP, corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,ShortName_,VineCorp_) values (?,'S622','别家供应商','990009')", CUS_CORP);
        TestProgram.sql("delete from purh where CorpNo_=?", CUS_CORP);
        TestProgram.sql("delete from purb where CorpNo_=?", CUS_CORP);
        // Status_ and Final_ are set as a pair: 1,1 for effective orders and 0,0 for the draft.
        String order = "insert into purh (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,Final_,ManageNo_,TOriAmount_) "
                + "values (?,'DA',?,now(),?,?,?,?,?)";
        TestProgram.sql(order, CUS_CORP, "DA2612621", "S621", 1, 1, "M621", 300);
        TestProgram.sql(order, CUS_CORP, "DA2612622", "S621", 0, 0, "M622", 50);
        TestProgram.sql(order, CUS_CORP, "DA2612623", "S622", 1, 1, "M623", 80);
        // Only DA2612621 gets a line: 10 boxes at 30, amount 300, which matches its TOriAmount_ of
        // 300.
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_) "
                + "values (?,'DA2612621',1,'K621','彩笔','盒',10,30,300)", CUS_CORP);
    }

    @Test
    void customersEffectiveOrdersToUsAreListedAndDownloaded() {
        // Of the three orders, only DA2612621 is both addressed to S621 and effective, so one row
        // is expected. The list JSON is shown on failure.
        ServiceSign search = TradeServices.TAppCusDAToOD.Search.callLocal(handle, DataRow.of("CusCode", "C621"));
        assertTrue(search.isOk(), search.message());
        DataSet list = search.dataOut();
        assertEquals(1, list.size(), list.json());
        assertEquals("DA2612621", list.getString("TBNo_"));

        ServiceSign download = TradeServices.TAppCusDAToOD.Download.callLocal(handle,
                DataRow.of("CusCode", "C621", "TBNo_", "DA2612621"));
        assertTrue(download.isOk(), download.message());
        DataSet order = download.dataOut();
        assertEquals(1, order.size());
        // The download returns the customer's part code as CusPart_, the customer's account as
        // cusCorpNo, and the order's ManageNo_.
        assertEquals("K621", order.getString("CusPart_"));
        assertEquals(CUS_CORP, order.getString("cusCorpNo"));
        assertEquals("M621", order.getString("ManageNo_"));
    }

    @Test
    void onlyOurOwnOrderIsMarkedHandled() throws Exception {
        // The handled-status entry is called by its service name, spelled as the service spells
        // it. DA2612623 went to S622, so the call is refused.
        ServiceSign other = new ServiceSign("TAppCusDAToOD.UpadteHandleStatus").callLocal(handle,
                DataRow.of("CusCode", "C621", "TBNo_", "DA2612623"));
        assertFalse(other.isOk());
        ServiceSign ours = new ServiceSign("TAppCusDAToOD.UpadteHandleStatus").callLocal(handle,
                DataRow.of("CusCode", "C621", "TBNo_", "DA2612621"));
        assertTrue(ours.isOk(), ours.message());
        // IsReturn_ 1 is counted across all of 990002, so a count of 1 also shows that the refused
        // call changed nothing.
        assertEquals(1, TestProgram.number("select count(*) from purh where CorpNo_=? and IsReturn_=1", CUS_CORP));
    }

    @Test
    void otherSuppliersOrderAndEmptyCustomerAreRefused() {
        ServiceSign download = TradeServices.TAppCusDAToOD.Download.callLocal(handle,
                DataRow.of("CusCode", "C621", "TBNo_", "DA2612623"));
        assertFalse(download.isOk());
        // The refusal message names the order number that was asked for.
        assertEquals("没有找到发给您的采购订单 DA2612623！", download.message());

        // An empty CusCode is refused with a fixed message.
        ServiceSign empty = TradeServices.TAppCusDAToOD.Search.callLocal(handle, DataRow.of("CusCode", ""));
        assertFalse(empty.isOk());
        assertEquals("客户代码不允许为空！", empty.message());
    }
}
