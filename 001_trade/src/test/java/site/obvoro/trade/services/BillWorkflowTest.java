/*
 * Puts bills through the approval workflow and approves them through SvrMyWorkFlow.check, then
 * reads the bill and workflow tables to see what changed. Each test sets up its own workflow
 * switch, rule and bills on top of a shared supplier and part. The first two tests send a purchase
 * order to approval with update_status, so they depend on the DA option and rule being in place
 * first. The third seeds an order change and its open workflow rows directly, and checks that a
 * failed apply leaves the workflow open. Rows are cleared before and after each test, so the tests
 * share no state.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;
import site.obvoro.common.trade.TradeServices;

/**
 * Bills sent to the approval workflow and approved through 我的待签单据 (SvrMyWorkFlow.check): a purchase order with the
 * DA workflow on, and an order change whose applying fails.
 */
class BillWorkflowTest {
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    /**
     * Calls cleanUp before inserting, so rows left by a test that stopped early cannot collide
     * with the supplier and part inserted here.
     */
    @BeforeEach
    void rows() throws Exception {
        handle = TestProgram.handle();
        cleanUp();
        String corp = TestProgram.CORP;
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,Currency_) values (?,'H5S6','白云纸厂','白云纸厂','CNY')", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Used_) values (?,'H5P6','宣纸','四尺','刀',1)", corp);
    }

    /**
     * Deletes every wf_rule of the corporation, not only DA, so a rule left behind cannot route
     * the next test's bill to other approvers.
     */
    @AfterEach
    void cleanUp() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from tboptions where CorpNo_=? and TB_='DA'", corp);
        TestProgram.sql("delete from wf_rule where CorpNo_=?", corp);
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_='H5S6'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='H5P6'", corp);
        // Both bill numbers are cleared from each of the four tables, whichever test used them.
        for (String table : new String[] { "purh", "purb", "wf_flowh", "wf_flowb" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and TBNo_ in ('DAH5006','UOH5006')", corp);
        TestProgram.sql("delete from t_ord_change_h where corp_no_=? and tb_no_='UOH5006'", corp);
        TestProgram.sql("delete from t_ord_change_b where corp_no_=? and tb_no_='UOH5006'", corp);
    }

    /**
     * Approves step 1 of the given bill as the current user, with an agreeing remark in the head
     * and the bill line in the body.
     */
    private ServiceSign approve(String tbNo, String tb) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("IsAgree_", true).setValue("CheckRemark_", "同意");
        dataIn.append().setValue("TBNo_", tbNo).setValue("It_", 1).setValue("TB_", tb);
        return TradeServices.SvrMyWorkFlow.check.callLocal(handle, dataIn);
    }

    @Test
    void purchaseOrderWaitsForItsApproverAndTakesEffectWhenApproved() throws Exception {
        String corp = TestProgram.CORP;
        // Turns the workflow on for DA bills, so sending the order to approval creates workflow
        // rows instead of making the order effective at once.
        TestProgram.sql("insert into tboptions (CorpNo_,TB_,TBName_,WorkFlowEnabled_) values (?,'DA','采购订单',1)", corp);
        // One step, with the test user as its only approver, so the single approval below
        // completes the flow.
        TestProgram.sql("insert into wf_rule (CorpNo_,TB_,It_,Scheme_,Users_) values (?,'DA',1,'WorkflowSchemeByAmount',?)",
                corp, TestProgram.USER);
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,ReceiveDate_,SupCode_,WHCode_,Status_,Currency_,ExRate_,AppUser_) "
                + "values (?,'DA','DAH5006',now(),now(),'H5S6','仓库',0,'CNY',1,?)", corp, TestProgram.USER);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,CWCode_,Approval_) "
                + "values (?,'DAH5006',1,'H5P6','宣纸','刀',10,12,120,'仓库',1)", corp);

        // The order is sent with Status_ 1; with the workflow on, it should be stored as 2 and
        // wait for its approver.
        ServiceSign send = TradeServices.TAppTranDA.update_status.callLocal(handle, DataRow.of("TBNo_", "DAH5006", "Status_", 1));
        assertTrue(send.isOk(), send.message());
        // Status 2 plus one wf_flowb row for the user shows that the order is pending with that
        // user.
        assertEquals(2, TestProgram.number("select Status_ from purh where CorpNo_=? and TBNo_='DAH5006'", corp));
        assertEquals(1, TestProgram.number("select count(*) from wf_flowb where CorpNo_=? and TBNo_='DAH5006' and UserCode_=?", corp,
                TestProgram.USER));

        ServiceSign svr = approve("DAH5006", "DA");
        assertTrue(svr.isOk(), svr.message());
        // After the only step is approved, the order becomes 1 and the workflow head is closed
        // with 1.
        assertEquals(1, TestProgram.number("select Status_ from purh where CorpNo_=? and TBNo_='DAH5006'", corp));
        assertEquals(1, TestProgram.number("select Status_ from wf_flowh where CorpNo_=? and TBNo_='DAH5006'", corp));
    }

    @Test
    void lastStepApprovedBeforeTheFirstLeavesTheOrderWaiting() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("insert into tboptions (CorpNo_,TB_,TBName_,WorkFlowEnabled_) values (?,'DA','采购订单',1)", corp);
        // The same user is listed twice, which gives the rule two steps that both fall to the test
        // user.
        TestProgram.sql("insert into wf_rule (CorpNo_,TB_,It_,Scheme_,Users_) values (?,'DA',1,'WorkflowSchemeByAmount',?)",
                corp, TestProgram.USER + "," + TestProgram.USER);
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,ReceiveDate_,SupCode_,WHCode_,Status_,Currency_,ExRate_,AppUser_) "
                + "values (?,'DA','DAH5006',now(),now(),'H5S6','仓库',0,'CNY',1,?)", corp, TestProgram.USER);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,CWCode_,Approval_) "
                + "values (?,'DAH5006',1,'H5P6','宣纸','刀',10,12,120,'仓库',1)", corp);
        assertTrue(TradeServices.TAppTranDA.update_status.callLocal(handle, DataRow.of("TBNo_", "DAH5006", "Status_", 1)).isOk());

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("IsAgree_", true).setValue("CheckRemark_", "同意");
        // Step 2 is approved while step 1 is still open; check should refuse it.
        dataIn.append().setValue("TBNo_", "DAH5006").setValue("It_", 2).setValue("TB_", "DA");
        assertFalse(TradeServices.SvrMyWorkFlow.check.callLocal(handle, dataIn).isOk());
        // The refusal changes nothing: the order stays at 2 and the workflow head at 0.
        assertEquals(2, TestProgram.number("select Status_ from purh where CorpNo_=? and TBNo_='DAH5006'", corp));
        assertEquals(0, TestProgram.number("select Status_ from wf_flowh where CorpNo_=? and TBNo_='DAH5006'", corp));
    }

    @Test
    void approvalStaysOpenWhenApplyingTheChangeFails() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("insert into t_ord_change_h (corp_no_,tb_,tb_no_,tb_date_,status_,final_) values (?,'UO','UOH5006',now(),2,0)", corp);
        TestProgram.sql("insert into t_ord_change_b (corp_no_,tb_no_,it_,part_code_,order_no_,order_it_,num_,price_) "
                + "values (?,'UOH5006',1,'H5P6','ODH5006',1,3,9)", corp);
        // An open workflow with one step for the test user, so approve can reach the apply of the
        // change.
        TestProgram.sql("insert into wf_flowh (CorpNo_,TB_,TBNo_,Status_,AppUser_) values (?,'UO','UOH5006',0,?)", corp, TestProgram.USER);
        TestProgram.sql("insert into wf_flowb (CorpNo_,TBNo_,It_,UserCode_,Status_) values (?,'UOH5006',1,?,0)", corp, TestProgram.USER);

        ServiceSign svr = approve("UOH5006", "UO");
        // Applying the change fails on the missing order, and the service reports that failure
        // instead of a success.
        assertEquals("销售订单：ODH5006-1 不存在！", svr.message());
        assertEquals(0, TestProgram.number("select Status_ from wf_flowb where CorpNo_=? and TBNo_='UOH5006'", corp));
        assertEquals(0, TestProgram.number("select Status_ from wf_flowh where CorpNo_=? and TBNo_='UOH5006'", corp));
        // A second approval fails the same way, which shows the first attempt did not close the
        // step.
        assertEquals("销售订单：ODH5006-1 不存在！", approve("UOH5006", "UO").message());
    }
}
