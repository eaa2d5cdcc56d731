/*
 * Checks importing a supplier's shipment request into a purchase receipt. The test seeds supplier
 * H4S1 linked to company 990002, warehouse 仓库 if it is missing, product H4P4, and a final shipment
 * request SAH401 from 990002 with one line of 3 at 3. Over HTTP it creates a receipt head for
 * H4S1, opens that receipt, lists the importable request lines and copies the one it finds. It
 * then checks that the receipt holds quantity 3 of H4P4.
 */
package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** A receipt (AB) from supplier H4S1, which is company 990002, takes the lines of that company's shipment request SAH401. */
class FrmImpSupSATest {
    private static final String CORP = TestProgram.CORP;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void shipmentRequestLinesAreImportedIntoTheReceipt() throws Exception {
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_='H4S1'", CORP);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_,Currency_) values (?,'H4S1','上游文具','上游文具','990002','CNY')",
                CORP);
        // The insert with NOT EXISTS adds the warehouse only when it is missing, so reruns and
        // other tests do not duplicate it.
        TestProgram.sql("insert into stockcwlist (CorpNo_,Code_) select ?,'仓库' from dual where not exists "
                + "(select * from stockcwlist where CorpNo_=? and Code_='仓库')", CORP, CORP);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='H4P4'", CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Used_) values (?,'H4P4','钢笔','黑色','支',1)", CORP);
        TestProgram.sql("delete from transah where CorpNo_=? and TBNo_='SAH401'", CORP);
        TestProgram.sql("delete from transab where CorpNo_=? and TBNo_='SAH401'", CORP);
        TestProgram.sql("insert into transah (CorpNo_,TBNo_,TBDate_,SupCorpNo_,Status_,Final_) values (?,'SAH401',now(),'990002',1,1)",
                CORP);
        TestProgram.sql("insert into transab (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,Final_) "
                + "values (?,'SAH401',1,'H4P4','钢笔','黑色','支',3,3,9,1)", CORP);
        HttpClient client = TestProgram.signedIn();
        // appendHead answers with a redirect to the new receipt, whose number is read after
        // "tbNo=" in the Location header.
        String modify = TestProgram.get(client, "/forms/TFrmTranAB.appendHead?code=H4S1").headers().firstValue("Location").orElse("");
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        TestProgram.get(client, "/forms/TFrmTranAB.modify?tbNo=" + tbNo);

        String list = TestProgram.get(client, "/forms/FrmImpSupSA.impSupSA?submit=search").body();
        // Each listed line's checkbox value joins the request number, the line number and the
        // product code with backquotes; the same string is posted as products.
        assertTrue(list.contains("value=\"SAH401`1`H4P4\""), list);
        String answer = TestProgram.post(client, "/forms/FrmImpSupSA.copySAToAB", "products", "SAH401`1`H4P4").body();
        // The JSON answer reports one copied line, and the receipt line must then carry the
        // request line's quantity of 3.
        assertTrue(answer.contains("\"num\":1"), answer);
        assertEquals(3, TestProgram.number("select Num_ from trana2b where CorpNo_=? and TBNo_=? and PartCode_='H4P4'", CORP, tbNo));
    }
}
