/*
 * Area picker: search passes t_base_area and its three level columns to the inherited openLevels
 * helper. The grid shows the single Code_ column that the helper's rows carry.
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
 * 选择地区：页面脚本 showAreaDialog、baseAreaDialogDialog 在对话框中打开本页，点选一行时取行政区域（t_base_area）的省，
 * 或以 -> 相连的省、市、县
 */
@Webform(module = "TOrd", name = "选择地区", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectArea extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // Unlike the other pickers, null is passed where they name the CorpNo_ column.
        return openLevels("t_base_area", null, searchText, "Area1_", "Area2_", "Area3_");
    }

    @Override
    protected void initColumns(DataGrid grid) {
        // Code_ is not one of the three area columns; the grid reads it from the rows that
        // openLevels returns.
        new StringField(grid, "地区", "Code_", 12);
    }

}
