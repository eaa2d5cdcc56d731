/*
 * Reports, for each upstream supplier, how many brands and products it shares with this
 * corporation, and lets the user drill into the brand list. execute reads the counts from a local
 * CRM service and links each count either to shareDetail or to the product search page, passing
 * the row's Code_ as supCode. shareDetail turns that code into the supplier's corporation number
 * and calls a remote CRM service under that corporation, with this corporation as the customer, to
 * list the shared brands.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TLink", name = "上游开放统计", group = MenuGroupEnum.选购菜单)
@Permission("conn.cus.report")
@Component
@Scope("prototype")
public class TSchMgrBrandShare extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("上游开放统计");

        // The local service is run without input; its rows supply SupCode_, Code_, SupName_,
        // BrandNum_ and PartCodeNum_ for the grid.
        LocalService svr = new LocalService(this, CrmServices.TAppCusShareBrand.GetNum_BrandAndPartCode.id());
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, "帐套代码", "SupCode_", 6);
        SupField col2 = new SupField(grid, "供应商简称", "Code_", "SupName_");
        DoubleField colBrandNum = new DoubleField(grid, "品牌数", "BrandNum_");
        // Both count columns link with supCode set to Code_, the parameter that shareDetail reads.
        colBrandNum.createUrl((record, url) -> {
            url.setSite("TSchMgrBrandShare.shareDetail");
            url.putParam("supCode", record.getString("Code_"));
        });
        DoubleField colPartNum = new DoubleField(grid, "商品数", "PartCodeNum_");
        colPartNum.createUrl((record, url) -> {
            url.setSite("TFrmProSearch");
            url.putParam("supCode", record.getString("Code_"));
        });
        // On phones each row spans three lines; other clients keep the columns as declared.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, colBrandNum).setTable(true);
            grid.addLine().addItem(colPartNum).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("上游开放统计");

        // An empty result still shows the empty grid, now with an explanatory message.
        if (dataOut.size() == 0)
            jspPage.setMessage("很遗憾，您的上游没有与任何上游建立连接关系！");

        return jspPage;
    }

    public IPage shareDetail() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchMgrBrandShare", "上游开放统计");
        header.setPageTitle("上游开放品牌");

        // 上游供应商代码
        String supCode = getRequest().getParameter("supCode");
        // The two calls check supCode against null and against the empty string, with the same
        // message for both, before any lookup.
        DataValidateException.stopRun("上游供应商代码不允许为空！", null, supCode);
        DataValidateException.stopRun("上游供应商代码不允许为空！", "", supCode);

        // Maps the supplier code as used in this corporation to the supplier's own corporation
        // number, which selects the target of the remote call.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);

        // The remote call runs against the supplier's corporation, and CusCorpNo_ tells it which
        // customer's shared brands to return.
        ServiceSign sign = CrmServices.TAppCusShareBrand.GetSupBrands.callRemote(new RemoteToken(this, supCorpNo),
                // 本机构为客户
                DataRow.of("CusCorpNo_", getCorpNo()));
        // On failure only the header and the service message are shown.
        if (sign.isFail()) {
            jspPage.setMessage(sign.message());
            return jspPage;
        }
        DataSet dataOut = sign.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, "开放品牌", "Brand_", 6);
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("上游开放品牌");
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
