/*
 * Service exception for a supplier code that cannot be found; the code is put into its message.
 */
package site.obvoro.common.scm.bo;

import cn.cerc.db.core.ServiceException;

/**
 * 厂商不存在时抛出
 */
public class SupNotFindException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String code) {
        super(String.format("厂商代码 %s 不存在", code));
    }
}
