/*
 * Runs the special-customer service against the database. Before each test, two customers, C101
 * and C102, are rebuilt for the test company, both owned by the test user, and the special list is
 * emptied. The tests then drive the append, search, searchCus, updateCusLevel and deleteSpecialCus
 * entries through callLocal. The append helper builds the input shape that appending needs: a head
 * carrying Level_ and one body row per CusCode_. Because of the reset, no test sees special rows
 * that another test left behind.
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

/** The special-customer service through its registry entries, as the page calls it. */
class SvrSpecialCusTest {
    /**
     * A fresh handle is taken in the BeforeEach step, and every service call in the test runs with
     * it.
     */
    private IHandle handle;

    @BeforeAll
    static void start() throws Exception {
        // JUnit runs this once, before any BeforeEach asks the program for a handle or runs SQL.
        TestProgram.start();
    }

    @BeforeEach
    void customers() throws Exception {
        handle = TestProgram.handle();
        // Both tables are cleared for the test company, so row counts start from zero. A customer
        // left on the special list would drop out of searchCus and change the counts there.
        TestProgram.sql("delete from cusinfo where CorpNo_=?", TestProgram.CORP);
        TestProgram.sql("delete from t_special_cus where CorpNo_=?", TestProgram.CORP);
        // SalesCode_ is the test user, whose name the first test expects to read back as
        // SalesName_.
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Mobile_,SalesCode_) values (?,?,?,?,?)",
                TestProgram.CORP, "C101", "东来商行", "13900000101", TestProgram.USER);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Mobile_,SalesCode_) values (?,?,?,?,?)",
                TestProgram.CORP, "C102", "西去贸易", "13900000102", TestProgram.USER);
    }

    /**
     * Level_ sits on the head, so one call puts every listed code at the same level.
     */
    private DataSet append(String level, String... codes) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Level_", level);
        for (String code : codes)
            dataIn.append().setValue("CusCode_", code);
        ServiceSign svr = TradeServices.SvrSpecialCus.append.callLocal(handle, dataIn);
        // The service message becomes the failure text, so a refusal shows its reason.
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut();
    }

    @Test
    void appendedCustomerIsListedAndNoLongerOffered() {
        append("1", "C101");
        // An empty DataRow sets no filter, so the search lists every special customer, here only
        // C101.
        DataSet list = TradeServices.SvrSpecialCus.search.callLocal(handle, new DataRow()).dataOut();
        assertEquals(1, list.size());
        assertEquals("东来商行", list.getString("ShortName_"));
        assertEquals("测试员", list.getString("SalesName_"));

        // searchCus offers the customers not yet on the special list: of C101 and C102, only C102
        // remains.
        DataSet offered = TradeServices.SvrSpecialCus.searchCus.callLocal(handle, new DataRow()).dataOut();
        assertEquals(1, offered.size());
        assertEquals("C102", offered.getString("Code_"));
    }

    @Test
    void searchFiltersByLevelAndText() {
        // The two customers get different levels, 0 and 2, so the level filter has something to
        // tell apart.
        append("0", "C101");
        append("2", "C102");
        // The text 西去 matches only C102's short name, so one row comes back when no level is
        // given.
        DataRow byText = DataRow.of("SearchText_", "西去");
        DataSet found = TradeServices.SvrSpecialCus.search.callLocal(handle, byText).dataOut();
        assertEquals(1, found.size());
        assertEquals("C102", found.getString("CusCode_"));
        // The same text with Level_ 0 finds nothing: the text matches C102, but C102 is at level
        // 2, so both filters must hold.
        DataSet none = TradeServices.SvrSpecialCus.search.callLocal(handle, DataRow.of("SearchText_", "西去", "Level_", "0"))
                .dataOut();
        assertEquals(0, none.size());
    }

    @Test
    void emptyInputAndUnknownCustomerAreRefused() {
        // An input with neither head nor body rows is refused with a fixed message.
        ServiceSign empty = TradeServices.SvrSpecialCus.append.callLocal(handle, new DataSet());
        assertFalse(empty.isOk());
        assertEquals("传入数据为空！", empty.message());

        DataSet dataIn = new DataSet();
        // In updateCusLevel the level travels on each body row, not on the head as it does in
        // append.
        dataIn.append().setValue("CusCode_", "C102").setValue("Level_", "1");
        ServiceSign update = TradeServices.SvrSpecialCus.updateCusLevel.callLocal(handle, dataIn);
        assertFalse(update.isOk());
        // C102 was never appended, so the level change is refused. Only part of the message is
        // checked.
        assertTrue(update.message().contains("还未添加"), update.message());
    }

    @Test
    void levelIsChangedAndCustomerRemoved() {
        append("0", "C101");
        DataSet change = new DataSet();
        change.append().setValue("CusCode_", "C101").setValue("Level_", "2");
        // Level 0 becomes 2, and the search by level 2 finding the row shows that the change was
        // stored.
        assertTrue(TradeServices.SvrSpecialCus.updateCusLevel.callLocal(handle, change).isOk());
        DataSet list = TradeServices.SvrSpecialCus.search.callLocal(handle, DataRow.of("Level_", "2")).dataOut();
        assertEquals(1, list.size());

        DataSet remove = new DataSet();
        remove.append().setValue("CusCode_", "C101");
        assertTrue(TradeServices.SvrSpecialCus.deleteSpecialCus.callLocal(handle, remove).isOk());
        // After the deletion, a search with no filter returns no rows.
        assertEquals(0, TradeServices.SvrSpecialCus.search.callLocal(handle, new DataRow()).dataOut().size());
    }
}
