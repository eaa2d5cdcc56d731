/*
 * Complaint-import picker: search reads the complaint table through the inherited open helper,
 * limited by the customer and plan taken from the buffer. Overrides build the target from the
 * buffer's tb value, rename the parameter to tbNo, and take the value from tb_no_.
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

import site.obvoro.common.crm.entity.CustomerComplaintHEntity.HandleStatusEnum;
import site.obvoro.crm.services.SvrTranKS;

/**
 * 导入客诉单：列出缓存中 cusCode 客户、处理方案为 plan_ 且未处理完的客诉单，选定后由单别 tb 的单据页面
 * （TFrmTranOD、TFrmTranAG）的 ksAppendBody 以 tbNo 加入其当前单据
 */
@Webform(module = "TOrd", name = "导入客诉单", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectTranKS extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // cusCode and plan_ are read straight from the buffer rather than through getFilter.
        String cusCode = buff.getString("cusCode");
        String plan = buff.getString("plan_");
        // This table uses lower-case column names, so the company column is named corp_no_ rather
        // than CorpNo_.
        return open(SvrTranKS.TABLE, "corp_no_", searchText, new String[] { "tb_no_", "part_code_", "src_no_" },
                where -> where.eq("cus_code_", cusCode).eq("plan_", plan).neq("handle_status_", HandleStatusEnum.已处理));
    }

    @Override
    protected String getSelectTarget(MemoryBuffer buff) {
        // The target is built from tb: tb "OD" gives "TFrmTranOD.ksAppendBody". An empty tb gives
        // "TFrmTran.ksAppendBody".
        return String.format("TFrmTran%s.ksAppendBody", buff.getString("tb"));
    }

    @Override
    protected String getParamName() {
        // The chosen number is sent as tbNo, the parameter ksAppendBody reads.
        return "tbNo";
    }

    @Override
    protected String getCodeField() {
        // The value is taken from tb_no_, because the table has no Code_ column.
        return "tb_no_";
    }

    @Override
    protected void initColumns(DataGrid grid) {
        new StringField(grid, "客诉单号", "tb_no_", 5);
        new StringField(grid, "来源单号", "src_no_", 5);
        new StringField(grid, "商品编号", "part_code_", 5);
    }

}
