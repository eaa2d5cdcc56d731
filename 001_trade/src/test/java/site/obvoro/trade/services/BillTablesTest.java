/*
 * Runs trade services and pages against seeded rows and checks that each one reads back the values
 * it was given or saved. Every test first deletes the rows its fixed keys could leave from an
 * earlier run, then inserts its own data, so the tests can be rerun on the same database. Data
 * reaches the code under test in two ways: through HTTP requests from a signed-in client, or
 * through direct callLocal service calls on a handle. The results are then checked in the response
 * body, in the service output, or with a count or value read by SQL.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** Jobs whose values live in the columns and tables of schema.sql: each reads back what it saved or was given. */
class BillTablesTest {
    private static final String CORP = TestProgram.CORP;

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class before any test, and must be static because of @BeforeAll; every
        // test after it relies on the program's database, handle and signed-in client.
        TestProgram.start();
    }

    /** FrmISReport: the receipt notice prints its lines (t_tran_is_b) under its head (t_tran_is_h). */
    @Test
    void receiptNoticePrintsItsLines() throws Exception {
        // Head and lines are both deleted before the insert, so a rerun cannot leave two lines or
        // a second head under ISH401.
        TestProgram.sql("delete from t_tran_is_h where corp_no_=? and tb_no_='ISH401'", CORP);
        TestProgram.sql("delete from t_tran_is_b where corp_no_=? and tb_no_='ISH401'", CORP);
        TestProgram.sql("insert into t_tran_is_h (corp_no_,tb_no_,tb_date_,remark_,create_user_) values (?,'ISH401',now(),'进货打印',?)",
                CORP, TestProgram.USER);
        TestProgram.sql("insert into t_tran_is_b (corp_no_,tb_no_,it_,part_code_,desc_,spec_,num_,iw_no_,iw_it_,remark_) "
                + "values (?,'ISH401',1,'H4P1','电水壶','1.5L',7,'DAH401',2,'轻放')", CORP);
        // The PDF is requested through the page, and its text is extracted so the assertions below
        // can search it as a plain string.
        String text = TestProgram.pdfText(TestProgram.signedIn(), "/forms/FrmISReport.exportPdf_IS03_L1?tbNo=ISH401");
        assertTrue(text.contains("备注说明：进货打印"), text);
        assertTrue(text.contains("DAH401 2"), text);
        assertTrue(text.contains("电水壶"), text);
        assertTrue(text.contains("轻放"), text);
    }

    /** FrmCusCommission / FrmSalesCommission: totals and detail lines show the sales and the commission due. */
    @Test
    void commissionTotalsShowSalesAndCommissionDue() throws Exception {
        IHandle handle = TestProgram.handle();
        // Clears all five commission tables for the corporation, so each UID_ lookup below finds
        // exactly one row.
        for (String table : new String[] { "t_commission_cus_set", "t_commission_cus_total", "t_commission_cus_detail",
                "t_commission_sales_total", "t_commission_sales_cus_detail" })
            TestProgram.sql("delete from " + table + " where CorpNo_=?", CORP);
        // The figures agree with each other: a 0.05 customer rate on a 400 sale gives 20, and a
        // 0.02 sales rate on the same 400 gives 8.
        TestProgram.sql("insert into t_commission_cus_set (CorpNo_,CusCode_,CusAmount_) values (?,'H4C1',1000)", CORP);
        TestProgram.sql("insert into t_commission_cus_total (CorpNo_,Year_,CusCode_,SaleAmount_,Amount_,TAmount_) "
                + "values (?,2025,'H4C1',400,20,20)", CORP);
        // The UID_ is read back as a number, cast to long and turned into a string, so it matches
        // the text value the detail row and the service parameter expect.
        String cusUid = String.valueOf((long) TestProgram.number("select UID_ from t_commission_cus_total where CorpNo_=?", CORP));
        TestProgram.sql("insert into t_commission_cus_detail (CorpNo_,CusUID_,TBNo_,TAmount_,CusScale_,Amount_) "
                + "values (?,?,'BCH401',400,0.05,20)", CORP, cusUid);
        TestProgram.sql("insert into t_commission_sales_total (CorpNo_,Year_,SalesCode_,SaleAmount_,Amount_,TAmount_) "
                + "values (?,2025,?,400,8,8)", CORP, TestProgram.USER);
        String salesUid = String.valueOf((long) TestProgram.number("select UID_ from t_commission_sales_total where CorpNo_=?", CORP));
        TestProgram.sql("insert into t_commission_sales_cus_detail (CorpNo_,SalesUID_,CusCode_,TAmount_,SalesScale_,Amount_) "
                + "values (?,?,'H4C1',400,0.02,8)", CORP, salesUid);

        // The head should carry the totals row (400 sale, 20 commission) and the body its detail
        // line (BCH401, 20).
        DataSet cus = TradeServices.SvrCusCommission.download.callLocal(handle, DataRow.of("CusUID_", cusUid)).dataOut();
        assertEquals(400, cus.head().getDouble("SaleAmount_"), cus.json());
        assertEquals(20, cus.head().getDouble("Amount_"));
        assertEquals("BCH401", cus.getString("TBNo_"));
        assertEquals(20, cus.getDouble("Amount_"));

        // The same check for the salesperson: head total 400 and 8, body line for customer H6C3's
        // counterpart H4C1 with 8.
        DataSet sales = TradeServices.SvrSalesCommission.download.callLocal(handle, DataRow.of("SalesUID_", salesUid)).dataOut();
        assertEquals(400, sales.head().getDouble("SaleAmount_"), sales.json());
        assertEquals(8, sales.head().getDouble("Amount_"));
        assertEquals("H4C1", sales.getString("CusCode_"));
        assertEquals(8, sales.getDouble("Amount_"));
    }

    /** FrmStudentProgram: the student fields saved from the page make the record complete. */
    @Test
    void studentProgramSavedFromThePageCanBeFinished() throws Exception {
        TestProgram.sql("delete from t_student_program where CorpNo_=? and BENo_='BEH402'", CORP);
        HttpClient client = TestProgram.signedIn();
        // Posted as the page's form with opera=append; Area4_ is sent empty to show that a blank
        // area field still counts as saved.
        HttpResponse<String> save = TestProgram.post(client, "/forms/FrmStudentProgram?tbNo=BEH402", "StudentName_", "张小明",
                "Sex_", "1", "BirthDay_", "2015-03-02", "School_", "实验小学", "Grade_", "6", "IDNumber_", "430104201503020011",
                "ParentName_", "张大明", "Mobile_", "13800000000", "Area1_", "湖南省", "Area2_", "长沙市", "Area3_", "岳麓区",
                "Area4_", "", "Area5_", "麓谷路1号", "opera", "append");
        assertEquals(200, save.statusCode(), save.body());
        // The isFinish request's response is not checked; the effect is only seen in Final_ below.
        TestProgram.get(client, "/forms/FrmStudentProgram.isFinish?tbNo=BEH402");
        // Adding 0 turns the stored flag into a number, so the query returns 1 when the record was
        // marked finished.
        assertEquals(1, TestProgram.number("select Final_+0 from t_student_program where CorpNo_=? and BENo_='BEH402'", CORP));
        DataRow student = TradeServices.SvrStudentProgram.download.callLocal(TestProgram.handle(), DataRow.of("BENo_", "BEH402"))
                .dataOut().head();
        assertEquals("张小明", student.getString("StudentName_"));
        assertEquals("麓谷路1号", student.getString("Area5_"));
    }

    /** FrmTranNA: the production lines added to a new batch purchase request are on it, it saves, and its list shows it. */
    @Test
    void batchPurchaseRequestShowsItsLinesAndIsListed() throws Exception {
        IHandle handle = TestProgram.handle();
        // Part H4P3 is recreated so the order lines below refer to a known part with description
        // and unit.
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='H4P3'", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,PartSource_) values (?,'H4P3','文具套装','礼盒','套',1)",
                CORP);
        TestProgram.sql("delete from ordb where CorpNo_=? and TBNo_='MKH401'", CORP);
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Unit_,Num_,OutDate_) values (?,'MKH401',1,'H4P3','套',10,now()),"
                + "(?,'MKH401',2,'H4P3','套',20,now())", CORP, CORP);
        // An empty head is enough to open a new request; its number comes back in tb_no_ of the
        // output head.
        ServiceSign svr = TradeServices.SvrTranNA.append.callLocal(handle, new DataRow());
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("tb_no_");
        DataSet lines = new DataSet();
        lines.head().setValue("tb_no_", tbNo);
        // Each body row names an order line by mk_no_ and mk_it_, so the two rows bring in both
        // MKH401 lines.
        lines.append().setValue("mk_no_", "MKH401").setValue("mk_it_", 1);
        lines.append().setValue("mk_no_", "MKH401").setValue("mk_it_", 2);
        svr = TradeServices.SvrTranNA.appendBody.callLocal(handle, lines);
        assertTrue(svr.isOk(), svr.message());

        DataSet bill = TradeServices.SvrTranNA.download.callLocal(handle, DataRow.of("tb_no_", tbNo)).dataOut();
        // Two rows are expected, and the row taken from mk_it_ 2 should carry that line's quantity
        // of 20.
        assertEquals(2, bill.size(), bill.json());
        assertTrue(bill.locate("mk_it_", 2));
        assertEquals(20, bill.getDouble("Num_"));

        // saved as the page saves it: the stored head (its UID_) with the user's remark, an update of that row
        DataSet save = new DataSet();
        save.head().copyValues(bill.head());
        save.head().setValue("remark_", "批次H4");
        // With UID_ copied from the downloaded head, save changes the existing request instead of
        // adding a new one; the download below checks that the remark arrived.
        svr = TradeServices.SvrTranNA.save.callLocal(handle, save);
        assertTrue(svr.isOk(), svr.message());
        assertEquals("批次H4", TradeServices.SvrTranNA.download.callLocal(handle, DataRow.of("tb_no_", tbNo)).dataOut()
                .head().getString("remark_"));

        // Today is given as both ends of the date range, so only bills made today that match the
        // number are listed.
        DataSet list = TradeServices.SvrTranNA.search.callLocal(handle, DataRow.of("SearchText_", tbNo,
                "TBDate_From", new Datetime().getDate(), "TBDate_To", new Datetime().getDate())).dataOut();
        assertEquals(1, list.size(), list.json());
        assertEquals(tbNo, list.getString("tb_no_"));
        assertEquals(TestProgram.USER, list.getString("create_user_"));
    }
}
