/*
 * Tests online orders after they are entered: the head total of their lines, delivery with a
 * waybill, return of an order shipped by the supplier, a member's order opened from the page, and
 * the lines of a delivery notice. A customer and a part are recreated before each test. The helper
 * orderWithLines opens an order with append and then fills it with modify, so most tests start
 * from an order worth 3 × 30 + 1 × 9 = 99. Results are read from service output or from the stored
 * tables.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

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

/**
 * Online orders after they are entered: the head total of the lines, delivery keeping its waybill, a member's order
 * (from the page) and the lines of a delivery notice.
 */
class OnlineOrderJobsTest {
    private static final String CORP = TestProgram.CORP;
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void customerAndPart() throws Exception {
        // The customer starts with SalesMode_ 1; the return test switches it to 0 for its own
        // case.
        handle = TestProgram.handle();
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='H6C3'", CORP);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='H6P3'", CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesMode_) values (?,'H6C3','网店客户',1)", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_) values (?,'H6P3','茶叶','250g','盒',30)", CORP);
    }

    /** An imported order with lines 3 x 30 and 1 x 9; its number. */
    private String orderWithLines(String manageNo) {
        // Opened with a manage number, customer, shop and delivery contact; append returns the
        // bill number used by modify.
        DataSet head = new DataSet();
        head.head().setValue("ManageNo_", manageNo).setValue("CusCode_", "H6C3").setValue("DeliverType_", "0")
                .setValue("ShopCode_", "H6S1").setValue("ShopName_", "旗舰店").setValue("Contact_", "张三")
                .setValue("Mobile_", "13900000601").setValue("Area1_", "湖北省").setValue("Area5_", "中山路1号");
        ServiceSign append = TradeServices.TAppTranOC.append.callLocal(handle, head);
        assertTrue(append.isOk(), append.message());
        String tbNo = append.dataOut().head().getString("TBNo_");
        DataSet lines = new DataSet();
        // The body head repeats the bill number, delivery type and a date, together with the two
        // lines.
        lines.head().setValue("TBNo_", tbNo).setValue("DeliverType_", "0").setValue("TBDate_", new Datetime());
        lines.append().setValue("PartCode_", "H6P3").setValue("Desc_", "茶叶").setValue("Num_", 3).setValue("OriUP_", 30);
        lines.append().setValue("PartCode_", "H6P3").setValue("Desc_", "茶叶").setValue("Num_", 1).setValue("OriUP_", 9);
        ServiceSign modify = TradeServices.TAppTranOC.modify.callLocal(handle, lines);
        assertTrue(modify.isOk(), modify.message());
        return tbNo;
    }

    @Test
    void headTotalIsTheSumOfTheLines() {
        String tbNo = orderWithLines("H6TB01");
        DataSet order = TradeServices.TAppTranOC.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        // 3 × 30 + 1 × 9 = 90 + 9 = 99.
        assertEquals(99, order.head().getDouble("TOriAmount_"));
    }

    @Test
    void deliveryKeepsTheWaybill() throws Exception {
        String tbNo = orderWithLines("H6TB02");
        // The order is made effective before delivery, because delivery is run on an effective
        // order.
        assertTrue(TradeServices.TAppTranOC.updateStatus1.callLocal(handle, DataRow.of("TBNo_", tbNo)).isOk());
        ServiceSign delivery = TradeServices.SvrMonitorOC.delivery.callLocal(handle,
                DataRow.of("TBNo_", tbNo, "Logistics_", "顺丰速运", "FastMail_", "SF601"));
        assertTrue(delivery.isOk(), delivery.message());
        // The row matches only if the waybill SF601 was kept, and Receiving_ 1 shows it was marked
        // as delivered.
        assertEquals(1, TestProgram.number("select Receiving_ from tranoch where CorpNo_=? and TBNo_=? and FastMail_='SF601'", CORP, tbNo));
    }

    /** A received order shipped by the supplier, when returned, voids the wholesale bill made on receipt. */
    @Test
    void returnOfASupplierShippedOrderVoidsItsWholesaleBill() throws Exception {
        String tbNo = orderWithLines("H6TB05");
        // DeliverType_ 1 and SalesMode_ 0 set up the supplier-shipped case, in which receipt
        // creates a wholesale bill.
        TestProgram.sql("update tranoch set DeliverType_=1 where CorpNo_=? and TBNo_=?", CORP, tbNo);
        TestProgram.sql("update cusinfo set SalesMode_=0 where CorpNo_=? and Code_='H6C3'", CORP);
        TestProgram.sql("delete from s_corp_option where CorpNo_=? and Code_='EnableNotODToBC'", CORP);
        // Any earlier value of the option is deleted first, so exactly one 'on' row is in force
        // during receipt.
        TestProgram.sql("insert into s_corp_option (CorpNo_,Code_,Value_) values (?,'EnableNotODToBC','on')", CORP);
        ServiceSign receipt = TradeServices.SvrMonitorOC.receipt.callLocal(handle, DataRow.of("TBNo_", tbNo));
        // The option is removed right after receipt and before the assertion, so it is gone even
        // if the assertion fails.
        TestProgram.sql("delete from s_corp_option where CorpNo_=? and Code_='EnableNotODToBC'", CORP);
        assertTrue(receipt.isOk(), receipt.message());
        ServiceSign returns = TradeServices.SvrMonitorOC.returns.callLocal(handle, DataRow.of("TBNo_", tbNo, "Reason_", "破损"));
        assertTrue(returns.isOk(), returns.message());
        // The wholesale bill is found through its ManageNo_, which holds the order number; -1
        // shows it was voided by the return.
        assertEquals(-1, TestProgram.number("select Status_ from tranb1h where CorpNo_=? and ManageNo_=?", CORP, tbNo));
    }

    @Test
    void memberOrderIsOpenedWithItsChannelAsShop() throws Exception {
        // Removes every default card of the corporation, so H6V3 is the only default card when the
        // page opens the order.
        TestProgram.sql("delete from vipcard where CorpNo_=? and (Code_='H6V3' or Default_=1)", CORP);
        TestProgram.sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_,Default_) values (?,'H6V3','散客卡','H6C3',1,1)", CORP);
        // The page opens a member's order for the default card and redirects to its modify page.
        HttpResponse<String> page = TestProgram.get(TestProgram.signedIn(), "/forms/TFrmTranOC.appendStep1_vip");
        String location = page.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("TFrmTranOC.modify?tbNo=OC"), location + page.body());
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        // The stored order should be marked as a member order, carry card H6V3, and have 本系统 as
        // its shop name.
        assertEquals(1, TestProgram.number("select count(*) from tranoch where CorpNo_=? and TBNo_=? and IsBE_=1 and CardNo_='H6V3' "
                + "and ShopName_='本系统'", CORP, tbNo));
    }

    @Test
    void noticeLinesKeepTheirQuantity() throws Exception {
        TestProgram.sql("delete from t_oc_notice_h where CorpNo_=? and TBNo_='H6ON01'", CORP);
        TestProgram.sql("delete from t_oc_notice_b where CorpNo_=? and TBNo_='H6ON01'", CORP);
        // Only the head is inserted; the line comes from modify.
        TestProgram.sql("insert into t_oc_notice_h (CorpNo_,TBNo_,Status_) values (?,'H6ON01',0)", CORP);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", "H6ON01").setValue("TBDate_", new Datetime());
        dataIn.append().setValue("It_", 1).setValue("PartCode_", "H6P3").setValue("Desc_", "茶叶").setValue("Unit_", "盒")
                .setValue("Num_", 2);
        ServiceSign modify = TradeServices.SvrTranNoticeOC.modify.callLocal(handle, dataIn);
        assertTrue(modify.isOk(), modify.message());
        DataSet notice = TradeServices.SvrTranNoticeOC.download.callLocal(handle, DataRow.of("TBNo_", "H6ON01")).dataOut();
        // One line is expected, so first() reaches it and its quantity of 2 and description can be
        // checked.
        assertEquals(1, notice.size());
        notice.first();
        assertEquals(2, notice.getDouble("Num_"));
        assertEquals("茶叶", notice.getString("Desc_"));
    }
}
