/*
 * Calls the card service SvrCardPurTopData locally by its bare id. It then checks the two
 * key/value rows the service returns for purchase heads dated now.
 */
package site.obvoro.trade.kanban.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;

/** A kanban card service, run by its id alone as the board calls it: the suppliers and purchases of the month. */
class SvrCardPurTopDataTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void cardCountsSuppliersAndSumsEffectiveOrdersOfTheMonth() throws Exception {
        String corp = TestProgram.CORP;
        // All of the company's purchase heads are removed, so only the four inserted below count.
        TestProgram.sql("delete from purh where CorpNo_=?", corp);
        String insert = "insert into purh (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,TOriAmount_) values (?,'DA',?,now(),?,?,?)";
        TestProgram.sql(insert, corp, "DA2612101", "S001", 1, 100.2);
        TestProgram.sql(insert, corp, "DA2612102", "S002", 1, 50);
        TestProgram.sql(insert, corp, "DA2612103", "S001", 1, 10);
        TestProgram.sql(insert, corp, "DA2612104", "S003", 0, 999);

        ServiceSign svr = new ServiceSign("SvrCardPurTopData").callLocal(TestProgram.handle());
        assertTrue(svr.isOk(), svr.message());
        DataSet card = svr.dataOut();
        assertEquals(2, card.size());
        assertEquals("供应商数量", card.records().get(0).getString("key_"));
        assertEquals(2, card.records().get(0).getInt("value_"), "drafts are not counted");
        assertEquals("月采购金额", card.records().get(1).getString("key_"));
        // The three orders at status 1 hold 100.2 + 50 + 10 = 160.2, and the expected 161 is that
        // sum rounded up. The status-0 order's 999 is left out, and its supplier S003 is not among
        // the 2 suppliers counted (S001 and S002).
        assertEquals(161, card.records().get(1).getInt("value_"), "the month's amount rounded up");
    }
}
