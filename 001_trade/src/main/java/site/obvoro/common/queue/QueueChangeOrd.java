package site.obvoro.common.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.queue.data.ChangeOrdEntity;

/**
 * After sales orders of a company were finished, reopened or cancelled, works out again the
 * number of its sales orders that still wait to be produced and shipped (orders with a line left
 * open), and keeps it in Redis (key of BufferType.getKanBan, QueueChangeOrd and the company;
 * field need_schedule_) for the sales board.
 */
public class QueueChangeOrd extends AbstractObjectQueue<ChangeOrdEntity> {

    @Override
    public boolean execute(IHandle handle, ChangeOrdEntity entity) {
        String corpNo = handle.getCorpNo();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(distinct h.TBNo_) as Num_ from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // Only OD orders in Status_ 1 count, and only with a line not finished and not fully
        // shipped. An order with several such lines counts once.
        query.add("where h.CorpNo_=%s and h.TB_='OD' and h.Status_=1", SqlWhere.quote(corpNo));
        query.add("and b.Finish_=0 and b.Num_>b.OutNum_");
        query.openReadonly();
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, QueueChangeOrd.class.getSimpleName(), corpNo);
        try (Redis redis = new Redis()) {
            // The count is stored as text, and each run replaces the field.
            redis.hset(key, "need_schedule_", String.valueOf(query.getInt("Num_")));
        }
        return true;
    }

}
