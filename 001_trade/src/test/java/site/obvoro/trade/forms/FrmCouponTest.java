/*
 * Tests coupons of the 满减券 class both through the coupon pages over HTTP and through the SvrCoupon
 * service called in process. One test adds a coupon from the form, reads its code from the
 * redirect, then saves its threshold and reduction and reads them back from the stored JSON
 * config. Another checks that a coupon added after a deletion gets a fresh code, then adds a
 * product to it. The last test seeds a confirmed coupon and an order line straight into the
 * tables, and checks that selectCoupon refuses an order below the threshold and reduces one above
 * it.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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

/** Coupons of the 满减券 type: offered and configured from the coupon pages, then used on sales orders. */
class FrmCouponTest {
    private static final String CORP = TestProgram.CORP;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void fullReduceCouponIsOfferedAndConfigured() throws Exception {
        HttpClient client = TestProgram.signedIn();
        HttpResponse<String> append = TestProgram.get(client, "/forms/FrmCoupon.append");
        // The option value joins the class and a second field with a backquote; the same string is
        // posted as Class_ below.
        assertTrue(append.body().contains("<option value=\"FullReduce`1\">满减券</option>"), append.body());

        HttpResponse<String> added = TestProgram.post(client, "/forms/FrmCoupon.append", "Class_", "FullReduce`1",
                "BeginDate_", "2026-01-01", "EndDate_", "2099-12-31", "Num_", "10", "opera", "submit");
        // The new code is taken from the redirect's Location after "code="; the assert requires it
        // to start with CP.
        String location = added.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("code=CP"), location + added.body());
        String code = location.substring(location.indexOf("code=") + 5);

        assertEquals(200, TestProgram.get(client, "/forms/FrmCoupon.config?code=" + code).statusCode());
        HttpResponse<String> saved = TestProgram.post(client, "/forms/FrmCoupon.config", "code", code, "FullAmount_", "100",
                "Amount_", "10", "opera", "save");
        assertTrue(saved.body().contains("保存成功！"), saved.body());
        DataRow head = TradeServices.SvrCoupon.download.callLocal(TestProgram.handle(), DataRow.of("Code_", code)).dataOut().head();
        // Config_ holds the JSON of a DataSet, and the two amounts sit in its head row.
        DataRow config = new DataSet().setJson(head.getString("Config_")).head();
        assertEquals(100, config.getDouble("FullAmount_"));
        assertEquals(10, config.getDouble("Amount_"));
    }

    /** A coupon added after another of the day was deleted gets a new code, and takes a product whose main category is empty. */
    @Test
    void couponAddedAfterADeletionGetsANewCodeAndTakesAProduct() throws Exception {
        // The same input row is reused for all three appends, one coupon each.
        DataRow in = DataRow.of("Class_", "FullReduce`1", "BeginDate_", "2026-01-01", "EndDate_", "2099-12-31", "Num_", 1);
        String first = TradeServices.SvrCoupon.append.callLocal(TestProgram.handle(), in).dataOut().head().getString("Code_");
        String second = TradeServices.SvrCoupon.append.callLocal(TestProgram.handle(), in).dataOut().head().getString("Code_");
        // The first code is deleted while the second still exists, so the third append follows a
        // deletion within the same day and must not repeat the second code.
        assertTrue(TradeServices.SvrCoupon.delete.callLocal(TestProgram.handle(), DataRow.of("Code_", first)).isOk());
        String third = TradeServices.SvrCoupon.append.callLocal(TestProgram.handle(), in).dataOut().head().getString("Code_");
        assertNotEquals(second, third);

        HttpClient client = TestProgram.signedIn();
        // The checkbox value is the product code followed by a backquote; after the post, H6P9
        // must be found among the rows of the coupon's config JSON.
        TestProgram.post(client, "/forms/FrmCoupon.appendPart", "checkBoxName", "H6P9`", "code", third, "opera", "");
        String config = TradeServices.SvrCoupon.download.callLocal(TestProgram.handle(), DataRow.of("Code_", third)).dataOut().head()
                .getString("Config_");
        assertTrue(new DataSet().setJson(config).locate("PartCode_", "H6P9"), config);
    }

    /** A confirmed 满减券 (满 100 减 10) given to customer H6C4, and a sales order of that amount. */
    private static void couponAndOrder(String tbNo, double amount) throws Exception {
        // Each call rebuilds coupon H6CP1 and the order tbNo from scratch, so each order in the
        // test starts from one unused coupon line (Status_ 0) for H6C4 and a single order line
        // whose price and amount both equal the given amount.
        DataSet config = new DataSet();
        config.head().setValue("FullAmount_", 100).setValue("Amount_", 10);
        TestProgram.sql("delete from t_coupon_h where CorpNo_=? and Code_='H6CP1'", CORP);
        TestProgram.sql("delete from t_coupon_b where CorpNo_=? and Code_='H6CP1'", CORP);
        TestProgram.sql("insert into t_coupon_h (CorpNo_,Code_,Class_,Subject_,BeginDate_,EndDate_,Num_,MaxSelect_,Config_,Status_,Final_) "
                + "values (?,'H6CP1','FullReduce','满减券','2000-01-01','2099-12-31',1,1,?,1,1)", CORP, config.json());
        TestProgram.sql("insert into t_coupon_b (CorpNo_,Code_,It_,CusCode_,Status_) values (?,'H6CP1',1,'H6C4',0)", CORP);
        TestProgram.sql("delete from ordb where CorpNo_=? and TBNo_=?", CORP, tbNo);
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'H6P4',1,?,?)", CORP,
                tbNo, amount, amount);
    }

    @Test
    void fullReduceCouponReducesOnlyAnOrderThatReachesItsAmount() throws Exception {
        // An order of 50 is below the 100 threshold, so the service must refuse it with a message
        // containing "未满 100".
        couponAndOrder("H6OD02", 50);
        ServiceSign refused = TradeServices.SvrCoupon.selectCoupon.callLocal(TestProgram.handle(),
                DataRow.of("CusCode_", "H6C4", "TBNo_", "H6OD02", "Code_", "H6CP1"));
        assertFalse(refused.isOk());
        assertTrue(refused.message().contains("未满 100"), refused.message());

        // An order of 120 reaches the threshold.
        couponAndOrder("H6OD01", 120);
        ServiceSign used = TradeServices.SvrCoupon.selectCoupon.callLocal(TestProgram.handle(),
                DataRow.of("CusCode_", "H6C4", "TBNo_", "H6OD01", "Code_", "H6CP1"));
        assertTrue(used.isOk(), used.message());
        // The reduction shows up as an order line for part {09} with amount −10, tagged with the
        // coupon code and its line number joined by a backquote.
        assertEquals(-10, TestProgram.number("select OriAmount_ from ordb where CorpNo_=? and TBNo_='H6OD01' and PartCode_='{09}' "
                + "and CouponCode_='H6CP1`1'", CORP));
        // The customer's coupon line is then marked with Status_ 1 and carries the order number.
        assertEquals(1, TestProgram.number("select Status_ from t_coupon_b where CorpNo_=? and Code_='H6CP1' and TBNo_='H6OD01'", CORP));
    }
}
