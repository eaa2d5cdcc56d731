/*
 * Calls one service address over HTTP three ways. A signed-in client must get the C3S1 customer
 * row. A client with no session must get 401 and no customer data. TAppTranBE.download must answer
 * 404. The customer row is laid down once before the test runs.
 */
package site.obvoro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;

/** The service interfaces' addresses: /services/Svc.method of an API service, for signed-in callers only. */
class ServicesAddressTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
        // Deleting first lets the insert succeed even if an earlier test class left a C3S1 row in
        // the shared database.
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C3S1'", TestProgram.CORP);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,'C3S1','接口客户','接口',0)",
                TestProgram.CORP);
    }

    @Test
    void apiServiceAnswersSignedInCallersOnly() throws Exception {
        String data = "{\"head\":{\"Code_\":\"C3S1\"}}";
        // The request data goes in the form field dataIn as a JSON DataSet whose head holds only
        // the customer code.
        HttpResponse<String> answer = TestProgram.post(TestProgram.signedIn(), "/services/TAppCusInfo.getCusInfo", "dataIn", data);
        assertEquals(200, answer.statusCode(), answer.body());
        DataSet dataOut = new DataSet().setJson(answer.body());
        assertTrue(dataOut.isOk() && dataOut.locate("Code_", "C3S1"), answer.body());
        assertEquals("接口客户", dataOut.getString("Name_"));

        // A fresh cookie jar carries no session cookie, so this call is made as an anonymous
        // caller.
        HttpClient stranger = TestProgram.client();
        HttpResponse<String> refused = TestProgram.post(stranger, "/services/TAppCusInfo.getCusInfo", "dataIn", data);
        assertEquals(401, refused.statusCode());
        // The refusal must still parse as a DataSet that reports failure, and it must not echo the
        // customer code.
        assertTrue(!refused.body().contains("C3S1") && new DataSet().setJson(refused.body()).isFail(), refused.body());

        // a service (or a method) that no interface of the addresses names is not served
        assertEquals(404, TestProgram.post(TestProgram.signedIn(), "/services/TAppTranBE.download", "dataIn", "{}").statusCode());
    }
}
