/*
 * Department picker: search reads the department entity table through the inherited open helper,
 * matching code and name. getParamName renames the parameter that carries the chosen code, and the
 * grid shows code and name.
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

import site.obvoro.common.admin.entity.DeptEntity;

/**
 * 选择部门：选定后以 deptCode 传给 selectTarget（FrmTranFA.appendHead、TFrmTranAG.pushToBR 读取的参数）
 */
@Webform(module = "TPur", name = "选择部门", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectDeptInfo extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // The empty callback adds no condition beyond those open applies for CorpNo_ and the
        // search text.
        return open(DeptEntity.TABLE, "CorpNo_", searchText, new String[] { "Code_", "Name_" }, where -> {
        });
    }

    @Override
    protected String getParamName() {
        // Overriding the name here is what lets the target read the pick under deptCode. Changing
        // it breaks each target that reads that parameter.
        return "deptCode";
    }

    @Override
    protected void initColumns(DataGrid grid) {
        new StringField(grid, "部门代码", "Code_", 4);
        new StringField(grid, "部门名称", "Name_", 8);
    }

}
