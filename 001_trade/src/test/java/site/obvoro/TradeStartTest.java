/*
 * Drives the started program over HTTP. An unsigned client is redirected from a page to Login. A
 * wrong password leaves the client unsigned. FrmSpecialCus lists only the customers that have a
 * row in t_special_cus.
 */
package site.obvoro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start, the sign-in stand-in and the first page, through the running program. */
class TradeStartTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void pagesNeedSignIn() throws Exception {
        HttpResponse<String> res = TestProgram.get(TestProgram.client(), "/forms/FrmSpecialCus");
        assertEquals(302, res.statusCode());
        // If the Location header is missing, an empty string is compared instead, so the check
        // fails.
        assertTrue(res.headers().firstValue("Location").orElse("").endsWith("/forms/Login"));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        HttpClient client = TestProgram.client();
        String body = TestProgram.post(client, "/forms/Login", "CorpNo_", TestProgram.CORP, "UserCode_",
                TestProgram.USER, "Password_", "wrong").body();
        // The answer must carry the text "不正确" (incorrect) rather than a signed-in page.
        assertTrue(body.contains("不正确"), body);
        // The same client still has no session, so the page sends it back to sign in.
        assertEquals(302, TestProgram.get(client, "/forms/FrmSpecialCus").statusCode());
    }

    @Test
    void specialCusPageShowsRowsOfItsService() throws Exception {
        // Both tables are emptied for the company, so the page has no rows other than those
        // inserted here.
        TestProgram.sql("delete from cusinfo where CorpNo_=?", TestProgram.CORP);
        TestProgram.sql("delete from t_special_cus where CorpNo_=?", TestProgram.CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Mobile_,SalesCode_) values (?,?,?,?,?)",
                TestProgram.CORP, "C001", "星河商行", "13900000001", TestProgram.USER);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Mobile_,SalesCode_) values (?,?,?,?,?)",
                TestProgram.CORP, "C002", "远山贸易", "13900000002", TestProgram.USER);
        // Only C001 is made special, so C002 stays an ordinary customer and must be absent from
        // the list.
        TestProgram.sql("insert into t_special_cus (CorpNo_,CusCode_,Level_,AppUser_,AppDate_) values (?,?,1,?,now())",
                TestProgram.CORP, "C001", TestProgram.USER);

        // A freshly signed-in client opens the list, which shows the rows its service returns.
        HttpResponse<String> res = TestProgram.get(TestProgram.signedIn(), "/forms/FrmSpecialCus");
        assertEquals(200, res.statusCode(), res.body());
        assertTrue(res.body().contains("星河商行"), res.body());
        assertTrue(!res.body().contains("远山贸易"), "only the special customers are listed");
    }
}
