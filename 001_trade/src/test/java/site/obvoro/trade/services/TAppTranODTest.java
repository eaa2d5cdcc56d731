/*
 * Tests the sales order services that the order page relies on. Setup recreates customer C201,
 * with the test user as salesman, and parts P201 and P202. append() saves a one-line pen order of
 * num x 10. The tests check refusals on append and on making an order effective, and a line that
 * the manufacture modify service adds to a draft but not to an effective order. They also check
 * prices when an order is copied and in product search, and scans of one barcode merged into a
 * single line. Status 1 makes an order effective, and a second request is refused.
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
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.trade.TradeServices;

/** The rules of the sales order services that the order page rests on: append, modify and make effective. */
class TAppTranODTest {
    /**
     * Reset before each test to the default corp and user.
     */
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void customerAndParts() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C201'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ in ('P201','P202')", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesCode_,Discount_) values (?,'C201','北城百货',?,1)",
                corp, TestProgram.USER);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'P201','钢笔','黑色','支')", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'P202','墨水','蓝色','瓶')", corp);
    }

    /**
     * OriAmount_ is num x 10, so 2 gives 20 and 0 gives 0; the quantity check refuses the zero
     * line.
     */
    private ServiceSign append(String cusCode, double num) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TB_", "OD").setValue("CusCode_", cusCode).setValue("WHCode_", "仓库");
        dataIn.append().setValue("PartCode_", "P201").setValue("Desc_", "钢笔").setValue("Unit_", "支")
                .setValue("Num_", num).setValue("OriUP_", 10).setValue("OriAmount_", num * 10).setValue("Discount_", 1);
        return TradeServices.TAppTranOD.append.callLocal(handle, dataIn);
    }

    private ServiceSign status(String tbNo, int status) {
        return TradeServices.TAppTranOD.update_status.callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", status));
    }

    @Test
    void appendRefusesUnknownCustomerAndZeroQuantity() {
        // C999 is never inserted, so the customer lookup fails.
        ServiceSign unknown = append("C999", 2);
        assertFalse(unknown.isOk());
        assertTrue(unknown.message().contains("客户代码不存在"), unknown.message());

        ServiceSign zero = append("C201", 0);
        assertFalse(zero.isOk());
        assertEquals("订购数量不允许为0", zero.message());
    }

    @Test
    void appendMarkedAsyncStillNeedsTheAppendRight() throws Exception {
        // User t0od is given only the select action on the wholesale order permission. Even with
        // isAsync set in the head, append still checks the append right and refuses.
        TestProgram.sql("delete from t_user_rights where CorpNo_=? and UserCode_='t0od'", TestProgram.CORP);
        TestProgram.sql("insert into t_user_rights (CorpNo_,UserCode_,Permission_,Actions_) values (?,'t0od','sell.order.wholesale','select')",
                TestProgram.CORP);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TB_", "OD").setValue("CusCode_", "C201").setValue("WHCode_", "仓库").setValue("isAsync", true);
        dataIn.append().setValue("PartCode_", "P201").setValue("Desc_", "钢笔").setValue("Unit_", "支")
                .setValue("Num_", 2).setValue("OriUP_", 10).setValue("OriAmount_", 20).setValue("Discount_", 1);
        ServiceSign svr = TradeServices.TAppTranOD.append.callLocal(TestProgram.handle(TestProgram.CORP, "t0od"), dataIn);
        assertFalse(svr.isOk());
        assertEquals("您没有销售订单新增权限，不允许新增单据！", svr.message());
    }

    @Test
    void modifyAddsLineToDraftButNotToEffectiveOrder() {
        String tbNo = append("C201", 2).dataOut().head().getString("TBNo_");
        DataSet order = TradeServices.TAppTranOD.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        order.append().setValue("It_", 2).setValue("PartCode_", "P202").setValue("Desc_", "墨水").setValue("Unit_", "瓶")
                .setValue("Num_", 5).setValue("OriUP_", 3).setValue("OriAmount_", 15).setValue("Discount_", 1)
                .setValue("Final_", false);
        // Modify is reached through ManufactureServices, not the trade registry.
        ServiceSign modify = ManufactureServices.TAppTranOD_modify.execute.callLocal(handle, order);
        assertTrue(modify.isOk(), modify.message());
        DataSet saved = TradeServices.TAppTranOD.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(2, saved.size());
        // locate moves the current row to P202, so the next getDouble reads that line's Num_.
        assertTrue(saved.locate("PartCode_", "P202"));
        assertEquals(5, saved.getDouble("Num_"));

        assertTrue(status(tbNo, 1).isOk());
        // Once the order is effective, the same data set is refused.
        ServiceSign again = ManufactureServices.TAppTranOD_modify.execute.callLocal(handle, saved);
        assertFalse(again.isOk());
        assertEquals("已确认的单据不可以进行修改保存！", again.message());
    }

    @Test
    void copiedOrderTakesTheCustomerDiscountOffTheListPrice() throws Exception {
        // Customer discount 0.9 and part OutUP_ 100: the copy is expected to give GoodUP_ 100 and
        // OriUP_ 100 x 0.9 = 90.
        TestProgram.sql("update cusinfo set Discount_=0.9 where CorpNo_=? and Code_='C201'", TestProgram.CORP);
        TestProgram.sql("update partinfo set OutUP_=100 where CorpNo_=? and Code_='P201'", TestProgram.CORP);
        String tbNo = append("C201", 2).dataOut().head().getString("TBNo_");
        ServiceSign copy = TradeServices.TAppTranOD.CopyFromCusOD.callLocal(handle,
                DataRow.of("CusCode_", "C201", "CWCode_", "仓库", "TBNo_", tbNo));
        assertTrue(copy.isOk(), copy.message());
        assertEquals(100, copy.dataOut().getDouble("GoodUP_"));
        assertEquals(90, copy.dataOut().getDouble("OriUP_"));
    }

    @Test
    void itemBarcodeScannedThreeTimesCountsThree() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P203'", corp);
        // P203 has an item barcode and a separate box code; the scans below use only the item
        // code.
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Barcode_,BoxCode_,InUP_,Used_) "
                + "values (?,'P203','铅笔','HB','支','6900203','6900213',2,1)", corp);
        DataSet dataIn = new DataSet();
        // Three rows of the same item barcode, 1 each, are expected to merge into one line of 3.
        dataIn.head().setValue("TB_", "AB").setValue("SupCode_", "S201");
        for (int i = 0; i < 3; i++)
            dataIn.append().setValue("Barcode_", "6900203").setValue("Num_", 1);
        ServiceSign svr = new ServiceSign("TAppTranOD.T5ImportBarCode").callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        assertEquals(1, svr.dataOut().size());
        assertEquals(3, svr.dataOut().getDouble("Num_"));
    }

    @Test
    void effectiveIsRefusedTwiceAndWithoutLines() throws Exception {
        String tbNo = append("C201", 2).dataOut().head().getString("TBNo_");
        assertTrue(status(tbNo, 1).isOk());
        ServiceSign twice = status(tbNo, 1);
        assertFalse(twice.isOk());
        assertEquals("不可以重复生效单据！", twice.message());

        String empty = append("C201", 2).dataOut().head().getString("TBNo_");
        // Deleting the lines directly leaves a head with no body, which effect refuses.
        TestProgram.sql("delete from ordb where CorpNo_=? and TBNo_=?", TestProgram.CORP, empty);
        ServiceSign noLines = status(empty, 1);
        assertFalse(noLines.isOk());
        assertEquals("单身没有资料，不允许生效！", noLines.message());
    }

    @Test
    void selectProductWithoutCodeListsThePartsOfTheSearch() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ in ('P2S1','P2S2','P2S3')", corp);
        // Three notebooks: P2S1 at 8 and P2S2 at 30 share the searched brand, and P2S3 at 8 has
        // another brand. Brand plus the price range 1 to 10 leave only P2S1.
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,ListUP_,Used_) values (?,'P2S1','笔记本','A5','本','晨光',8,1),"
                + "(?,'P2S2','笔记本','A4','本','晨光',30,1),(?,'P2S3','笔记本','B5','本','得力',8,1)", corp, corp, corp);
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(handle, DataRow.of("SearchText_", "笔记本",
                "Brand_", "晨光", "PriceFm", "1", "PriceTo", "10", "MaxRecord_", 500));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(1, svr.dataOut().size());
        assertEquals("P2S1", svr.dataOut().getString("Code_"));
        // GoodUP_ comes back as P2S1's ListUP_ of 8.
        assertEquals(8, svr.dataOut().getDouble("GoodUP_"));
    }
}
