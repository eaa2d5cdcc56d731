/*
 * Checks the customers' yearly sales report. Two customers are seeded in area 湖北, C951 with one
 * sale dated now and C952 with none. The compute button is pressed over HTTP, and the test polls
 * until the background work writes C951's row into t_year_sale. The search service for the current
 * year and that area must then list both customers with C951's figures, and the report page must
 * load. A second test checks that a search with an empty year is refused with its message.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** The customers' yearly sales report: its button counts the year in the background, the search then lists it. */
class FrmCusYearSaleTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void computedYearIsListedWithCustomersWithoutSales() throws Exception {
        String corp = TestProgram.CORP;
        String year = new Datetime().format("yyyy");
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_ in ('C951','C952')", corp);
        // The whole company's yearly rows are emptied, so the poll below can only be satisfied by
        // this run's computation.
        TestProgram.sql("delete from t_year_sale where CorpNo_=?", corp);
        TestProgram.sql("delete from tranb1h where CorpNo_=? and TBNo_='BC2612951'", corp);
        TestProgram.sql("delete from tranb1b where CorpNo_=? and TBNo_='BC2612951'", corp);
        String cus = "insert into cusinfo (CorpNo_,Code_,ShortName_,Area1_,Disable_,SalesMode_) values (?,?,?,'湖北',0,0)";
        TestProgram.sql(cus, corp, "C951", "江城商贸");
        TestProgram.sql(cus, corp, "C952", "汉口百货");
        // TBDate_ set to now() puts the sale in the current year and month, which the year filter
        // and the month column asserted below rely on.
        TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_) values (?,'BC','BC2612951',now(),'C951',1)",
                corp);
        TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Num_,OriAmount_) values (?,'BC2612951',1,'P951',3,120)",
                corp);
        HttpClient client = TestProgram.signedIn();

        HttpResponse<String> compute = TestProgram.get(client, "/forms/FrmCusYearSale.compute");
        assertEquals(302, compute.statusCode(), compute.body());
        String counted = "select count(*) from t_year_sale where CorpNo_=? and Field_='CusCode_' and ObjCode_='C951'";
        // The loop polls at most 100 times, 100 ms apart; on timeout it ends quietly and the
        // search asserts fail.
        for (int i = 0; i < 100 && TestProgram.number(counted, corp) == 0; i++)
            Thread.sleep(100);

        ServiceSign svr = TradeServices.SvrCusYearSale.search.callLocal(TestProgram.handle(),
                DataRow.of("Year_", year, "Area1_", "湖北"));
        assertTrue(svr.isOk(), svr.message());
        DataSet list = svr.dataOut();
        // Both customers of the area are listed: C951 with its sale and C952 with an empty row.
        assertEquals(2, list.size(), list.json());
        assertTrue(list.locate("ObjCode_", "C951"));
        assertEquals("江城商贸", list.getString("ObjName_"));
        // The report's out figures carry the line's amount of 120, not its quantity of 3.
        assertEquals(120, list.getDouble("TotalOutNum_"));
        // The month column is OutNum followed by the month number without a leading zero, for
        // example OutNum12_ for December.
        assertEquals(120, list.getDouble("OutNum" + Integer.parseInt(new Datetime().format("MM")) + "_"));
        assertTrue(list.locate("ObjCode_", "C952"), "a customer without sales is listed empty");

        HttpResponse<String> page = TestProgram.get(client, "/forms/FrmCusYearSale");
        assertEquals(200, page.statusCode(), page.body());
    }

    @Test
    void searchWithoutYearIsRefused() {
        ServiceSign svr = TradeServices.SvrCusYearSale.search.callLocal(TestProgram.handle(), DataRow.of("Year_", ""));
        assertFalse(svr.isOk());
        assertEquals("查询年份不能为空！", svr.message());
    }
}
