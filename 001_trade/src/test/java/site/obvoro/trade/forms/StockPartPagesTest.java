/*
 * Checks the work-in-progress cost pages and the part scale page by seeding rows straight into
 * their tables, requesting each page over HTTP or in a scripted browser, and reading the page text
 * or the stored values back. Before every test the parts H4P2 and H4P3 are recreated and a fresh
 * signed-in client is kept in the client field, so each test starts from the same part names and
 * session. Most tests also wipe the company's rows in the table they read before inserting their
 * own, so the assertions see only the seeded line.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/**
 * Work-in-progress cost pages and the commission scale page show the rows asked for: order MKH401 line 1 makes
 * H4P3 from material H4P2 in 202503; department H4D1 registers its labour and overhead. The opening cost page
 * takes the unit price of a ticked part again.
 */
class StockPartPagesTest {
    private static final String CORP = TestProgram.CORP;
    /**
     * Replaced before each test by rows(), so no session is shared between tests.
     */
    private HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void rows() throws Exception {
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ in ('H4P2','H4P3')", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'H4P2','毛巾','70x140','条'),"
                + "(?,'H4P3','毛巾礼盒','5条装','盒')", CORP, CORP);
        client = TestProgram.signedIn();
    }

    @Test
    void workInProgressDetailListsOnlyItsRows() throws Exception {
        TestProgram.sql("delete from t_stock_part_detail where corp_no_=?", CORP);
        TestProgram.sql("insert into t_stock_part_detail (corp_no_,ym_,tb_no_,it_,part_code_,ba_code_,ba_num_,amount_) "
                + "values (?,'202503','MKH401',1,'H4P3','H4P2',10,105)", CORP);
        // The query string passes every filter of the search form, empty ones included. ym_ 202503
        // matches the seeded row, and maxRecord 500 is the row limit.
        String page = TestProgram.get(client, "/forms/FrmStockPartDetail?ym_=202503&search_text_=&maxRecord=500&tb_no_="
                + "&part_code_=&ba_code_=&submit=search").body();
        assertTrue(page.contains("MKH401"), page);
        assertFalse(page.contains("MK202406"), "no fixed test row");
    }

    @Test
    void adjustmentModifyShowsAndSavesTheChosenLine() throws Exception {
        TestProgram.sql("delete from t_stock_part_adjust where corp_no_=?", CORP);
        TestProgram.sql("insert into t_stock_part_adjust (corp_no_,ym_,tb_no_,it_,part_code_,ba_code_,amount_) "
                + "values (?,'202503','MKH401',1,'H4P3','H4P2',100)", CORP);
        // The modify path names one line by month, bill, line number and material code, which is
        // the key the inserted row was given. The same path serves both the GET and the POST
        // below.
        String path = "/forms/FrmStockPartAdjust.modify?ym=202503&tbNo=MKH401&it=1&baCode=H4P2";
        String page = TestProgram.get(client, path).body();
        assertTrue(page.contains("value=\"MKH401\""), page);
        // The page is expected to join material code H4P2 to its partinfo description and spec,
        // "毛巾" and "70x140", separated by a space.
        assertTrue(page.contains("毛巾 70x140"), page);

        // A 302 after the post is read as a successful save, and the value 120 then replaces the
        // seeded 100.
        HttpResponse<String> save = TestProgram.post(client, path, "amount_", "120", "opera", "modify");
        assertEquals(302, save.statusCode(), save.body());
        assertEquals(120, TestProgram.number("select amount_ from t_stock_part_adjust where corp_no_=? and tb_no_='MKH401'", CORP));
    }

    @Test
    void processTotalIsListedAndItsCostsSavedAndShared() throws Exception {
        TestProgram.sql("delete from t_stock_process_total where corp_no_=?", CORP);
        TestProgram.sql("delete from t_stock_process_detail where corp_no_=?", CORP);
        TestProgram.sql("insert into t_stock_process_total (corp_no_,ym_,dept_code_,dept_name_,total_num_) "
                + "values (?,'202503','H4D1','生产H4部',10)", CORP);
        TestProgram.sql("insert into t_stock_process_detail (corp_no_,ym_,dept_code_,tb_no_,it_,ord_no_,ord_it_,part_code_,"
                + "num_,share_num_) values (?,'202503','H4D1','PDH401',1,'MKH401',1,'H4P3',5,10)", CORP);
        String list = TestProgram.get(client, "/forms/FrmStockProcessTotal?ym_=202503&maxRecord=500&dept_code_=&submit=search")
                .body();
        assertTrue(list.contains("生产H4部"), list);

        // modifyAmount addresses the department and month of the seeded total row.
        String path = "/forms/FrmStockProcessTotal.modifyAmount?deptCode=H4D1&ym=202503";
        HttpResponse<String> page = TestProgram.get(client, path);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("生产H4部"), page.body());
        // Labour cost is expected on the total row, while the make cost is expected on the detail
        // line. That line's share_num_ of 10 equals the department's total_num_ of 10, so the
        // whole 500 is expected on this single line.
        HttpResponse<String> save = TestProgram.post(client, path, "labor_cost_", "1000", "make_cost_", "500", "opera", "modify");
        assertEquals(302, save.statusCode(), save.body());
        assertEquals(1000, TestProgram.number("select labor_cost_ from t_stock_process_total where corp_no_=?", CORP));
        assertEquals(500, TestProgram.number("select make_amount_ from t_stock_process_detail where corp_no_=?", CORP));
    }

    @Test
    void partScaleDetailShowsTheStoredScales() throws Exception {
        // This delete is not limited to the company, so it clears the H4P3 scales of every company
        // before inserting.
        TestProgram.sql("delete from part_level_scale_detail where PartCode_='H4P3'");
        TestProgram.sql("insert into part_level_scale_detail (CorpNo_,PartCode_,EffectDate_,LevelScale1_,LevelScale2_,LevelScale3_,"
                + "Final_) values (?,'H4P3','2025-03-01',0.05,0.03,0.02,0)", CORP);
        String page = TestProgram.get(client, "/forms/FrmSetPartScale.detail?partCode=H4P3&effectDate=2025-03-01").body();
        // Matching the full name and value pair checks that each stored scale fills its own named
        // input, not merely that the number appears somewhere.
        assertTrue(page.contains("name=\"LevelScale1_\" value=\"0.05\""), page);
        assertTrue(page.contains("name=\"LevelScale3_\" value=\"0.02\""), page);
    }

    @Test
    void openingCostOfTheTickedPartTakesItsUnitPriceAgain() throws Exception {
        TestProgram.sql("delete from t_stock_init_cost where corp_no_=? and part_code_='H4P2'", CORP);
        TestProgram.sql("insert into t_stock_init_cost (corp_no_,part_code_,cw_code_,ym_,stock_,amount_,inup_) "
                + "values (?,'H4P2','仓库','202503',4,10,0)", CORP);
        // try-with-resources closes the browser even when a click or cast fails.
        try (BillPageClicks browser = new BillPageClicks()) {
            HtmlPage page = browser.open("FrmStockInitCost?submit=search&part_code_=H4P2&maxRecord=500");
            ((HtmlCheckBoxInput) page.querySelector("input[name=items][value=H4P2]")).setChecked(true);
            browser.click(page, "重取单价");
        }
        // The seeded row holds stock 4 and amount 10, so the unit price taken again is 10 / 4 =
        // 2.5, which replaces the inserted 0.
        assertEquals(2.5, TestProgram.number("select inup_ from t_stock_init_cost where corp_no_=? and part_code_='H4P2'", CORP));
    }
}
