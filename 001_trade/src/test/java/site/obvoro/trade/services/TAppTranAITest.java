/*
 * Drives the retail-return services by string service ids through ServiceSign and checks stock and
 * bill rows. Setup creates customer C611, member card V611 linked to it, and part P611 with no
 * partstock row. append saves a two-unit return of P611 and asserts the save succeeded before
 * handing back the assigned number. Tests then call update_status with Status_ 1 and check stock,
 * the refusal of a second confirmation, a service item that must not move stock, and a cash return
 * refused for lacking settlement.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.TestProgram;

/** Retail returns by the service ids the return page uses: a member's return takes effect once and puts the goods back in stock. */
class TAppTranAITest {
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void memberAndPart() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='C611'", corp);
        TestProgram.sql("delete from vipcard where CorpNo_=? and Code_='V611'", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='P611'", corp);
        // Removing P611's stock row makes the expected stock after the return equal its Num_ 2.
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_='P611'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesMode_,Discount_) values (?,'C611','门店散客',1,1)", corp);
        // The card is active (Status_ 1) and points at C611, the customer the return is written
        // for.
        TestProgram.sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Status_) values (?,'V611','赵会员','C611',1)", corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_) values (?,'P611','雨伞','折叠','把',25)",
                corp);
    }

    /**
     * No TBNo_ or It_ is sent; TOriAmount_ 50 is Num_ 2 times OriUP_ 25. The assert inside means a
     * failed save stops the calling test here.
     */
    private String append(int payType) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_", new Datetime()).setValue("CusCode_", "C611").setValue("CardNo_", "V611")
                .setValue("WHCode_", "仓库").setValue("Status_", 0).setValue("PayType_", payType).setValue("TOriAmount_", 50);
        dataIn.append().setValue("PartCode_", "P611").setValue("Desc_", "雨伞").setValue("Unit_", "把")
                .setValue("CWCode_", "仓库").setValue("Num_", 2).setValue("OriUP_", 25).setValue("OriAmount_", 50)
                .setValue("Discount_", 1);
        ServiceSign svr = new ServiceSign("TAppTranAI.append").callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("TBNo_");
    }

    @Test
    void returnTakesEffectOnceAndPutsStockBack() throws Exception {
        String tbNo = append(1);
        assertTrue(tbNo.startsWith("AI"), tbNo);
        ServiceSign effect = new ServiceSign("TAppTranAI.update_status").callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertTrue(effect.isOk(), effect.message());
        // 2 because setup removed the stock row and the return added its two units.
        assertEquals(2, TestProgram.number("select Stock_ from partstock where CorpNo_=? and Code_='P611'", TestProgram.CORP));

        // Confirming the same bill a second time is refused with the duplicate-confirmation
        // message.
        ServiceSign again = new ServiceSign("TAppTranAI.update_status").callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertFalse(again.isOk());
        assertEquals("不可以重复确认单据！", again.message());
    }

    @Test
    void returnOfAServiceItemLeavesStockAlone() throws Exception {
        // The service part's code is written in braces; its old rows are cleared so the checks
        // below see only this bill.
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='{S611}'", TestProgram.CORP);
        TestProgram.sql("delete from partstock where CorpNo_=? and Code_='{S611}'", TestProgram.CORP);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_,ListUP_) values (?,'{S611}','安装费','次',10)", TestProgram.CORP);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_", new Datetime()).setValue("CusCode_", "C611").setValue("CardNo_", "V611")
                .setValue("WHCode_", "仓库").setValue("Status_", 0).setValue("PayType_", 1).setValue("TOriAmount_", 10);
        // This line sends no Discount_, unlike append.
        dataIn.append().setValue("PartCode_", "{S611}").setValue("Desc_", "安装费").setValue("Unit_", "次")
                .setValue("CWCode_", "仓库").setValue("Num_", 1).setValue("OriUP_", 10).setValue("OriAmount_", 10);
        ServiceSign svr = new ServiceSign("TAppTranAI.append").callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        ServiceSign effect = new ServiceSign("TAppTranAI.update_status").callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertTrue(effect.isOk(), effect.message());
        // Counts partstock rows for {S611} with nonzero stock; 0 means the effect either wrote no
        // row or left it at zero.
        assertEquals(0, TestProgram.number("select count(*) from partstock where CorpNo_=? and Code_='{S611}' and Stock_<>0",
                TestProgram.CORP));
        // The bill total in TranB2H stays the 10 sent in the head.
        assertEquals(10, TestProgram.number("select TOriAmount_ from TranB2H where CorpNo_=? and TBNo_=?", TestProgram.CORP, tbNo));
    }

    @Test
    void cashReturnWithoutSettlementIsRefused() throws Exception {
        // With PayType_ 0 the save still succeeds, since append asserts it; the refusal comes only
        // at update_status.
        String tbNo = append(0);
        ServiceSign effect = new ServiceSign("TAppTranAI.update_status").callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertFalse(effect.isOk());
        assertEquals("当前零售单为现金交易方式，必须进行结账，且结账金额与零售金额需一致", effect.message());
        // The expected 0 shows the refused effect left P611 without stock.
        assertEquals(0, TestProgram.number("select Stock_ from partstock where CorpNo_=? and Code_='P611'", TestProgram.CORP));
    }
}
