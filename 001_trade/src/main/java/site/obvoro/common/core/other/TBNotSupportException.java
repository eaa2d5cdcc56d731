package site.obvoro.common.core.other;

import cn.cerc.db.core.ServiceException;

/** The bill type is not handled by the job that was asked for. */
public class TBNotSupportException extends ServiceException {
    private static final long serialVersionUID = 1L;

    /**
     * tb is the type's code, shown in the message as given.
     */
    public TBNotSupportException(String tb) {
        super(String.format("不支持的单据类别 %s", tb));
    }

}
