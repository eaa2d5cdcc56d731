package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import site.obvoro.common.core.TBType;

/**
 * Finds the store of a bill type: the Spring bean TranXXStore (bean name tranXXStore) for type XX,
 * given the caller's session.
 */
public class TBFactory {

    public static TBStore getBean(IHandle handle, TBType tb) {
        // Type XX gives bean name tranXXStore. A store bean under any other name is not found for
        // its type.
        String beanName = "tran" + tb.name() + "Store";
        Object bean = Application.findBean(beanName);
        if (!(bean instanceof TBStore))
            throw new RuntimeException(String.format("不支持的单据类别 %s", tb.name()));
        TBStore store = (TBStore) bean;
        // The session is set on the store at every lookup, before it is returned.
        store.setSession(handle.getSession());
        return store;
    }

}
