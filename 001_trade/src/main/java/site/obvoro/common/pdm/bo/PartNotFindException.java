/*
 * Service exception for a missing part code. Its message names the code.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.ServiceException;

/**
 * 商品不存在时抛出
 */
public class PartNotFindException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public PartNotFindException(String code) {
        super(String.format("商品编号 %s 不存在", code));
    }
}
