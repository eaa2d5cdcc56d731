/*
 * Shows the operation log of one order as a read-only grid. The manage number is read through a
 * per-user buffer and passed to `SvrOrderHistory.search` as `ManageNo_`; each returned row is
 * shown with its time, user, action and content. Row order comes from the service, and the help
 * text says newest first.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "网单操作记录", group = MenuGroupEnum.管理报表)
@Permission("sell.order.wholesale")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmOrderHistory extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("时间倒序排序");

        // `manageNo` is read through a buffer keyed "FrmOClog" rather than the class name, so it
        // shares its value with any form using that key for the same user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOClog")) {
            String manageNo = jspPage.getValue(buff, "manageNo");
            // An empty number is passed as is; what it returns depends on the service.
            ServiceSign svr = TradeServices.SvrOrderHistory.search.callLocal(this, DataRow.of("ManageNo_", manageNo));
            // On failure only the message is shown, with no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Each field attaches itself to the grid through its constructor, so the references
            // are not kept.
            new ItField(grid);
            new StringField(grid, "时间", "Time_", 5).setAlign("center");
            new StringField(grid, "操作人", "UserName_", 4);
            new StringField(grid, "行为", "Action_", 4);
            new StringField(grid, "操作内容", "Content_", 12);
        }

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
