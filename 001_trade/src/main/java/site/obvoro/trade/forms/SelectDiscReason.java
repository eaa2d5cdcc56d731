/*
 * Discount-reason picker: search reads t_disc_reason through the inherited open helper, matching
 * only Subject_. The picked value comes from that same column, and the grid shows it alone.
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
 * 选择优惠原因：页面脚本 showTempPrefererntialDialog 在对话框中打开本页，点选一行时取本帐套登记过的优惠原因
 * （t_disc_reason，临时优惠时由 TAppCoupon.append 登记）
 */
@Webform(module = "TOrd", name = "选择优惠原因", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectDiscReason extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // Subject_ is the only searched column, and the empty callback adds no condition of its
        // own.
        return open("t_disc_reason", "CorpNo_", searchText, new String[] { "Subject_" }, where -> {
        });
    }

    @Override
    protected String getCodeField() {
        // The picked value is taken from Subject_, since this table is searched and shown only by
        // subject.
        return "Subject_";
    }

    @Override
    protected void initColumns(DataGrid grid) {
        // A single column with width 12 fills the grid.
        new StringField(grid, "优惠原因", "Subject_", 12);
    }

}
