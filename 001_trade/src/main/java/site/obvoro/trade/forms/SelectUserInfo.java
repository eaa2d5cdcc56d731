/*
 * User picker: search reads the user entity table through the inherited open helper, matching
 * code, name or mobile, and lists only enabled users. The grid shows those three columns.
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

import site.obvoro.common.admin.entity.UserInfoEntity;

/**
 * 选择人员：页面脚本 showUserDialog、showsalesmanDialog 在对话框中打开本页，点选一行时取本帐套启用中的用户的代码与姓名
 */
@Webform(module = "TOrd", name = "选择人员", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectUserInfo extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // The Enabled_ condition is always added, so a disabled user cannot be picked even by
        // exact code.
        return open(UserInfoEntity.TABLE, "CorpNo_", searchText, new String[] { "Code_", "Name_", "Mobile_" },
                where -> where.eq("Enabled_", true));
    }

    @Override
    protected void initColumns(DataGrid grid) {
        new StringField(grid, "人员代码", "Code_", 4);
        new StringField(grid, "姓名", "Name_", 6);
        // Mobile_ is both searched and shown, so a user can be found by phone.
        new StringField(grid, "手机", "Mobile_", 5);
    }

}
