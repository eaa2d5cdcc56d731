/*
 * Bank picker: search reads the bankinfo table through the inherited open helper, matching code
 * and name. The grid shows those two columns.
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
 * 选择银行
 */
@Webform(module = "TOrd", name = "选择银行", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectBankInfo extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // The empty callback adds no extra condition beyond those open applies for CorpNo_ and the
        // search text.
        return open("bankinfo", "CorpNo_", searchText, new String[] { "Code_", "Name_" }, where -> {
        });
    }

    @Override
    protected void initColumns(DataGrid grid) {
        // Width 4 for the code and 8 for the name, the same layout as the account picker.
        new StringField(grid, "银行代码", "Code_", 4);
        new StringField(grid, "银行名称", "Name_", 8);
    }

}
