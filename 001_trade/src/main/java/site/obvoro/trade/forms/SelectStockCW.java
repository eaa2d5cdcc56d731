/*
 * Warehouse picker: search reads StockCWList through the inherited open helper, matching code or
 * remark, and excludes disabled warehouses. SelectPartStock extends this class and relies on both
 * the query and the columns.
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
 * 选择仓别：页面脚本 showPartStockDialog 在对话框中打开本页，点选一行时取本帐套使用中的仓别（StockCWList）代码
 */
@Webform(module = "TPur", name = "选择仓别", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectStockCW extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        return open("StockCWList", "CorpNo_", searchText, new String[] { "Code_", "Remark_" },
                where -> where.eq("Disable_", false));
    }

    @Override
    protected void initColumns(DataGrid grid) {
        // The subclass reads Code_ from each row for its stock lookup. Renaming this column breaks
        // that lookup.
        new StringField(grid, "仓别", "Code_", 4);
        new StringField(grid, "说明", "Remark_", 8);
    }

}
