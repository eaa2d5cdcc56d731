/*
 * Member-card picker: search reads vipcard through the inherited open helper, matching card
 * number, name or phone. When the buffer holds a customer, it also restricts cards to that
 * customer. The parameter carrying the pick is renamed.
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
 * 选择会员：只列出缓存中 cusCode 客户的会员卡，选定后以 cardNo 传给 selectTarget（FrmMarketBE.setCardNo 读取的参数）
 */
@Webform(module = "TRetail", name = "选择会员", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectVipCard extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // The customer comes from the buffer, not from a dialog filter.
        String cusCode = buff.getString("cusCode");
        return open("vipcard", "CorpNo_", searchText, new String[] { "Code_", "Name_", "Phone_" }, where -> {
            // An empty cusCode adds no customer condition, so every card matching the search text
            // is listed.
            if (!"".equals(cusCode))
                where.eq("CusCode_", cusCode);
        });
    }

    @Override
    protected String getParamName() {
        // The picked card number is sent as cardNo, the name the target reads.
        return "cardNo";
    }

    @Override
    protected void initColumns(DataGrid grid) {
        new StringField(grid, "会员卡号", "Code_", 4);
        new StringField(grid, "会员姓名", "Name_", 5);
        new StringField(grid, "电话", "Phone_", 4);
        // The address is shown but not searched.
        new StringField(grid, "地址", "Address_", 8);
    }

}
