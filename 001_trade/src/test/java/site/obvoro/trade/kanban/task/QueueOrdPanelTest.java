/*
 * Runs the sales board queue for the test company, polls the board service until the summed data
 * appears, and then checks the figures. Three order heads are seeded: two at status 1 and one at
 * status 0. The queue writes into Redis, and SvrOrdPanel.search reads the same board back.
 */
package site.obvoro.trade.kanban.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import redis.clients.jedis.Jedis;
import site.obvoro.common.core.BufferType;
import site.obvoro.TestProgram;
import site.obvoro.kanban.KanbanQueueData;

/** The sales board: the queue sums the company's orders into Redis, the board's service reads them back. */
class QueueOrdPanelTest {

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void queuedCompanyIsSummedAndReadByTheBoard() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from ordh where CorpNo_=?", corp);
        TestProgram.sql("delete from ordb where CorpNo_=?", corp);
        String head = "insert into ordh (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_,Process_,SumNum_) "
                + "values (?,'OD',?,now(),'C001',?,1,?,?)";
        // The last three arguments fill Status_, Process_ and SumNum_ of the head.
        TestProgram.sql(head, corp, "OD2612901", 1, 0, 5);
        TestProgram.sql(head, corp, "OD2612902", 1, 2, 7);
        TestProgram.sql(head, corp, "OD2612903", 0, 0, 100);
        // The only line, on OD2612901, has nothing sent and is not finished, which matches the one
        // expected wait_send_.
        TestProgram.sql("insert into ordb (CorpNo_,TBNo_,It_,PartCode_,Num_,OutNum_,Finish_) values (?,'OD2612901',1,'P901',5,0,0)",
                corp);

        // the board kept in Redis from an earlier run is dropped, so only this run's sums can be read back
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{"SvrOrdPanel." + corp, "10"}));
        }
        new QueueOrdPanel().appendToLocal(TestProgram.handle(), new KanbanQueueData(corp));
        DataSet board = null;
        // The result is polled up to 100 times, 100 ms apart, for about ten seconds. If cus_type_
        // never shows, the loop ends with the last reply and the assertion below fails, printing
        // its JSON.
        for (int i = 0; i < 100; i++) {
            ServiceSign svr = new ServiceSign("SvrOrdPanel.search").callLocal(TestProgram.handle());
            assertTrue(svr.isOk(), svr.message());
            board = svr.dataOut();
            if (board.head().hasValue("cus_type_"))
                break;
            Thread.sleep(100);
        }
        assertTrue(board.head().hasValue("top_data_"), board.json());
        DataSet top = new DataSet().setJson(board.head().getString("top_data_"));
        assertEquals(1, top.getInt("wait_send_"), top.json());
        DataSet center = new DataSet().setJson(board.head().getString("center_data_"));
        assertEquals(2, center.getInt("total_"), "drafts are not counted");
        // With two orders at status 1, one at Process_ 0 and one at Process_ 2, each rate is
        // expected to be 50.
        assertEquals(50, center.getInt("undone_rate_"));
        assertEquals(50, center.getInt("all_done_rate_"));
        // The weekly series is expected to hold seven rows.
        assertEquals(7, new DataSet().setJson(board.head().getString("order_data_week_")).size());
    }
}
