package site.obvoro.common.finance.accounting.transfer;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;

/**
 * The transfer of bills to accounting, a module a site may install as a Spring bean. A bill that
 * is transferred already may no longer be cancelled.
 */
public interface ITransferAcc {

    /** True when this transfer handles bills of the given type. */
    boolean isSupport(TBType tb);

    /** True when the receivables of the bill are transferred to accounting already. */
    boolean isToAccAR(IHandle handle, String tbNo);

    /** True when the payables of the bill are transferred to accounting already. */
    boolean isToAccAP(IHandle handle, String tbNo);

    /** True when the month (yyyyMM) is transferred to accounting already. */
    boolean isToAcc(IHandle handle, String ym);

    /** How the bill is transferred. */
    TransferAccData aransferAccData(IHandle handle, String tbNo);

    /** Puts the bill in the queue of bills waiting to be transferred. */
    void sendToAccQueue(IHandle handle, String tbNo, FastDate tbDate, TBType tb, AcSourceDataEntity.TbStateEnum state);

    /** The installed transfer that handles all the given bill types, or null when none is installed. */
    static ITransferAcc getBean(TBType... tbs) {
        // Outside a running Spring context there are no beans to look in.
        if (Application.getContext() == null)
            return null;
        // The first bean that supports every given type wins. With no types given, the first bean
        // found is returned.
        for (ITransferAcc item : Application.getContext().getBeansOfType(ITransferAcc.class).values()) {
            boolean support = true;
            for (TBType tb : tbs)
                support = support && item.isSupport(tb);
            if (support)
                return item;
        }
        return null;
    }

}
