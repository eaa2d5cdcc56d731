/*
 * Customer picker: search reads cusinfo through the inherited open helper, matching code, full
 * name and short name. A callback adds the active-only and optional sales-mode conditions. The
 * grid shows contact details as well.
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
 * 选择客户：筛选条件 salesMode（缓存中的，或对话框所给的）不为空时只列出该销售模式（0 批发，1 零售）的客户
 */
@Webform(module = "TOrd", name = "选择客户", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectCusInfo extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // The filter is read through getFilter before the query is built, so the callback below
        // captures a fixed value.
        String salesMode = getFilter(buff, "salesMode");
        return open("cusinfo", "CorpNo_", searchText, new String[] { "Code_", "Name_", "ShortName_" }, where -> {
            where.eq("Disable_", false);
            // An empty filter adds no sales-mode condition. A non-empty one must be numeric:
            // Integer.parseInt throws NumberFormatException on text such as "x".
            if (!"".equals(salesMode))
                where.eq("SalesMode_", Integer.parseInt(salesMode));
        });
    }

    @Override
    protected void initColumns(DataGrid grid) {
        new StringField(grid, "客户代码", "Code_", 4);
        new StringField(grid, "客户简称", "ShortName_", 5);
        new StringField(grid, "客户全称", "Name_", 8);
        // Contact, phone and address are shown but are not among the columns searched.
        new StringField(grid, "联系人", "Contact_", 3);
        new StringField(grid, "电话", "Tel1_", 4);
        new StringField(grid, "地址", "Address_", 8);
    }

}
