/*
 * Logistics picker: search reads LogisticsUsed through the inherited open helper, matching name or
 * fast code. Two overrides change the parameter name and the column the picked value is taken
 * from.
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
 * 选择物流公司：本帐套使用中的物流公司（LogisticsUsed），选定后以 logistics 传其名称给 selectTarget
 * （FrmLogisticsQuote.appendHead 读取的参数，物流公司以名称记录）
 */
@Webform(module = "TOrd", name = "选择物流公司", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectLogistics extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // Matching on FastCode_ as well lets the user find a company by its express code, not only
        // by name.
        return open("LogisticsUsed", "CorpNo_", searchText, new String[] { "Name_", "FastCode_" }, where -> {
        });
    }

    @Override
    protected String getParamName() {
        // The picked value is sent under logistics, the name the target reads.
        return "logistics";
    }

    @Override
    protected String getCodeField() {
        // Name_ is returned instead of a code column, because the target records the company by
        // name.
        return "Name_";
    }

    @Override
    protected void initColumns(DataGrid grid) {
        new StringField(grid, "物流公司", "Name_", 8);
        // The fast code is shown beside the name so matches on either column can be told apart.
        new StringField(grid, "快递代码", "FastCode_", 4);
    }

}
