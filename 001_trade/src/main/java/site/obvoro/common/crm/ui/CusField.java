/*
 * Code/name field for customers that opens the customer picker dialog while the field is editable.
 */
package site.obvoro.common.crm.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;
import site.obvoro.common.core.DialogConfig;

/**
 * 客户栏位：保存客户代码，显示客户简称，可开窗选择客户
 */
public class CusField extends CodeNameField {

    /**
     * The code field holds the stored value, nameField supplies the shown text, and the customer
     * dialog is attached on creation.
     */
    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        this.setNameField(nameField);
        this.setDialog(DialogConfig.showCusDialog());
    }

    /** 只读时不开窗选择客户 */
    @Override
    public CusField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        // The dialog is closed only when readonly is turned on; turning it back off does not
        // reopen it.
        if (readonly)
            getDialog().close();
        return this;
    }
}
