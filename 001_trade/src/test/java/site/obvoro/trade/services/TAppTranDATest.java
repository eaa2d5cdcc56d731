/*
 * Exercises the purchase order service on a wiped corp. Setup deletes all suppliers, parts, stock
 * rows, and purchase heads and lines for the test corp, then adds supplier S001 and two pens, P001
 * and P002. order() builds the input, append() saves it and returns the number, and setStatus()
 * makes a bill effective through a sign built from the service name. One test follows a bill
 * through append, modify, effect and download. The others check the rules guarding each step:
 * confirmed bills, approved lines, supplier moves, pay type, repeated parts and unknown status
 * values. One test runs under corp 222019 to check a line remark built from production list rows.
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

/** Purchase orders through their service: append, add a line, make effective, download, change the supplier of a line. */
class TAppTranDATest {
    /**
     * Called by service name rather than through the TradeServices registry.
     */
    private static final ServiceSign UPDATE_STATUS = new ServiceSign("TAppTranDA.update_status");
    private static final ServiceSign DELETE_DETAIL = new ServiceSign("TAppTranDA.deleteDetail");
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void goods() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        // Unlike the other setups, this deletes every row of these tables for the corp, not just
        // this class's codes, so the counts below see only this test's rows.
        for (String table : new String[] { "supinfo", "partinfo", "partstock", "purh", "purb" })
            TestProgram.sql("delete from " + table + " where CorpNo_=?", corp);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,ShortName_) values (?,'S001','南方供应')", corp);
        for (String code : new String[] { "P001", "P002" }) {
            TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,'钢笔',?,'支')", corp,
                    code, code);
            // Each part also gets an empty stock row.
            TestProgram.sql("insert into partstock (CorpNo_,Code_) values (?,?)", corp, code);
        }
    }

    /**
     * Each given part becomes a line of 10 at 2.5, marked approved, with no OriAmount_. The head
     * has an empty TBNo_, pay type 1 and supplier S001. Giving a part twice makes duplicate lines,
     * which effect refuses.
     */
    private DataSet order(String... parts) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", "").setValue("TB_", "DA").setValue("SupCode_", "S001").setValue("PayType_", 1)
                .setValue("WHCode_", "仓库");
        for (String part : parts)
            dataIn.append().setValue("PartCode_", part).setValue("Desc_", "钢笔").setValue("Unit_", "支")
                    .setValue("Num_", 10).setValue("OriUP_", 2.5).setValue("Approval_", true);
        return dataIn;
    }

    private String append(String... parts) {
        ServiceSign svr = TradeServices.TAppTranDA.append.callLocal(handle, order(parts));
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("TBNo_");
    }

    /**
     * Status 1 makes the bill effective; 5 is not an accepted status and is refused.
     */
    private ServiceSign setStatus(String tbNo, int status) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo).setValue("Status_", status);
        return UPDATE_STATUS.callLocal(handle, dataIn);
    }

    @Test
    void orderIsAddedExtendedMadeEffectiveAndDownloaded() {
        String tbNo = append("P001");
        assertTrue(tbNo.startsWith("DA"), tbNo);

        DataSet change = order("P001", "P002");
        change.head().setValue("TBNo_", tbNo);
        change.records().get(0).setValue("It_", 1);
        change.records().get(1).setValue("It_", 2).setValue("Num_", 4);
        ServiceSign modify = TradeServices.TAppTranDA.modify.callLocal(handle, change);
        assertTrue(modify.isOk(), modify.message());

        ServiceSign effect = setStatus(tbNo, 1);
        assertTrue(effect.isOk(), effect.message());

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        ServiceSign download = TradeServices.TAppTranDA.download.callLocal(handle, dataIn);
        assertTrue(download.isOk(), download.message());
        DataSet bill = download.dataOut();
        assertEquals(1, bill.head().getInt("Status_"));
        assertEquals("南方供应", bill.head().getString("SupName_"));
        assertEquals(35, bill.head().getDouble("TOriAmount_"), 0.001);
        assertEquals(2, bill.size());
        assertEquals(25, bill.records().get(0).getDouble("OriAmount_"), 0.001, "making effective reckons num x price");
    }

    @Test
    void confirmedOrderKeepsItsLines() throws Exception {
        String tbNo = append("P001", "P002");
        assertTrue(setStatus(tbNo, 1).isOk());
        ServiceSign svr = DELETE_DETAIL.callLocal(handle, DataRow.of("TBNo_", tbNo, "It_", 2));
        assertFalse(svr.isOk());
        assertEquals(2, TestProgram.number("select count(*) from purb where CorpNo_=? and TBNo_=?", TestProgram.CORP, tbNo));
    }

    @Test
    void linesGivenAnotherSupplierMoveToANewOrder() throws Exception {
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,ShortName_) values (?,'S002','北方供应')", TestProgram.CORP);
        String tbNo = append("P001", "P002");
        // Clears approval on both lines, since a move of supplier is refused for approved lines,
        // as approvedLineKeepsItsSupplier shows.
        TestProgram.sql("update purb set Approval_=0 where CorpNo_=? and TBNo_=?", TestProgram.CORP, tbNo);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("NewSupCode_", "S002");
        dataIn.append().setValue("TBNo_", tbNo).setValue("It_", 2);
        ServiceSign svr = TradeServices.TAppTranDA.updateSup.callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        // The new bill number is read from the data rows of the result rather than its head.
        String newNo = svr.dataOut().getString("TBNo_");
        String corp = TestProgram.CORP;
        // The new order has supplier S002 and holds P002, while the old order keeps one line.
        assertEquals(1, TestProgram.number("select count(*) from purh where CorpNo_=? and TBNo_=? and SupCode_='S002'", corp, newNo));
        assertEquals(1, TestProgram.number("select count(*) from purb where CorpNo_=? and TBNo_=? and PartCode_='P002'", corp, newNo));
        assertEquals(1, TestProgram.number("select count(*) from purb where CorpNo_=? and TBNo_=?", corp, tbNo));
    }

    @Test
    void approvedLineKeepsItsSupplier() throws Exception {
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,ShortName_) values (?,'S002','北方供应')", TestProgram.CORP);
        // The lines keep the approval set by order(), so the move is refused with a message about
        // approval, and both lines remain.
        String tbNo = append("P001", "P002");
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("NewSupCode_", "S002");
        dataIn.append().setValue("TBNo_", tbNo).setValue("It_", 2);
        ServiceSign svr = TradeServices.TAppTranDA.updateSup.callLocal(handle, dataIn);
        assertFalse(svr.isOk());
        assertTrue(svr.message().contains("已经审核"), svr.message());
        assertEquals(2, TestProgram.number("select count(*) from purb where CorpNo_=? and TBNo_=?", TestProgram.CORP, tbNo));
    }

    @Test
    void company222019NotesEachLineWithTheQuantityOfItsOwnPart() throws Exception {
        // Uses corp 222019 with its own seeded rows. The head's ManageNo_ A/B and MakeNo_ MK01
        // link the lines to makelistb rows, one for each part.
        String corp = "222019";
        for (String table : new String[] { "purh", "purb", "makelistb" })
            TestProgram.sql("delete from " + table + " where CorpNo_=?", corp);
        TestProgram.sql("insert into purh (CorpNo_,TBNo_,SupCode_,ManageNo_,MakeNo_) values (?,'DAM001','S001','A/B','MK01')", corp);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Num_,Approval_) values (?,'DAM001',1,'P001',10,1),"
                + "(?,'DAM001',2,'P002',4,1)", corp, corp);
        TestProgram.sql("insert into makelistb (CorpNo_,OrdNo_,PartCode_,Remark_) values (?,'MK01','P001','x`3'),"
                + "(?,'MK01','P002','x`5')", corp, corp);
        DataSet dataIn = new DataSet();
        dataIn.append().setValue("TBNo_", "DAM001").setValue("It_", 1);
        dataIn.append().setValue("TBNo_", "DAM001").setValue("It_", 2);
        // The handle is built for corp 222019 so the service reads these rows rather than the
        // default corp's.
        ServiceSign svr = TradeServices.TAppTranDA.mergeDetail.callLocal(TestProgram.handle(corp, TestProgram.USER), dataIn);
        assertTrue(svr.isOk(), svr.message());
        assertEquals(1, TestProgram.number("select count(*) from purb where CorpNo_=? and TBNo_='DAM001' and PartCode_='P002' "
                + "and Remark_='B,数量:5.0'", corp));
    }

    @Test
    void appendRefusesOtherPayTypeAndEffectiveBill() {
        // Pay type 2 is refused, and so is a bill sent in already effective through Final_.
        DataSet payType = order("P001");
        payType.head().setValue("PayType_", 2);
        ServiceSign svr = TradeServices.TAppTranDA.append.callLocal(handle, payType);
        assertFalse(svr.isOk());
        assertTrue(svr.message().contains("只支持月结"), svr.message());

        DataSet effective = order("P001");
        effective.head().setValue("Final_", true);
        svr = TradeServices.TAppTranDA.append.callLocal(handle, effective);
        assertFalse(svr.isOk());
        assertTrue(svr.message().contains("不能保存已生效"), svr.message());
    }

    @Test
    void effectRefusesRepeatedPartsSecondConfirmAndUnknownStatus() {
        // An order with P001 twice saves, but making it effective is refused because of the
        // repeated part.
        ServiceSign twice = setStatus(append("P001", "P001"), 1);
        assertFalse(twice.isOk());
        assertTrue(twice.message().contains("重复商品"), twice.message());

        String tbNo = append("P001");
        assertTrue(setStatus(tbNo, 1).isOk());
        ServiceSign again = setStatus(tbNo, 1);
        assertFalse(again.isOk());
        assertTrue(again.message().contains("不可以重复确认"), again.message());

        // Sending a modify for the confirmed bill is refused, whatever its lines.
        DataSet change = order("P002");
        change.head().setValue("TBNo_", tbNo);
        ServiceSign modify = TradeServices.TAppTranDA.modify.callLocal(handle, change);
        assertFalse(modify.isOk());
        assertTrue(modify.message().contains("已确认的单据不可以进行修改"), modify.message());

        ServiceSign wrong = setStatus(tbNo, 5);
        assertFalse(wrong.isOk());
        assertTrue(wrong.message().contains("错误的调用方式"), wrong.message());
    }
}
