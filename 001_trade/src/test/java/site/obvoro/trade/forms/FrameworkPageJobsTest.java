/*
 * Runs page jobs over HTTP as the signed-in test user. Bills are opened with appendHead, whose 302
 * Location carries the new bill number. They are then edited, saved, listed, printed or given a
 * new supplier. Results are checked in the page text or read back from the database. Before each
 * test a new client signs in, and the H1-coded customers, suppliers and part are reset in the test
 * company. The same codes are also cleared in a second company, which plays the linked partner.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import site.obvoro.TestProgram;

/** Page jobs that rest on the page dispatch and the UI parts, run over HTTP as a signed-in user. */
class FrameworkPageJobsTest {
    /**
     * The second company is the linked side in the inquiry and statement tests, and it owns the
     * purchase line that the outsourced test must leave alone.
     */
    private static final String OTHER_CORP = "991101";
    private final String corp = TestProgram.CORP;
    /**
     * Set anew before each test, since JUnit by default builds a new instance for each test
     * method.
     */
    private HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void partners() throws Exception {
        client = TestProgram.signedIn();
        // Codes starting with H1 are cleared in both companies, so the inserts below never meet a
        // copy left by an earlier test.
        for (String table : new String[] { "cusinfo", "supinfo", "partinfo" })
            TestProgram.sql("delete from " + table + " where CorpNo_ in (?,?) and Code_ like 'H1%'", corp, OTHER_CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesCode_,Discount_) values (?,'H1C01','湖一商行',?,1)",
                corp, TestProgram.USER);
        // There are two suppliers so the outsourced order has H1S02 to be switched to.
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,PayType_) values (?,'H1S01','湖一供应有限公司','湖一供应',1),"
                + "(?,'H1S02','湖二供应有限公司','湖二供应',1)", corp, corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'H1P01','茶壶','白瓷','把')", corp);
    }

    /**
     * Query values such as Chinese names must be percent-encoded in UTF-8 before they go into a
     * URL.
     */
    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Fails, showing the body, unless the answer is a redirect; a missing Location header gives an
     * empty string.
     */
    private static String location(HttpResponse<String> res) {
        assertEquals(302, res.statusCode(), res.body());
        return res.headers().firstValue("Location").orElse("");
    }

    /**
     * Takes all text after the first tbNo=, so tbNo must be the last parameter:
     * "...modify?tbNo=DA1" gives DA1. Without tbNo=, indexOf gives -1 and the text from index 4
     * comes back.
     */
    private static String tbNo(String location) {
        return location.substring(location.indexOf("tbNo=") + 5);
    }

    @Test
    void logisticsQuoteIsSavedAnsweredAndListedByItsDefaultNumber() throws Exception {
        // appendHead creates the bill head and redirects to its page with the new number.
        String tbNo = tbNo(location(TestProgram.get(client, "/forms/FrmLogisticsQuote.appendHead?logistics=" + enc("湖一快运"))));
        // The line calls below carry no bill number, so they act on the bill that this page visit
        // opened.
        TestProgram.get(client, "/forms/FrmLogisticsQuote.modify?tbNo=" + tbNo);
        TestProgram.post(client, "/forms/FrmLogisticsQuote.appendBody", "opera", "append", "Area1_", "广东省", "Area2_", "深圳市",
                "OriUP_", "12.5");

        // The save posts the head fields together, and ManageNo_ H1M01 is the value read back from
        // the head table.
        HttpResponse<String> save = TestProgram.post(client, "/forms/FrmLogisticsQuote.modify", "submit", "save", "TBNo_", tbNo,
                "Logistics_", "湖一快运", "TBDate_", new FastDate().toString(), "ManageNo_", "H1M01");
        assertTrue(save.body().contains("保存成功"), save.body());
        assertEquals("H1M01", text("select ManageNo_ from t_logistics_quote_h where CorpNo_=? and TBNo_=?", corp, tbNo));

        // it=1 removes the line appended above, and the page must report that the deletion
        // succeeded.
        HttpResponse<String> delete = TestProgram.get(client, "/forms/FrmLogisticsQuote.deleteBody?it=1");
        assertTrue(delete.body().contains("删除成功"), delete.body());

        // The list opened with no search fields must already include the new bill.
        HttpResponse<String> list = TestProgram.get(client, "/forms/FrmLogisticsQuote");
        assertTrue(list.body().contains(tbNo), list.body());
    }

    @Test
    void orderListSearchedWithBoxesUntickedKeepsWorkingAndTheOrderPageWritesItsLinks() throws Exception {
        // Creates a sales order for customer H1C01 and keeps the number from the redirect.
        String tbNo = tbNo(location(TestProgram.get(client, "/forms/TFrmTranOD.appendHead?code=H1C01")));
        HttpResponse<String> page = TestProgram.get(client, "/forms/TFrmTranOD.modify?tbNo=" + tbNo);
        // The exact anchor to the logistics page must be written unescaped into the order page.
        assertTrue(page.body().contains("<a href=\"TFrmTranOD.selectLogistics\">物流信息</a>"), page.body());

        // the browser leaves unticked boxes (现金收款, 后付款...) out of the post
        HttpResponse<String> search = TestProgram.post(client, "/forms/TFrmTranOD", "TBNo_", "OD*", "CusCode_", "H1C01",
                "submit", "search");
        // The search must still find the new order even though no checkbox field was posted.
        assertTrue(search.body().contains(tbNo), search.body());
        // A later bare GET must still render with 200 and list the order.
        HttpResponse<String> again = TestProgram.get(client, "/forms/TFrmTranOD");
        assertEquals(200, again.statusCode());
        assertTrue(again.body().contains(tbNo), again.body());
    }

    @Test
    void downstreamInquiriesOpenUnderTheUsersCompany() throws Exception {
        // Link cards where the test company is the supplier are cleared, so the card below is the
        // only one.
        TestProgram.sql("delete from s_link_card where SupCode_=?", corp);
        // The card makes the test company the supplier and the second company the customer, with
        // H1C01 as the downstream customer code and Final_ and CardType_ set to 1.
        TestProgram.sql("insert into s_link_card (SupCode_,CusCode_,SupCorpNo_,CusCorpNo_,DownCusCode_,Final_,CardType_,AppDate_) "
                + "values (?,?,?,?,'H1C01',1,1,now())", corp, OTHER_CORP, corp, OTHER_CORP);
        HttpResponse<String> page = TestProgram.get(client, "/forms/FrmCheckCusXJ");
        assertEquals(200, page.statusCode(), page.body());
        // The page must not fall back to its notice that there is no downstream link yet.
        assertFalse(page.body().contains("还未与任何下游互联"), page.body());
    }

    @Test
    void supplierStatementShowsTheMonthAndItsTotalRow() throws Exception {
        // VineCorp_ ties supplier H1S01 to the second company.
        TestProgram.sql("update supinfo set VineCorp_=? where CorpNo_=? and Code_='H1S01'", OTHER_CORP, corp);
        // The mirror link is a customer H1K01 in the second company whose VineCorp_ points back to
        // the test company.
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_) values (?,'H1K01','湖一客户',?)", OTHER_CORP, corp);
        // The second company's amounts are cleared, so the only row is the one inserted next.
        TestProgram.sql("delete from arapamount where CorpNo_=?", OTHER_CORP);
        // Adds a receivable for the current month, with YM_ as four year digits and two month
        // digits; 100 opening plus 43 added gives 143 at the end.
        TestProgram.sql("insert into arapamount (CorpNo_,TB_,ObjCode_,YM_,InitAmount_,AddAmount_,EndAmount_) "
                + "values (?,'AR','H1K01',date_format(curdate(),'%Y%m'),100,43,143)", OTHER_CORP);
        // The search is by supplier code, so the page has to reach the second company's H1K01 row
        // through the two links.
        HttpResponse<String> page = TestProgram.get(client, "/forms/FrmCheckSupAP?SupCode_=H1S01&submit=search");
        assertEquals(200, page.statusCode(), page.body());
        // Both the total row label and the closing amount of 143 must appear.
        assertTrue(page.body().contains("合计") && page.body().contains("143"), page.body());
    }

    @Test
    void outsourcedOrderChangesSupplierIntoANewBillAndLeavesOtherOrders() throws Exception {
        // A line of another company's bill that must survive both creating and switching the
        // outsourced order.
        TestProgram.sql("delete from purb where CorpNo_=? and TBNo_='DAH1901'", OTHER_CORP);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Num_) values (?,'DAH1901',1,'H1P01',3)", OTHER_CORP);
        // Creates an outsourced order for supplier H1S01, whose number must start with DB.
        String oldNo = tbNo(location(TestProgram.get(client, "/forms/FrmTranDB.appendHead?code=H1S01")));
        assertTrue(oldNo.startsWith("DB"), oldNo);
        assertEquals(1, TestProgram.number("select count(*) from purb where CorpNo_=? and TBNo_='DAH1901'", OTHER_CORP));

        TestProgram.get(client, "/forms/FrmTranDB.modify?tbNo=" + oldNo);
        // replaceSup redirects to a different DB bill that carries the new supplier.
        String newNo = tbNo(location(TestProgram.get(client, "/forms/FrmTranDB.replaceSup?code=H1S02&tbNo=" + oldNo)));
        assertTrue(newNo.startsWith("DB") && !newNo.equals(oldNo), newNo);
        assertEquals("H1S02", text("select SupCode_ from purh where CorpNo_=? and TBNo_=?", corp, newNo));
        // The old head remains with Status_ -1; number gives 0 when no row exists, so -1 also
        // proves the row is still there.
        assertEquals(-1, TestProgram.number("select Status_ from purh where CorpNo_=? and TBNo_=?", corp, oldNo));
    }

    @Test
    void purchaseOrderLayoutDA16MeasuresItsPageAndPrints() throws Exception {
        // The head and lines of DAH1001 are cleared, so the inserts below start from nothing.
        TestProgram.sql("delete from purh where CorpNo_=? and TBNo_='DAH1001'", corp);
        TestProgram.sql("delete from purb where CorpNo_=? and TBNo_='DAH1001'", corp);
        // The head is inserted in status 1, with H1S01 as both supplier and receiver.
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,ReceiveDate_,SupCode_,RecCode_,WHCode_,Status_,AppUser_) "
                + "values (?,'DA','DAH1001',now(),now(),'H1S01','H1S01','仓库',1,?)", corp, TestProgram.USER);
        // One line: 4 at 25 each, giving an amount of 100.
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,CWCode_) "
                + "values (?,'DAH1001',1,'H1P01','茶壶','白瓷','把',4,25,100,'仓库')", corp);
        // pdfText fails unless the DA16_L2 layout answers 200, then returns the text of every
        // page.
        String text = TestProgram.pdfText(client, "/forms/FrmDAReport.exportPdf_DA16_L2?tbNo=DAH1001");
        // Both the part name and the amount must come out of the printed text.
        assertTrue(text.contains("茶壶") && text.contains("100"), text);
    }

    @Test
    void saveButtonOfAFormPagePostsThatForm() throws Exception {
        TestProgram.sql("delete from t_init_cost where corp_no_=? and part_code_='H1P01'", corp);
        // An initial cost row for H1P01 at price 8, so the modify page opens on an existing
        // record.
        TestProgram.sql("insert into t_init_cost (corp_no_,part_code_,part_oriup_) values (?,'H1P01',8)", corp);
        String body = TestProgram.get(client, "/forms/FrmInitCost.modify?code=H1P01").body();
        // Quotes in the onclick attribute come escaped as &#39;, so the pattern matches
        // submitForm('id','modify') in that form and captures the form id.
        Matcher button = Pattern.compile("submitForm\\(&#39;(\\w+)&#39;,&#39;modify&#39;\\)").matcher(body);
        assertTrue(button.find(), body);
        // The page must contain a form carrying the id that the button submits.
        assertTrue(body.contains("<form") && body.contains("id=\"" + button.group(1) + "\""), body);
    }

    @Test
    void approvalWithNothingTickedSaysSoOnTheListShown() throws Exception {
        // Posts opera=1 with no ticked bill fields at all.
        HttpResponse<String> page = TestProgram.post(client, "/forms/TFrmApprovalDA.updateStatus", "opera", "1");
        assertEquals(200, page.statusCode(), page.body());
        // The page answers 200 with the notice to select at least one bill before acting.
        assertTrue(page.body().contains("请您先选择至少一条单据再执行此操作！"), page.body());
    }

    @Test
    void phoneClientGetsTheFormsPhonePage() throws Exception {
        // device=phone asks for the phone version of the retail form.
        HttpResponse<String> page = TestProgram.get(client, "/forms/FrmMarketBE?device=phone");
        assertEquals(200, page.statusCode(), page.body());
        // The phone page shows the supermarket retail title.
        assertTrue(page.body().contains("零售单(超市)"), page.body());
        // The phone page must not show the notice that the form cannot be used on a computer.
        assertFalse(page.body().contains("不支持在电脑上使用"), page.body());
    }

    @Test
    void onlineOrderHeadHasNoPickerForItsReadOnlyCustomer() throws Exception {
        TestProgram.sql("delete from tranoch where CorpNo_=? and TBNo_='OCH1001'", corp);
        // An online order head in status 0 for H1C01, dated today.
        TestProgram.sql("insert into tranoch (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_) values (?,'OC','OCH1001',curdate(),'H1C01',0)",
                corp);
        String body = TestProgram.get(client, "/forms/TFrmTranOC.modify?tbNo=OCH1001").body();
        // The customer name field is present, but no customer picker dialog is offered with it.
        assertTrue(body.contains("id=\"CusName_\"") && !body.contains("showCusDialog"), body);
    }

    @Test
    void onlineOrderListWritesItsTitlesAsHtmlAndItsValuesAsText() throws Exception {
        TestProgram.sql("delete from tranoch where CorpNo_=? and TBNo_='OCH1002'", corp);
        // Logistics_ holds markup, so the list's escaping of values can be seen.
        TestProgram.sql("insert into tranoch (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Logistics_) "
                + "values (?,'OC','OCH1002',curdate(),'H1C01',0,'<b>湖一</b>')", corp);
        String today = new FastDate().toString();
        // The date range is today only, which takes in the order dated curdate().
        String body = TestProgram.post(client, "/forms/TFrmTranOC", "submit", "search", "TBNo_", "OCH1002", "TBDate_From", today,
                "TBDate_To", today, "Status_", "-2").body();
        // The column title keeps its <br/> as HTML, while the cell value must come out escaped.
        assertTrue(body.contains(">发货<br/>类型</th>") && body.contains("\"Logistics_\">&lt;b&gt;湖一&lt;/b&gt;<"), body);
    }

    @Test
    void purchaseBillDepartmentPickerShowsItsPicture() throws Exception {
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", corp);
        // Stock location 仓库 is put in place as enabled, with Disable_ 0, before the bill is
        // opened.
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_,Disable_) values (?,'仓库',0)", corp);
        // A TFrmTranAB bill for supplier H1S01, taken from the redirect.
        String tbNo = tbNo(location(TestProgram.get(client, "/forms/TFrmTranAB.appendHead?code=H1S01")));
        String body = TestProgram.get(client, "/forms/TFrmTranAB.modify?tbNo=" + tbNo).body();
        // Captures the src of the image inside the department picker's link.
        Matcher img = Pattern.compile("showDepartmentDialog\\([^)]*\\)\">\\s*<img src=\"([^\"]+)\"").matcher(body);
        assertTrue(img.find(), body);
        // The src is resolved under /forms/ and must load with 200.
        assertEquals(200, TestProgram.get(client, "/forms/" + img.group(1)).statusCode());
    }

    /** The first column of the first row of a parameterised query as text; "" when there is no row. */
    private static String text(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(ServerConfig.getDbUrl(), ServerConfig.getDbUser(),
                ServerConfig.getDbPassword()); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // A SQL NULL comes back from getString as null, not as an empty string.
                return rs.next() ? rs.getString(1) : "";
            }
        }
    }
}
