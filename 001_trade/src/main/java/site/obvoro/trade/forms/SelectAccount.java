/*
 * Account picker: search queries the acctype2 table through the inherited open helper, matching
 * the search text against code and name. initColumns lays out the two columns the dialog grid
 * shows.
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

import site.obvoro.common.finance.entity.Acctype2Entity;

/**
 * 选择会计科目：页面脚本 showAccountEditDialog 在对话框中打开本页，点选一行时取本帐套科目（acctype2）的代码与名称
 */
@Webform(module = "TAcc", name = "选择会计科目", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectAccount extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // The empty callback adds no condition of its own, so only what open applies with the
        // CorpNo_ column and the search text narrows the rows.
        return open(Acctype2Entity.TABLE, "CorpNo_", searchText, new String[] { "Code_", "Name_" }, where -> {
        });
    }

    @Override
    protected void initColumns(DataGrid grid) {
        // The last arguments, 4 and 8, set relative widths, so the name column gets twice the room
        // of the code.
        new StringField(grid, "科目代码", "Code_", 4);
        new StringField(grid, "科目名称", "Name_", 8);
    }

}
