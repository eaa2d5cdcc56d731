/*
 * Runs a phone-only shipment scan for retail orders, and on a desktop it only shows a notice to
 * use a phone. execute_phone takes an order number, checks it through the checkTBNo service, and
 * on success redirects to scan with the number as the tbNo query parameter. scan can first send a
 * serial number to the scan service, then downloads the order lines and splits them into a pending
 * grid and a scanned grid. deleteScan calls the deleteScan service for one part, stores the result
 * text under "msg" in the same "FrmFurnitureBE.scan" user buffer that scan uses, and redirects
 * back to scan. scan shows that message once and then clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 出货扫描
 *
 */
@Webform(module = "TRetail", name = "出货扫描(家具)", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmFurnitureBE extends CustomForm {

    /**
     * Desktop entry: shows the same notice as a toolbar help line and as the page message, and
     * builds no input form.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("出货扫描(家具)");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("出货扫描(家具)暂不支持在电脑上使用，请使用手机操作！");
        jspPage.setMessage("出货扫描(家具)暂不支持在电脑上使用，请使用手机操作！");
        return jspPage;
    }


    /**
     * Serves both the first display and the search post, and the presence of the submit request
     * parameter tells them apart.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("出货扫描(家具)");

        // Keyed by user code and form name; try-with-resources closes the buffer on every return,
        // including the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmFurnitureBE")) {
            jspPage.addScriptFile("js/retail/FrmFurnitureBE.js");
            jspPage.addCssFile("css/TFrmProSearch-phone-1.css");
            jspPage.addScriptCode(html -> html.print("page_init();"));

            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            UIForm acform = new UIForm(box1);
            acform.setAction("FrmFurnitureBE");
            acform.setId("form1");

            String tbNo = jspPage.getValue(buff, "TBNo_");

            Block104 line1 = new Block104(acform);
            line1.getInput().setId("TBNo_");
            line1.getInput().setName("TBNo_");
            line1.getInput().setValue(tbNo);
            line1.getInput().setAutofocus(true);
            line1.getInput().setPlaceholder("请输入零售单号");
            line1.getSubmit().setName("submit");
            // The button's name "submit" is the request parameter checked below, so a plain page
            // load never calls a service.
            line1.getSubmit().setValue("search");

            Block901 card2 = new Block901(box1);
            card2.addLine("请您先输入零售单号点击搜索，或点击输入框前方的扫一扫图标，打开相机扫零售单的条码");
            card2.addLine("注意：");
            card2.addLine("1、扫描仅允许检查生效的零售单，不支持草稿单扫描");
            card2.addLine("2、撤销已经生效的零售单，系统将清空该零售单的扫描记录");

            String submit = this.getRequest().getParameter("submit");
            // No submit parameter means the page is only being opened, so just the input form and
            // the help card are returned.
            if (submit == null) {
                return jspPage;
            }

            // Only an empty string is rejected here, and any other value is passed to the service
            // for validation.
            if ("".equals(tbNo)) {
                jspPage.setMessage("零售单号不允许为空");
                return jspPage;
            }

            // On failure the user stays on this page with the service's message, and the order
            // number stays in the input.
            ServiceSign svr = TradeServices.SvrFurnitureBE.checkTBNo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // scan reads the number back under the name tbNo, so this parameter name and the
            // getValue key there must stay matched.
            return new RedirectPage(this, "FrmFurnitureBE.scan?tbNo=" + tbNo);
        }

    }

    /**
     * Shows the scan detail for one order, records a scan first when the form was submitted, then
     * lists the order lines.
     */
    public IPage scan() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmFurnitureBE", "出货扫描(家具)");
        header.setPageTitle("扫描明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击搜索框输入商品序列号进行查询");

        UIFooter footer = jspPage.getFooter();
        // Runs the scanBarcode() script function from the page script added below.
        footer.addButton("扫描", "javascript:scanBarcode()");

        // Uses the same buffer key as deleteScan, which is how the delete result message reaches
        // this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmFurnitureBE.scan")) {
            jspPage.addScriptFile("js/retail/FrmFurnitureBE.js");
            jspPage.addCssFile("css/TFrmProSearch-phone-1.css");

            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            UIForm acform = new UIForm(box1);
            acform.setAction("FrmFurnitureBE.scan");
            acform.setId("form1");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String serialNumber = jspPage.getValue(buff, "SerialNumber_");

            Block104 line1 = new Block104(acform);
            line1.getInput().setId("SerialNumber_");
            line1.getInput().setName("SerialNumber_");
            line1.getInput().setValue(serialNumber);
            line1.getInput().setAutofocus(true);
            line1.getInput().setPlaceholder("请扫描或输入商品序列号");
            line1.getSubmit().setName("submit");
            line1.getSubmit().setValue("search");
            line1.getSubmit().setText("确定");

            String submit = getRequest().getParameter("submit");
            // A scan is recorded only on a form post. A success or warning sound is queued to
            // match the service result.
            if (submit != null) {
                ServiceSign svr = TradeServices.SvrFurnitureBE.scan
                        .callLocal(this, DataRow.of("SerialNumber_", serialNumber, "TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                } else {
                    jspPage.setMessage("扫描成功！");
                    jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                    buff.setValue("success", false);
                }
            }

            // download runs on every request, after any scan above, so the grids already include a
            // scan made in this request. If it fails, its message replaces the scan message and no
            // grids are built.
            ServiceSign svr = TradeServices.SvrFurnitureBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataSet dataSet1 = new DataSet();
            DataSet dataSet2 = new DataSet();

            // 未扫完的商品放入待扫描列表，已扫过的商品放入已扫描列表
            dataOut.first();
            // Example: with Num_ 5, CheckNum 0 puts the row only in pending, CheckNum 2 puts it in
            // both lists, and CheckNum 5 or more puts it only in scanned.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("CheckNum") < dataOut.getDouble("Num_")) {
                    dataSet1.append().copyRecord(dataOut.current());

                    if (dataOut.getDouble("CheckNum") > 0) {
                        dataSet2.append().copyRecord(dataOut.current());
                    }
                } else {
                    dataSet2.append().copyRecord(dataOut.current());
                }
            }
            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText("<b>待扫描商品：</b>");
            DataGrid grid1 = new DataGrid(jspPage.getContent());
            grid1.setDataSet(dataSet1);
            ItField it = new ItField(grid1);
            DescSpecField col1 = new DescSpecField(grid1, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid1, "单位", "Unit_", 4);
            DoubleField col3 = new DoubleField(grid1, "总数量", "Num_");
            // NotFNum_ is taken as delivered by the download service and is not computed in this
            // method.
            DoubleField col4 = new DoubleField(grid1, "未扫数量", "NotFNum_");
            grid1.addLine().addItem(it, col1, col2);
            grid1.addLine().addItem(col3, col4).setTable(true);

            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText("<b>已扫描商品：</b>");
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);
            ItField it2 = new ItField(grid2);
            DescSpecField col5 = new DescSpecField(grid2, "品名规格", "PartCode_");
            col5.setShortName("");
            StringField col6 = new StringField(grid2, "单位", "Unit_", 4);
            DoubleField col7 = new DoubleField(grid2, "总数量", "Num_");
            DoubleField col8 = new DoubleField(grid2, "已扫数量", "CheckNum");

            OperaField opera = new OperaField(grid2);
            opera.setShortName("");
            opera.setValue("删除扫描");
            // Each scanned row gets a delete link that carries the current order number as beNo
            // and that row's PartCode_ as partCode.
            opera.createUrl((record, url) -> {
                url.setSite("FrmFurnitureBE.deleteScan");
                url.putParam("beNo", tbNo);
                url.putParam("partCode", record.getString("PartCode_"));
            });

            grid2.addLine().addItem(it2, col5, col6, opera);
            grid2.addLine().addItem(col7, col8).setTable(true);

            // 本页面提示
            String msg = jspPage.getValue(buff, "msg");
            // The message left by deleteScan is shown once and then cleared, so a reload does not
            // repeat it. It also replaces any message set earlier in this request.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Removes the scan records of one part on one order through the deleteScan service, then
     * returns to the scan page.
     */
    public IPage deleteScan() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmFurnitureBE.scan")) {
            String partCode = this.getRequest().getParameter("partCode");
            String beNo = getRequest().getParameter("beNo");

            ServiceSign svr = TradeServices.SvrFurnitureBE.deleteScan
                    .callLocal(this, DataRow.of("BENo_", beNo, "PartCode_", partCode));
            // The result is buffered rather than shown here because the response is a redirect. It
            // is either a fixed success text or the service's failure message.
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            // The redirect carries no tbNo parameter, so scan depends on jspPage.getValue with its
            // buffer to obtain the order number.
            return new RedirectPage(this, "FrmFurnitureBE.scan");
        }
    }

    /**
     * Routes the requested function id through the default dispatch of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
