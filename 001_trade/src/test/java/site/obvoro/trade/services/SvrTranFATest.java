/*
 * Runs the requisition service through its life cycle against the database. Each test starts with
 * empty requisition header and body tables and one supplier, S001. draft() creates a header with
 * appendHead and then fills it with modify: one line of 10 units at 2, amount 20. status() and
 * download() wrap updateStatus and download so the tests read as steps. After the bill is made
 * effective, the tests check that confirming again, modifying, deleting a line and undoing are
 * refused. They also check that receipts on the linked purchase-order line add up until the
 * requisition line closes.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/** Requisitions (FA): filled in, made effective, linked to a purchase order whose receipts close them. */
class SvrTranFATest {
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void clean() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        // Header and body rows are both cleared for the company, so each draft starts alone.
        // supinfo is rebuilt so that sup_name_ reads back as 南方供应.
        TestProgram.sql("delete from t_tranfa_h where corp_no_=?", corp);
        TestProgram.sql("delete from t_tranfa_b where corp_no_=?", corp);
        TestProgram.sql("delete from supinfo where CorpNo_=?", corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,ShortName_) values (?,'S001','南方供应')", corp);
    }

    private String draft() {
        // appendHead creates only the header and returns its number in tb_no_. The lines come from
        // the modify call that follows.
        ServiceSign svr = TradeServices.SvrTranFA.appendHead.callLocal(handle,
                DataRow.of("dept_code_", "D01", "wh_code_", "仓库", "sup_code_", "S001"));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("tb_no_");
        DataSet dataIn = new DataSet();
        // modify receives the head fields again, together with tb_no_.
        dataIn.head().setValue("tb_no_", tbNo).setValue("wh_code_", "仓库").setValue("sup_code_", "S001")
                .setValue("dept_code_", "D01");
        // Line it_ 1 (10 at 2, amount 20) is the line that the later tests delete, link and
        // receive against. The expected sum_num_ of 10 comes from this single line.
        dataIn.append().setValue("it_", 1).setValue("part_code_", "P001").setValue("desc_", "钢笔").setValue("num_", 10)
                .setValue("ori_up_", 2).setValue("ori_amount_", 20);
        svr = TradeServices.SvrTranFA.modify.callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        return tbNo;
    }

    private ServiceSign status(String tbNo, int status) {
        // Status 1 makes the requisition effective and status 0 undoes that, as the tests use
        // them.
        return TradeServices.SvrTranFA.updateStatus.callLocal(handle, DataRow.of("tb_no_", tbNo, "status_", status));
    }

    private DataSet download(String tbNo) {
        return TradeServices.SvrTranFA.download.callLocal(handle, DataRow.of("tb_no_", tbNo)).dataOut();
    }

    @Test
    void requisitionIsFilledInAndMadeEffectiveOnce() {
        String tbNo = draft();
        // Numbers from appendHead are expected to start with FA.
        assertTrue(tbNo.startsWith("FA"), tbNo);
        ServiceSign svr = status(tbNo, 1);
        assertTrue(svr.isOk(), svr.message());
        DataSet bill = download(tbNo);
        // Download returns the header with Status_, the supplier name looked up from S001 and the
        // summed quantity, plus one row per line.
        assertEquals(1, bill.head().getInt("Status_"));
        assertEquals("南方供应", bill.head().getString("sup_name_"));
        assertEquals(10, bill.head().getDouble("sum_num_"), 0.001);
        assertEquals(1, bill.size());
        // Body fields come back under other names than modify took: part_code_ is read here as
        // PartCode_.
        assertEquals("P001", bill.getString("PartCode_"));

        // A second status 1 on the same bill is refused, so a bill is made effective only once.
        ServiceSign again = status(tbNo, 1);
        assertFalse(again.isOk());
        assertTrue(again.message().contains("不允许重复生效"), again.message());
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("tb_no_", tbNo);
        // Once the bill is effective, even a modify that carries nothing but tb_no_ is refused.
        ServiceSign modify = TradeServices.SvrTranFA.modify.callLocal(handle, dataIn);
        assertFalse(modify.isOk());
        assertTrue(modify.message().contains("不允许修改"), modify.message());
    }

    @Test
    void lineOfAnEffectiveRequisitionIsNotDeleted() {
        String tbNo = draft();
        assertTrue(status(tbNo, 1).isOk());
        ServiceSign svr = TradeServices.SvrTranFA.deleteBody.callLocal(handle, DataRow.of("tb_no_", tbNo, "it_", 1));
        assertFalse(svr.isOk());
        DataSet bill = download(tbNo);
        assertEquals(1, bill.size());
        assertEquals(10, bill.head().getDouble("sum_num_"), 0.001);
    }

    @Test
    void receiptsOfTheLinkedOrderCloseTheLine() {
        String tbNo = draft();
        DataSet link = new DataSet();
        link.append().setValue("tb_no_", tbNo).setValue("it_", 1).setValue("obj_type_", 0)
                .setValue("obj_no_", "DA2612009").setValue("obj_it_", 1);
        ServiceSign draftLink = TradeServices.SvrTranFA.batchUpdateObj.callLocal(handle, link);
        // Linking is refused while the bill is still a draft, and the same link passes once the
        // bill is effective.
        assertFalse(draftLink.isOk());
        assertTrue(draftLink.message().contains("未生效"), draftLink.message());

        assertTrue(status(tbNo, 1).isOk());
        assertTrue(TradeServices.SvrTranFA.batchUpdateObj.callLocal(handle, link).isOk());
        assertTrue(TradeServices.SvrTranFA.updateReceiveNum
                .callLocal(handle, DataRow.of("TBNo_", "DA2612009", "It_", 1, "Num_", 4)).isOk());
        // 4 of 10 received leaves the line open with finish_ 0.
        assertEquals(4, download(tbNo).getDouble("receive_num_"), 0.001);
        assertEquals(0, download(tbNo).getInt("finish_"), "still open");
        // The second report adds 6 to the 4 already recorded, giving 10. That equals num_ and
        // closes the line with finish_ 1, so receipts are summed rather than replaced.
        TradeServices.SvrTranFA.updateReceiveNum.callLocal(handle, DataRow.of("TBNo_", "DA2612009", "It_", 1, "Num_", 6));
        assertEquals(10, download(tbNo).getDouble("receive_num_"), 0.001);
        assertEquals(1, download(tbNo).getInt("finish_"), "closed");

        // Status 0 is refused once the line has been linked to an order.
        ServiceSign undo = status(tbNo, 0);
        assertFalse(undo.isOk(), "a line that became an order cannot be undone");
        assertTrue(undo.message().contains("不允许撤消"), undo.message());
    }
}
