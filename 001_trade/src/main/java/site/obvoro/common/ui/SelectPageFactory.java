/*
 * Creates the product selection page for a bill.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;

/**
 * 取得单据的商品选择页面
 */
public class SelectPageFactory {

    /**
     * @param selectId 选择页面的功能，如 TFrmTranOD.selectProduct，其单据修改页面为 TFrmTranOD.modify
     */
    public static SelectPage get(IForm form, String selectId) {
        // Each call makes a new SelectPage.
        return new SelectPage(form, selectId);
    }

}
