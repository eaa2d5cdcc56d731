/*
 * Customer-type picker: search passes cusinfo and its CusType_ column to the inherited openLevels
 * helper. The grid shows the resulting Code_ value.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 选择客户类别：页面脚本 showCusTypeDialog 在对话框中打开本页，点选一行时取本帐套客户资料所用的客户类别
 */
@Webform(module = "TOrd", name = "选择客户类别", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectCusType extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // Only CusType_ is passed, so each row holds one type value with no deeper levels.
        return openLevels("cusinfo", "CorpNo_", searchText, "CusType_");
    }

    @Override
    protected void initColumns(DataGrid grid) {
        // Code_ is the column carried by openLevels' rows, not a cusinfo column.
        new StringField(grid, "客户类别", "Code_", 8);
    }

}
