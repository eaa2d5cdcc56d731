package site.obvoro.common.core.other;

import cn.cerc.db.core.ServiceException;

/** The bill with this number does not exist for the signed-in company. */
public class TBNoNotFindException extends ServiceException {
    private static final long serialVersionUID = 1L;

    /**
     * tbNo goes into the message as given, null included.
     */
    public TBNoNotFindException(String tbNo) {
        super(String.format("没有找到单据 %s", tbNo));
    }

}
