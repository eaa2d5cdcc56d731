/*
 * Item picker: search reads partinfo through the inherited open helper, matching code, name or
 * spec, with a condition on Used_. The grid shows code, name, spec and unit.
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
 * 选择商品：页面脚本 showProductDialog 在对话框中打开本页，点选一行时取其商品编号与品名
 */
@Webform(module = "TOrd", name = "选择商品", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectPartInfo extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        return open("partinfo", "CorpNo_", searchText, new String[] { "Code_", "Desc_", "Spec_" },
                where -> where.lt("Used_", 2));
    }

    @Override
    protected void initColumns(DataGrid grid) {
        new StringField(grid, "商品编号", "Code_", 5);
        new StringField(grid, "品名", "Desc_", 8);
        new StringField(grid, "规格", "Spec_", 6);
        // Unit_ is displayed but is not one of the searched columns.
        new StringField(grid, "单位", "Unit_", 3);
    }

}
