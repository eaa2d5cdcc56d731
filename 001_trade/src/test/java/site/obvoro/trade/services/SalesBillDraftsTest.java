/*
 * Sets up two identical draft sales bills, BCH5301 and BCH5302, at Status_ 0 for customer H5C3,
 * each with one line of 3 bookmarks at 2, and checks merging and the shipping re-check. Before
 * each test the rows of bill numbers starting BCH53 are deleted from tranb1h, tranb1b and
 * inspection, and the customer and parts H5P3 and {03} are recreated.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Draft sales bills before they take effect: merged drafts (FrmMergeBC) and the shipping re-check (TWebTranBCConfig). */
class SalesBillDraftsTest {
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void drafts() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='H5C3'", corp);
        // {03} is the part code of the temporary discount line the re-check test adds.
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_ in ('H5P3','{03}')", corp);
        for (String table : new String[] { "tranb1h", "tranb1b", "inspection" })
            TestProgram.sql("delete from " + table + " where CorpNo_=? and TBNo_ like 'BCH53%'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values (?,'H5C3','北湖书店有限公司','北湖书店')", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,'H5P3','书签','铜质','枚'),(?,'{03}','临时优惠','','')",
                corp, corp);
        for (String tbNo : new String[] { "BCH5301", "BCH5302" }) {
            // Heads start as drafts with TOriAmount_ 0.
            TestProgram.sql("insert into tranb1h (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,RecCode_,WHCode_,Status_,TOriAmount_,AppUser_) "
                    + "values (?,'BC',?,now(),'H5C3','H5C3','仓库',0,0,?)", corp, tbNo, TestProgram.USER);
            TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,CWCode_) "
                    + "values (?,?,1,'H5P3','书签','枚',3,2,6,'仓库')", corp, tbNo);
        }
    }

    @Test
    void mergedDraftsKeepOneLinePerPartAndTakeEffect() throws Exception {
        // The head names the bill that keeps the lines; each appended row names a bill to merge
        // into it through MergeTBNo.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", "BCH5301");
        dataIn.append().setValue("MergeTBNo", "BCH5302");
        ServiceSign merge = TradeServices.TAppTranBC.mergeBC.callLocal(handle, dataIn);
        assertTrue(merge.isOk(), merge.message());
        // The same part from both bills ends up as one line of 3 + 3 = 6, and the merged bill is
        // left at Status_ -1.
        assertEquals(1, TestProgram.number("select count(*) from tranb1b where CorpNo_=? and TBNo_='BCH5301'", TestProgram.CORP));
        assertEquals(6, TestProgram.number("select Num_ from tranb1b where CorpNo_=? and TBNo_='BCH5301'", TestProgram.CORP));
        assertEquals(-1, TestProgram.number("select Status_ from tranb1h where CorpNo_=? and TBNo_='BCH5302'", TestProgram.CORP));

        ServiceSign effect = TradeServices.TAppTranBC.update_status.callLocal(handle,
                DataRow.of("TBNo_", "BCH5301", "Status_", 1));
        assertTrue(effect.isOk(), effect.message());
        // The head was inserted with TOriAmount_ 0, so the 12 (6 at 2) is computed when the bill
        // takes effect.
        assertEquals(12, TestProgram.number("select TOriAmount_ from tranb1h where CorpNo_=? and TBNo_='BCH5301'", TestProgram.CORP));
    }

    @Test
    void recheckLeavesOutTheTemporaryDiscountLine() throws Exception {
        String corp = TestProgram.CORP;
        // A discount line of 1 at -1 added to the first bill.
        TestProgram.sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,OriAmount_,CWCode_) "
                + "values (?,'BCH5301',2,'{03}','临时优惠',1,-1,-1,'仓库')", corp);
        TestProgram.sql("insert into inspection (CorpNo_,TBNo_,It_,PartCode_,Num_,CheckNum_) values "
                + "(?,'BCH5301',1,'H5P3',3,3),(?,'BCH5301',2,'{03}',1,0)", corp, corp);
        // tbNos is a comma-separated list; it is sent here with a trailing comma.
        ServiceSign svr = TradeServices.TAppTranBC.checkBCUpdateStatus1.callLocal(handle, DataRow.of("tbNos", "BCH5301,"));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(1, TestProgram.number("select Status_ from tranb1h where CorpNo_=? and TBNo_='BCH5301'", corp));

        TestProgram.sql("insert into inspection (CorpNo_,TBNo_,It_,PartCode_,Num_,CheckNum_) values (?,'BCH5302',1,'H5P3',3,2)", corp);
        ServiceSign unscanned = TradeServices.TAppTranBC.checkBCUpdateStatus1.callLocal(handle, DataRow.of("tbNos", "BCH5302"));
        assertEquals("单据 BCH5302 第 1 笔尚未复检完成", unscanned.message());
    }
}
