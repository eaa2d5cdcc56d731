/*
 * Supplier field that stores the code and displays the name.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;

/**
 * 供应商栏位：保存供应商代码，显示其名称
 */
public class SupField extends CodeNameField {

    public SupField(UIComponent owner, String name, String codeField, String nameField) {
        // Fixed width of 6; the name shown comes from nameField.
        super(owner, name, codeField, 6);
        setNameField(nameField);
    }

}
