/*
 * Signals a missing customer through ServiceException, its message built from the code the caller
 * gave.
 */
package site.obvoro.common.crm.bo;

import cn.cerc.db.core.ServiceException;

/**
 * 客户不存在时抛出
 */
public class CusNotFindException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String code) {
        super(String.format("客户代码 %s 不存在", code));
    }
}
