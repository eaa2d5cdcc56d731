/*
 * A form that only adds the search CSS class; the saving of conditions comes from the buffer in
 * UIAbstractForm.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 查询表单：其条件可保存于缓存
 */
public class UIFormSearch extends UIAbstractForm {

    public UIFormSearch(UIComponent owner) {
        super(owner);
        setCssClass("search");
    }

}
