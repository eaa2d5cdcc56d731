/*
 * Checks bills that the services open through TBFactory's stores: online purchase bills (DE),
 * online orders (OE) imported into a sales order, and a purchase order (DA) whose supplier is
 * changed. Before each test, the customer, two suppliers, part and any bills left by earlier runs
 * are removed and recreated. The helper lines builds one line of 5 at 30, so most head totals
 * follow from 5 × 30 = 150. Results are read back through service downloads or directly from the
 * bill tables.
 */
package site.obvoro.trade.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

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
 * Bills that the services open through TBFactory's stores: online purchase bills of a customer company (DE), online
 * orders (OE) imported into a sales order, and a purchase order (DA) whose supplier is changed.
 */
class OnlineBillStoresTest {
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @BeforeEach
    void rows() throws Exception {
        handle = TestProgram.handle();
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_='H5C4'", corp);
        TestProgram.sql("delete from supinfo where CorpNo_=? and Code_ in ('H5S4','H5S5')", corp);
        TestProgram.sql("delete from partinfo where CorpNo_=? and Code_='H5P4'", corp);
        TestProgram.sql("delete from trandeh where CorpNo_=? and CusCode_='H5C4'", corp);
        TestProgram.sql("delete from ordh where CorpNo_=? and CusCode_='H5C4'", corp);
        TestProgram.sql("delete from purh where CorpNo_=? and TBNo_='DAH5002'", corp);
        TestProgram.sql("delete from purb where CorpNo_=? and TBNo_='DAH5002'", corp);
        // VineCorp_ 990015 links the customer to a company, so a bill opened with CusCorpNo_
        // 990015 can be found as customer H5C4.
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_,Currency_,Discount_,SalesCode_) "
                + "values (?,'H5C4','南湖茶庄有限公司','南湖茶庄','990015','CNY',1,?)", corp, TestProgram.USER);
        TestProgram.sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,Currency_) values "
                + "(?,'H5S4','青山茶厂','青山茶厂','CNY'),(?,'H5S5','绿水茶厂','绿水茶厂','CNY')", corp, corp);
        TestProgram.sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Used_) values (?,'H5P4','绿茶','250克','罐',1)", corp);
    }

    /**
     * Builds modify input for the given bill: one line of part H5P4, 5 at 30 with discount 1,
     * which comes to 150.
     */
    private static DataSet lines(String tbNo) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        dataIn.append().setValue("PartCode_", "H5P4").setValue("Num_", 5).setValue("GoodUP_", 30).setValue("Discount_", 1)
                .setValue("OriUP_", 30).setValue("Remark_", "明前");
        return dataIn;
    }

    @Test
    void onlinePurchaseBillOfACustomerCompanyIsAppendedAndSaved() throws Exception {
        // Opened by the customer's company number and an operator code rather than by customer
        // code.
        ServiceSign append = TradeServices.TAppTranDE.append.callLocal(handle,
                DataRow.of("CusCorpNo_", "990015", "operator_", "990015a"));
        assertTrue(append.isOk(), append.message());
        String tbNo = append.dataOut().head().getString("TBNo_");
        // The service assigns the number, and it should start with DE.
        assertTrue(tbNo.startsWith("DE"), tbNo);
        ServiceSign modify = TradeServices.TAppTranDE.modify.callLocal(handle, lines(tbNo));
        assertTrue(modify.isOk(), modify.message());

        DataSet bill = TradeServices.TAppTranDE.download.callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals("H5C4", bill.head().getString("CusCode_"));
        assertEquals("990015a", bill.head().getString("AppUser_"));
        // The head total is worked out from the line: 5 × 30 = 150.
        assertEquals(150, bill.head().getDouble("TOriAmount_"));
        assertEquals(5, bill.getDouble("Num_"));
    }

    @Test
    void deletedLineLeavesTheHeadTotalOfTheOthers() throws Exception {
        String tbNo = TradeServices.TAppTranDE.append.callLocal(handle, DataRow.of("CusCode_", "H5C4")).dataOut().head()
                .getString("TBNo_");
        DataSet lines = lines(tbNo);
        // A second line of 2 at 5 (10) is added, so the total before the delete is 150 + 10 = 160.
        lines.append().setValue("PartCode_", "H5P4").setValue("Num_", 2).setValue("OriUP_", 5);
        assertTrue(TradeServices.TAppTranDE.modify.callLocal(handle, lines).isOk());
        ServiceSign delete = TradeServices.TAppTranDE.deleteBody.callLocal(handle, DataRow.of("TBNo_", tbNo, "It_", 1));
        assertTrue(delete.isOk(), delete.message());
        assertEquals(10, TestProgram.number("select TOriAmount_ from trandeh where CorpNo_=? and TBNo_=?", TestProgram.CORP, tbNo));
    }

    @Test
    void copiedPartAlreadyInTheBillAddsOnlyItsOwnAmount() throws Exception {
        String[] tbNo = new String[2];
        for (int i = 0; i < 2; i++) {
            tbNo[i] = TradeServices.TAppTranDE.append.callLocal(handle, DataRow.of("CusCode_", "H5C4")).dataOut().head()
                    .getString("TBNo_");
            assertTrue(TradeServices.TAppTranDE.modify.callLocal(handle, lines(tbNo[i])).isOk());
        }
        // Called by its service name as a string; it copies bill 0 into bill 1, and both start
        // with the same line.
        ServiceSign copy = new ServiceSign("TAppTranDE.copyTicket").callLocal(handle,
                DataRow.of("srcTB", "DE", "srcTBNo", tbNo[0], "targetTB", "DE", "targetTBNo", tbNo[1]));
        assertTrue(copy.isOk(), copy.message());
        // 150 + 150 = 300, and a single Num_ of 10 (5 + 5) shows that the copied line joined the
        // existing line for the part instead of adding a second one.
        assertEquals(300, TestProgram.number("select TOriAmount_ from trandeh where CorpNo_=? and TBNo_=?", TestProgram.CORP, tbNo[1]));
        assertEquals(10, TestProgram.number("select Num_ from trandeb where CorpNo_=? and TBNo_=?", TestProgram.CORP, tbNo[1]));
    }

    @Test
    void onlineOrderFromItsPageIsImportedIntoASalesOrderWithItsQuantities() throws Exception {
        HttpClient client = TestProgram.signedIn();
        // The page answers with a redirect; the new bill number is read from its Location header.
        String location = TestProgram.get(client, "/forms/TFrmTranOE.appendHead?code=H5C4").headers()
                .firstValue("Location").orElse("");
        assertTrue(location.contains("TFrmTranOE.modify?tbNo=DE"), location);
        // Adding 5, the length of "tbNo=", gives the number that follows it.
        String oeNo = location.substring(location.indexOf("tbNo=") + 5);
        ServiceSign modify = TradeServices.TAppTranOE.modify.callLocal(handle, lines(oeNo));
        assertTrue(modify.isOk(), modify.message());
        // the import notifies the orderer's company: user codes of the program begin with their company code
        TestProgram.sql("update trandeh set AppUser_='99001501' where CorpNo_=? and TBNo_=?", TestProgram.CORP, oeNo);
        // Makes the online order effective, so the sales order page can list it for import.
        ServiceSign effect = TradeServices.TAppTranOE.updateStatus1.callLocal(handle, DataRow.of("TBNo_", oeNo));
        assertTrue(effect.isOk(), effect.message());

        location = TestProgram.get(client, "/forms/TFrmTranOD.appendHead?code=H5C4").headers().firstValue("Location").orElse("");
        String odNo = location.substring(location.indexOf("tbNo=") + 5);
        // The sales order is opened in the signed-in session first, so the getOEDetail and
        // appendOE requests below act on that order.
        TestProgram.get(client, "/forms/TFrmTranOD.modify?tbNo=" + odNo);
        assertTrue(TestProgram.get(client, "/forms/TFrmTranOD.getOEDetail?tbNo=" + oeNo).body().contains("绿茶"));
        // The import is run only through the session; its effect is checked in ordb below.
        TestProgram.get(client, "/forms/TFrmTranOD.appendOE");
        // The imported line keeps the online order's 5 units and its amount of 150.
        assertEquals(5, TestProgram.number("select Num_ from ordb where CorpNo_=? and TBNo_=? and PartCode_='H5P4'",
                TestProgram.CORP, odNo));
        assertEquals(150, TestProgram.number("select OriAmount_ from ordb where CorpNo_=? and TBNo_=?", TestProgram.CORP, odNo));
    }

    @Test
    void supplierOfAPurchaseOrderIsChanged() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("insert into purh (CorpNo_,TB_,TBNo_,TBDate_,ReceiveDate_,SupCode_,WHCode_,Status_,Currency_,ExRate_,AppUser_) "
                + "values (?,'DA','DAH5002',now(),now(),'H5S4','仓库',0,'CNY',1,?)", corp, TestProgram.USER);
        TestProgram.sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,CWCode_) "
                + "values (?,'DAH5002',1,'H5P4','绿茶','罐',8,20,160,'仓库')", corp);
        // every line of the order, so the order keeps its number (moving some lines to a new order copies their
        // UID_, which the write stand-in inserts as it is)
        DataSet dataIn = new DataSet();
        // Only the new supplier is given; the body lists the order lines to move.
        dataIn.head().setValue("NewSupCode_", "H5S5");
        dataIn.append().setValue("TBNo_", "DAH5002").setValue("It_", 1);
        ServiceSign svr = TradeServices.TAppTranDA.updateSup.callLocal(handle, dataIn);
        assertTrue(svr.isOk(), svr.message());
        // The same order number is still in place, now with supplier H5S5.
        assertEquals(1, TestProgram.number("select count(*) from purh where CorpNo_=? and TBNo_='DAH5002' and SupCode_='H5S5'", corp));
    }
}
