/*
 * Walks a sales order through its page over HTTP. appendHead for a freshly inserted customer
 * redirects to the modify page of a new OD bill, and that page is then opened. A line is written
 * straight into ordb, and a post with status 1 makes the order effective. The result is checked
 * through the order download service and the partstock table.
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
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** The sales order page: a new order, opened for editing and made effective with its button (quantity booked as ordered). */
class TFrmTranODTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void newOrderIsOpenedAndMadeEffective() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C801'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P801'", corp);
        // Clearing partstock for P801 means the OrdNum_ read at the end reflects only this order's
        // line.
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_='P801'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesCode_,Discount_) values (?,'C801','东湖书店',?,1)",
                corp, TestProgram.USER);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'P801','台灯','白色','台')", corp);
        HttpClient client = TestProgram.signedIn();

        HttpResponse<String> added = TestProgram.get(client, "/forms/TFrmTranOD.appendHead?code=C801");
        assertEquals(302, added.statusCode(), added.body());
        String location = added.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("TFrmTranOD.modify?tbNo=OD"), location);
        // Everything after "tbNo=" is taken as the bill number; the +5 skips that text.
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);

        HttpResponse<String> page = TestProgram.get(client, "/forms/TFrmTranOD.modify?tbNo=" + tbNo);
        assertEquals(200, page.statusCode(), page.body());
        // The page must show both the new number and the customer's short name.
        assertTrue(page.body().contains(tbNo) && page.body().contains("东湖书店"), page.body());

        // the line a product selection would add
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,CWCode_) "
                + "values (?,?,1,'P801','台灯','台',2,50,100,'仓库')", corp, tbNo);
        // The effect call is a post to modify carrying status 1. The success text comes back in a
        // 200 body rather than through a redirect.
        HttpResponse<String> effect = TestProgram.post(client, "/forms/TFrmTranOD.modify", "tbNo", tbNo, "status", "1");
        assertEquals(200, effect.statusCode(), effect.body());
        assertTrue(effect.body().contains("单据生效成功！"), effect.body());
        DataSet order = TradeServices.TAppTranOD.download.callLocal(TestProgram.handle(), DataRow.of("TBNo_", tbNo))
                .dataOut();
        assertEquals(1, order.head().getInt("Status_"));
        // The line's Num_ of 2 is expected as the part's booked order quantity.
        assertEquals(2, TestProgram.number("select OrdNum_ from partstock where CorpNo_=? and Code_='P801'", corp));
    }
}
