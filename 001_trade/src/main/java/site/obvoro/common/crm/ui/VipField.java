/*
 * Code/name field for members, with no picker dialog attached.
 */
package site.obvoro.common.crm.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;

/**
 * 会员栏位：保存会员卡号，显示会员名称
 */
public class VipField extends CodeNameField {

    /**
     * The code field stores the card number and nameField supplies the shown name.
     */
    public VipField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        this.setNameField(nameField);
    }
}
