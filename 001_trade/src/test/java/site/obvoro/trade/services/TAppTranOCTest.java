/*
 * Runs the online-order service against the database, with customer C701 and part P701 (list price
 * 30) rebuilt before each test. Orders come in two ways. importOrder calls append with a header
 * only and returns the new OC number, to which modify later adds lines. pushOrder sends a header
 * and one line in a single appendTranOC call, reached by its service name. updateStatus1 confirms
 * an order. The tests check that it refuses an order without lines and a second confirmation, that
 * a pushed order keeps its lock, and that it confirms a member order while the FrmTradeMall menu
 * row exists.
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

/** Online orders through the registry: an imported order gets its lines and is confirmed once; an empty one is not. */
class TAppTranOCTest {
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void customerAndPart() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        // Only C701 and P701 are replaced, so the company's other customers and parts stay as they
        // are.
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C701'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P701'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_) values (?,'C701','网店客户')", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_) values (?,'P701','茶叶','250g','盒',30)",
                corp);
    }

    private String importOrder(String manageNo) {
        DataSet dataIn = new DataSet();
        // ManageNo_ carries the e-commerce order number. Append refuses a header without it, as
        // the last test shows.
        dataIn.head().setValue("ManageNo_", manageNo).setValue("CusCode_", "C701").setValue("DeliverType_", "0")
                .setValue("ShopCode_", "S701").setValue("ShopName_", "旗舰店").setValue("Area1_", "湖北省")
                .setValue("Area2_", "武汉市").setValue("Area5_", "中山路1号").setValue("Contact_", "张三")
                .setValue("Mobile_", "13900000701");
        ServiceSign svr = TradeServices.TAppTranOC.append.callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        // This is the OC number assigned by append, which every later call on the order needs.
        return svr.dataOut().head().getString("TBNo_");
    }

    @Test
    void importedOrderWithLinesIsConfirmedOnce() {
        String tbNo = importOrder("TB70001");
        assertTrue(tbNo.startsWith("OC"), tbNo);
        DataSet lines = new DataSet();
        // modify takes the header again, identified by TBNo_, together with the lines to store.
        lines.head().setValue("TBNo_", tbNo).setValue("DeliverType_", "0").setValue("TBDate_", new Datetime());
        // Quantity 3 at OriUP_ 30 is sent with no OriAmount_. The download later expects
        // OriAmount_ 90, so the service works the amount out as 3 × 30.
        lines.append().setValue("PartCode_", "P701").setValue("Desc_", "茶叶").setValue("Unit_", "盒").setValue("Num_", 3)
                .setValue("OriUP_", 30);
        ServiceSign modify = TradeServices.TAppTranOC.modify.callLocal(handle, lines);
        assertTrue(modify.isOk(), modify.message());

        // Confirming sets Status_ to 1, which is read back below along with the one stored line.
        ServiceSign effect = TradeServices.TAppTranOC.updateStatus1.callLocal(handle, DataRow.of("TBNo_", tbNo));
        assertTrue(effect.isOk(), effect.message());
        DataSet order = TradeServices.TAppTranOC.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(1, order.head().getInt("Status_"));
        assertEquals("TB70001", order.head().getString("ManageNo_"));
        assertEquals(1, order.size());
        assertEquals(90, order.getDouble("OriAmount_"));

        // A second confirmation of the same order is refused with a fixed message.
        ServiceSign again = TradeServices.TAppTranOC.updateStatus1.callLocal(handle, DataRow.of("TBNo_", tbNo));
        assertFalse(again.isOk());
        assertEquals("不可以重复确认单据！", again.message());
    }

    /** A platform order pushed with one line of P701; its web order number. */
    private String pushOrder(String manageNo, boolean locked) throws Exception {
        // Card V701 is removed along with any card marked Default_ 1, which leaves V701 as the
        // company's only default card. The pushed header itself names no customer.
        TestProgram.sql("delete from vipcard where CorpNo_=? and (Code_='V701' or Default_=1)", TestProgram.CORP);
        TestProgram.sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_,Default_) values (?,'V701','散客卡','C701',1,1)",
                TestProgram.CORP);
        DataSet dataIn = new DataSet();
        // Here TBNo_ holds the platform's order number, while the TBNo_ returned is the number the
        // service assigns. Locked_ comes straight from the argument.
        dataIn.head().setValue("TBNo_", manageNo).setValue("ShopCode_", "S701").setValue("ShopName_", "旗舰店")
                .setValue("Area1_", "湖北省").setValue("Contact_", "张三").setValue("Mobile_", "13900000701")
                .setValue("TBDate_", new Datetime()).setValue("Locked_", locked);
        dataIn.append().setValue("PartCode_", "P701").setValue("Num_", 2).setValue("OriUP_", 30);
        // appendTranOC is reached by its service name rather than through the registry.
        ServiceSign svr = new ServiceSign("TAppTranOC.appendTranOC").callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("TBNo_");
    }

    @Test
    void pushedOrderKeepsTheLockOfItsHeader() throws Exception {
        String tbNo = pushOrder("TB70003", true);
        // A lock of true is expected to be stored as Locked_ 1 on the order header in tranoch.
        assertEquals(1, TestProgram.number("select count(*) from tranoch where CorpNo_=? and TBNo_=? and Locked_=1", TestProgram.CORP, tbNo));
    }

    @Test
    void memberOrderWithoutProxyShopIsConfirmedForHeadquarters() throws Exception {
        String tbNo = pushOrder("TB70004", false);
        // The FrmTradeMall menu row exists only around the confirmation. It is removed in finally,
        // so it cannot leak into later tests even when the assertion fails.
        TestProgram.sql("delete from s_cus_menus where CorpNo_=? and Code_='FrmTradeMall'", TestProgram.CORP);
        TestProgram.sql("insert into s_cus_menus (CorpNo_,Code_) values (?,'FrmTradeMall')", TestProgram.CORP);
        try {
            ServiceSign effect = TradeServices.TAppTranOC.updateStatus1.callLocal(handle, DataRow.of("TBNo_", tbNo));
            assertTrue(effect.isOk(), effect.message());
        } finally {
            TestProgram.sql("delete from s_cus_menus where CorpNo_=? and Code_='FrmTradeMall'", TestProgram.CORP);
        }
        // The count is taken after the menu row is gone and needs Status_ 1, Final_ 1 and
        // DeliverType_ 0 all together.
        assertEquals(1, TestProgram.number("select count(*) from tranoch where CorpNo_=? and TBNo_=? and Status_=1 and Final_=1 "
                + "and DeliverType_=0", TestProgram.CORP, tbNo));
    }

    @Test
    void orderWithoutLinesOrWithoutOrderCodeIsRefused() {
        String tbNo = importOrder("TB70002");
        // TB70002 never receives lines, so confirming it fails on the empty body.
        ServiceSign effect = TradeServices.TAppTranOC.updateStatus1.callLocal(handle, DataRow.of("TBNo_", tbNo));
        assertFalse(effect.isOk());
        assertEquals("单身记录为空，不允许确认单据！", effect.message());

        DataSet noCode = new DataSet();
        // The head carries no ManageNo_, so append is refused.
        noCode.head().setValue("CusCode_", "C701").setValue("DeliverType_", "0");
        ServiceSign append = TradeServices.TAppTranOC.append.callLocal(handle, noCode);
        assertFalse(append.isOk());
        assertEquals("电商订单不允许为空", append.message());
    }
}
