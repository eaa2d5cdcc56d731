/*
 * A search form whose readAll returns the pressed button, or null when none was pressed.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;

/**
 * 横向排列的查询表单
 */
public class UIFormHorizontal extends UIFormSearch {

    public UIFormHorizontal(UIComponent owner) {
        super(owner);
    }

    /**
     * 读取查询条件，返回按下的查询按钮，未提交时为 null
     */
    public ButtonField readAll() {
        return readFields();
    }

}
