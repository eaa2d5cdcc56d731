/*
 * Supplier picker: search reads supinfo through the inherited open helper, matching code, full
 * name or short name, and excludes disabled suppliers. The grid shows contact details too.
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
 * 选择供应商
 */
@Webform(module = "TPur", name = "选择供应商", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectSupInfo extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // Only active suppliers are listed, whatever the search text.
        return open("supinfo", "CorpNo_", searchText, new String[] { "Code_", "Name_", "ShortName_" },
                where -> where.eq("Disable_", false));
    }

    @Override
    protected void initColumns(DataGrid grid) {
        // Contact, phone and address are shown but not searched, so typing a phone number finds
        // nothing.
        new StringField(grid, "供应商代码", "Code_", 4);
        new StringField(grid, "供应商简称", "ShortName_", 5);
        new StringField(grid, "供应商全称", "Name_", 8);
        new StringField(grid, "联系人", "Contact_", 3);
        new StringField(grid, "电话", "Tel1_", 4);
        new StringField(grid, "地址", "Address_", 8);
    }

}
