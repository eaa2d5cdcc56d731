package site.obvoro.common.core.other;

import cn.cerc.db.core.ServiceException;

/** The user with this code does not exist in the signed-in company. */
public class UserNotFindException extends ServiceException {
    private static final long serialVersionUID = 1L;

    /**
     * The user code goes into the message as given.
     */
    public UserNotFindException(String userCode) {
        super(String.format("没有找到用户 %s", userCode));
    }

}
