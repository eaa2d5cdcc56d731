/*
 * Base for queues whose items are stored locally but processed on behalf of another account set.
 * pushByCumsumer builds an item through createData, lets the caller fill it, stamps the consumer
 * account set, then appends it locally. Subclasses call asCorp in their execute method to act as
 * that account set.
 */
package site.obvoro.common.csm.queue;

import java.util.function.Consumer;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.security.CustomSession;

/**
 * 交给另一帐套（云仓）处理的队列：资料在本程序的队列中，以该帐套的身份执行
 */
public abstract class AbstractObjectSyncQueue<T extends RemoteSyncQueueData> extends AbstractObjectQueue<T> {

    /** 新建一笔队列资料 */
    protected abstract T createData();

    /**
     * 建立资料、由 init 填写后，交由帐套 corpNo 处理
     */
    public void pushByCumsumer(IHandle handle, String corpNo, Consumer<T> init) {
        T data = createData();
        init.accept(data);
        // The consumer is set after init runs, so init cannot override the target account set.
        data.setConsumerCorpNo(corpNo);
        appendToLocal(handle, data);
    }

    /**
     * 以帐套 corpNo 的身份（沿用原用户）处理的执行环境
     */
    protected static IHandle asCorp(IHandle handle, String corpNo) {
        // The session is copied and only CORP_NO is replaced, so the user and the other properties
        // carry over.
        CustomSession session = new CustomSession(handle.getSession());
        session.setProperty(CustomSession.CORP_NO, corpNo);
        return new Handle(session);
    }
}
