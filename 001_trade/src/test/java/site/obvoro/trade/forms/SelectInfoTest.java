/*
 * Drives the "new bill" flow of three pages over HTTP and checks the bill head that the database
 * ends up holding. Each test clears and reinserts its own coded rows, signs in, then calls pick
 * and follow in that order. pick opens the page's appendStep1 button, expects a 302 to a picker,
 * posts a search there and takes the single link the regex matches. follow opens that link,
 * expects a second 302 to a modify page and cuts the bill number from it. The count query then
 * proves that one head exists with that number and the chosen code.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/**
 * A new bill through the pickers its page redirects to: the page's "new" button, the picker's search, the picker's
 * link for the chosen row, and the bill head made for it.
 */
class SelectInfoTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    /** Follows the "new" button to the picker, searches it for the text and returns the link of the chosen row. */
    private static String pick(HttpClient client, String button, String search, String link) throws Exception {
        HttpResponse<String> res = TestProgram.get(client, "/forms/" + button);
        assertEquals(302, res.statusCode());
        // An absent Location header becomes "", and lastIndexOf then returns -1, so the whole
        // empty string is used as the page name.
        String picker = res.headers().firstValue("Location").orElse("");
        String page = TestProgram.post(client, "/forms/" + picker.substring(picker.lastIndexOf('/') + 1),
                "SearchText_", search, "submit", "search").body();
        // The regex is found once for the result and searched a second time to prove the search
        // narrowed the list to one row. With both C2H1 and C2H2 inserted, a picker that ignored
        // the text would list both links and fail here.
        Matcher matcher = Pattern.compile(link).matcher(page);
        assertTrue(matcher.find(), page);
        String chosen = matcher.group();
        assertFalse(matcher.find(), "the search lists only the rows it matches");
        return chosen;
    }

    /** Opens the picker's link and returns the bill number of the modify page it leads to. */
    private static String follow(HttpClient client, String link) throws Exception {
        HttpResponse<String> res = TestProgram.get(client, "/forms/" + link);
        assertEquals(302, res.statusCode(), res.body());
        String modify = res.headers().firstValue("Location").orElse("");
        assertTrue(modify.contains(".modify?tbNo="), modify);
        // The offset 5 is the length of "tbNo=", so a Location ending in "...modify?tbNo=X" yields
        // X; anything after it in the query would be kept too.
        return modify.substring(modify.indexOf("tbNo=") + 5);
    }

    @Test
    void salesBillIsMadeForTheCustomerChosen() throws Exception {
        String corp = TestProgram.CORP;
        // Removing every C2H-coded row first makes reruns start from the same two customers, so
        // the picker can only find what this test inserted.
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_ like 'C2H%'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesCode_,Discount_) values "
                + "(?,'C2H1','青山文具有限公司','青山文具',?,1),(?,'C2H2','绿水书店有限公司','绿水书店',?,1)",
                corp, TestProgram.USER, corp, TestProgram.USER);
        HttpClient client = TestProgram.signedIn();
        // The pattern accepts either customer code so that the exact assert below shows which row
        // the text "绿水" chose.
        String link = pick(client, "TFrmTranBC.appendStep1", "绿水", "TFrmTranBC\\.appendHead\\?code=C2H\\d");
        assertEquals("TFrmTranBC.appendHead?code=C2H2", link);
        String tbNo = follow(client, link);
        assertEquals(1, TestProgram.number("select count(*) from tranb1h where CorpNo_=? and TBNo_=? and CusCode_='C2H2'",
                corp, tbNo));
    }

    @Test
    void purchaseBillIsMadeForTheSupplierChosen() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_ like 'S2H%'", corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values "
                + "(?,'S2H1','远山纸业有限公司','远山纸业'),(?,'S2H2','近水笔业有限公司','近水笔业')", corp, corp);
        // The warehouse row is deleted and then inserted, so exactly one 仓库 row exists for the
        // company whatever earlier runs left.
        TestProgram.sql("delete from stockcwlist where CorpNo_=? and Code_='仓库'", corp);
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_) values (?,'仓库')", corp);
        HttpClient client = TestProgram.signedIn();
        // Here the search text is the supplier code rather than a name, and the pattern again
        // accepts either S2H row, so a wrong pick is reported by the count below.
        String link = pick(client, "TFrmTranAB.appendStep1", "S2H1", "TFrmTranAB\\.appendHead\\?code=S2H\\d");
        String tbNo = follow(client, link);
        assertEquals(1, TestProgram.number("select count(*) from trana2h where CorpNo_=? and TBNo_=? and SupCode_='S2H1'",
                corp, tbNo));
    }

    @Test
    void requisitionIsMadeForTheDepartmentChosen() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from s_dept where CorpNo_=? and Code_ like 'D2H%'", corp);
        TestProgram.sql("insert into s_dept (CorpNo_,Code_,Name_) values (?,'D2H1','采购二部')", corp);
        HttpClient client = TestProgram.signedIn();
        // the requisition page reads the department under deptCode
        String link = pick(client, "FrmTranFA.appendStep1", "采购二部", "FrmTranFA\\.appendHead\\?deptCode=D2H1");
        String tbNo = follow(client, link);
        // Requisition heads use snake_case columns (corp_no_, tb_no_, dept_code_), unlike the two
        // bill tables above.
        assertEquals(1, TestProgram.number("select count(*) from t_tranfa_h where corp_no_=? and tb_no_=? and dept_code_='D2H1'",
                corp, tbNo));
    }
}
