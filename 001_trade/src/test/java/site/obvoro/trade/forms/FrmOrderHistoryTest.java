/*
 * Checks the operation log page of an online order. Three log rows are seeded, two for WD701 on
 * consecutive days and one for WD702. The page is then fetched for WD701. It must show both of
 * that order's remarks with the later one first, and must not show WD702's remark.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The online order's operation log page: the rows of that order from its service, newest first. */
class FrmOrderHistoryTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void pageListsTheOrdersLogNewestFirst() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from t_qimen_order_history where CorpNo_=?", corp);
        String insert = "insert into t_qimen_order_history (CorpNo_,ManageNo_,AppDate_,AppUser_,Action_,Remark_) "
                + "values (?,?,?,?,?,?)";
        TestProgram.sql(insert, corp, "WD701", "2026-12-01 09:00:00", TestProgram.USER, "下单", "网店下单");
        TestProgram.sql(insert, corp, "WD701", "2026-12-02 10:00:00", TestProgram.USER, "发货", "已交快递");
        TestProgram.sql(insert, corp, "WD702", "2026-12-03 11:00:00", TestProgram.USER, "取消", "买家取消");

        HttpResponse<String> res = TestProgram.get(TestProgram.signedIn(), "/forms/FrmOrderHistory?manageNo=WD701");
        assertEquals(200, res.statusCode(), res.body());
        String body = res.body();
        assertTrue(body.contains("已交快递") && body.contains("网店下单"), body);
        // The position check requires the 12-02 row's remark to appear in the page before the
        // 12-01 row's remark.
        assertTrue(body.indexOf("已交快递") < body.indexOf("网店下单"), "newest first");
        // The page must also contain 测试员 for the rows whose AppUser_ is TestProgram.USER.
        assertTrue(body.contains("测试员"), body);
        assertFalse(body.contains("买家取消"), "only the asked order");
    }
}
