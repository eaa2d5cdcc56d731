/*
 * Lists enabled salespeople for retail performance management. execute builds a page header, a
 * help line and a link to TFrmSalesTotal. It then builds a search form bound to the user's
 * TFrmSalesManage buffer. The submitted form values are copied into a query row, Salesman_ and
 * Enabled_ are forced to true, and the row is sent to the remote user list service. The returned
 * users fill a grid of code and name, role, mobile and QQ. A failed call shows only the service
 * message.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TRetail", name = "零售业绩管理", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TFrmSalesManage extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("零售业绩管理");

        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("业务人员列表");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName("零售商品统计");
        url.setSite("TFrmSalesTotal");

        // The buffer is keyed by user and form name, so each user's last search is kept
        // separately, and it is closed when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSalesManage")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmSalesManage").buffer(buff).dataRow(dataIn).strict(false);
            // The template id is the class simple name plus _execute_search, which gives
            // TFrmSalesManage_execute_search.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(
                    formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = new DataRow();
            // Copying the form's row first and setting the two flags afterwards means a submitted
            // value cannot override the salesman and enabled filters.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Salesman_", true);
            headIn.setValue("Enabled_", true);

            ServiceSign svr = AdminServices.TAppUserInfo.userList.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                // On failure the message is read from the service's dataOut and the grid is never
                // built.
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 输出单据记录
            ItField it = new ItField(grid);

            // The user column shows Code_ and Name_ together, and its empty short name leaves it
            // unlabeled in the phone layout.
            UserField col1 = new UserField(grid, "业务", "Code_", "Name_");
            col1.setShortName("");

            StringField col2 = new StringField(grid, "角色", "RoleName", 6);

            StringField col3 = new StringField(grid, "手机", "Mobile_", 6);

            StringField col4 = new StringField(grid, "QQ", "QQ_", 6);

            // The no-data placeholder and the line layout are only arranged for phone clients. The
            // placeholder appears when the returned set has no rows to show.
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Function codes for this form are dispatched by callDefault, the same as in the other
        // forms.
        return super.callDefault(funcCode);
    }
}
