/*
 * A code-name field that shows a person's name. getText prefers the record's name column and falls
 * back to looking up the stored code in UserList when that column is empty.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;

import site.obvoro.common.cache.UserList;

/**
 * 人员栏位：保存人员代码，显示其姓名；记录中没有姓名时从用户表取得
 */
public class UserField extends CodeNameField {

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, 4);
        setNameField(nameField);
    }

    @Override
    public String getText(DataRow record) {
        // A null record yields empty text and no lookup.
        if (record == null)
            return "";
        String text = record.getString(getNameField());
        if (!"".equals(text))
            return text;
        return UserList.getName(record.getString(getField()));
    }

}
