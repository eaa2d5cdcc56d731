/*
 * Builds the bill-status condition for search forms.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.ssr.form.FormStringField;

/**
 * 查询表单的单据状态条件：-2 全部未作废，0 草稿，1 已生效，-1 已作废（启用签核时由调用者另加 2）
 */
public class StatusField {

    public static FormStringField get(String field) {
        // Options appear in the order they are added.
        return new FormStringField("单据状态", field)
                .toMap("-2", "全部未作废")
                .toMap("0", "草稿")
                .toMap("1", "已生效")
                .toMap("-1", "已作废");
    }

}
