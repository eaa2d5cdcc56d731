package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.trade.report.TranABCustomReport;
import site.obvoro.trade.report.TranABReport;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        // If the detail lookup fails, the service message is exported as a PDF instead of the
        // report.
        if (svr.exec("TBNo_", tbNo)) {
            // Only a non-empty reportRptHead replaces the company name printed in the header.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport export = new TranABReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        // Returns null because the PDF has already been written to the response.
        return null;
    }

    public void printCustomPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranABCustomReport export = new TranABCustomReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public IPage sendPrint() {
        // Two buffers: one carries the print job to FrmSendPrint, the other carries error messages
        // back to the modify page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String status = getRequest().getParameter("status");
            // 单号
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
            // Status "0" is the draft stage; the checks below only run for drafts, confirmed
            // documents go straight to printing.
            if ("0".equals(status)) {
                // 如有启用单据防篡改，则不允许在草稿阶段打印
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                }

                LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                svr.dataIn().head().setValue("TB_", TBType.AB.name());
                if (!svr.exec()) {
                    // Errors are left in the modify page's buffer because every failure redirects
                    // there for display.
                    buff1.setValue("msg", svr.message());
                    return new RedirectPage(this, url);
                }
                if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                }
            }
            // 获取导出的类名
            String printClassName = getRequest().getParameter("printClassName");
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.AB.name());
            buff.setValue("tableName", "TranA2H");
            buff.setValue("lastUrl", url);
            // 获取导出的形式
            String printLabel = getRequest().getParameter("printLabel");
            if (!Utils.isEmpty(printLabel)) {
                buff.setValue("printLabel", printLabel);
            } else {
                buff.setValue("printLabel", "");
            }
            // 如果是打印送货明细
            if ("TRptTranOPDetail".equals(printClassName)) {
                // Detail printing needs at least one checked row; with none, the user is sent back
                // to the detail page.
                String[] checkBox = getRequest().getParameterValues("checkBoxName");
                if (checkBox == null || checkBox.length == 0) {
                    buff1.setValue("msg", "请先勾选需要打印的明细");
                    return new RedirectPage(this, "TFrmTranAB.prodayDetail");
                }
                StringBuilder uids = new StringBuilder();
                for (String uid : checkBox) {
                    uids.append(uid).append(",");
                }
                // Joins the selected UIDs with commas and drops the trailing comma, e.g. ["3","7"]
                // -> "3,7".
                buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name is used as a JSON key whose value is the request type; if
            // printClassName is missing, this put gets a null field name.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 条码打印：组装打印参数后转到发送打印页
    public IPage sendPrintBarcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String type = getRequest().getParameter("type");

            // "idCode" selects inner box labels with type idCode1; anything else, including no
            // type, falls back to outer box labels with idCode3.
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            //接口里面的json参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            // The class name is read back from the buffer so the JSON key always matches the class
            // chosen above.
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", getRequest().getParameter("class"));
            // The code list is sent with a "List:" prefix; the raw value is also kept in
            // codeAndNum.
            params.put("code", "List:" + getRequest().getParameter("code"));

            buff.setValue("params", params.toString());

            //返回重定向的url
            buff.setValue("lastUrl", "TFrmTranAB.printPartBarCode");
            //参数
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        // 重定向到发送打印服务
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("条码扫描");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("通过条码扫描添加入库产品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.scanBarcode")) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");

            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // num comes from the request or buffer and is written into script source, so it
                // must be escaped before interpolation.
                html.println("page_main('%s');", escapeJsString(num));
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranAB.scanGoods");
            form.setId("form1");

            StringField col2 = new StringField(form, "条码", "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));

            StringField col3 = new StringField(form, "入库", "num1");
            col3.setHtmType("radio").setValue("1");

            StringField col4 = new StringField(form, "退回", "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after being shown so it does not reappear on the next
            // refresh.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 警告声音
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                // Sound flags are reset once used so each scan result plays only one time.
                buff.setValue("warn", false);
            }

            // 成功提示音
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.scanBarcode")) {
            // Quantity defaults to 1 when num is empty or not a number; the radio buttons submit 1
            // for stock-in and -1 for return.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode)) {
                    throw new DataValidateException("条码不允许为空！");
                }
                appendToAB(num, barcode);
                buff.setValue("msg", "扫描成功！");
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }
        }
        // Post/redirect/get: the result travels through the shared buffer and the scan page shows
        // it and plays a sound once.
        return new RedirectPage(this, "TFrmTranAB.scanBarcode");
    }

    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");

        UIFooter footer = jspPage.getFooter();

        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("扫描：通过扫描增加防伪码");
            help.addLine("退回：通过扫描减少防伪码");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");

            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // Same escaping as the barcode page: num lands inside a quoted JS argument.
                html.println("page_init('%s');", escapeJsString(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAB.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");

            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);

            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("PartCode_", partCode);
            svr.dataIn().head().setValue("Sort_", true);
            // On service failure the page returns early with a warning, so no form fields past
            // this point are built.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 指定帐套专用：外箱箱码
            if ("212025".equals(getCorpNo())) {
                new StringField(form, "外箱箱码", "OutBoxCode_").setOnclick("this.select()");
            }
            StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
            col1.setOnclick("this.select()");
            // With no scanned rows the "last scanned" box is cleared so an old code from the
            // buffer is not shown against an empty list.
            if (dataOut.eof()) {
                buff.setValue("SecurityCode_", "");
            }

            StringField col = new StringField(form, "上次扫描", "ABLastSecurityCode");
            col.setReadonly(true);
            form.current().setValue(col.getField(), jspPage.getValue(buff, "SecurityCode_"));

            StringField col2 = new StringField(form, "扫描", "num1");
            col2.setHtmType("radio").setValue("1");

            StringField col3 = new StringField(form, "退回", "num2");
            col3.setHtmType("radio").setValue("-1");


            // Integer.parseInt throws NumberFormatException if status is empty or not numeric, so
            // the page expects status to always be supplied.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            new ButtonField(form.getButtons(), "确定", "submit", "search").setHidden(true);
            // Count, grid and export button appear only when at least one security code exists.
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, "已扫笔数", "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                // Page size 1000 keeps all scanned codes on one page in normal use.
                grid.getPages().setPageSize(1000);

                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                StringField col9 = null;
                // col9 is created only for this account set; the phone layout adds it under the
                // same condition, so it is never added while null.
                if ("212025".equals(getCorpNo())) {
                    col9 = new StringField(grid, "外箱箱码", "OutBoxCode_", 6);
                }
                StringField col7 = new StringField(grid, "进货单号", "TBNo_", 6);
                StringField col8 = new StringField(grid, "单序", "It_", 3);
                OperaField opera = null;
                // Rows can only be deleted when status is not 1; with status 1 opera stays null
                // and is passed as null into the phone layout line.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue("删除").setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAB.deleteSecurityAB")
                                .putParam("securityCode", record.getString("SecurityCode_"))
                                .putParam("partCode", record.getString("PartCode_"));
                    });
                }


                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);

                    if ("212025".equals(getCorpNo())) {
                        grid.addLine().addItem(col9).setTable(true);
                    }
                }
                if (!getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAB.exportSecurityCode")
                            .putParam("service", svr.service())
                            .putParam("exportKey", svr.getExportKey())
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton("导出到Excel", String.format("javascript:exportExcel('%s')", url.getUrl()));
                }
            }

            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranAB.importSecurityCode")
                    .putParam("tbNo", tbNo)
                    .putParam("it", it)
                    .putParam("partCode", partCode);

            // Excel import is offered only for status "0" and only on non-phone clients.
            if ("0".equals(status) && !getClient().isPhone()) {
                footer.addButton("从Excel导入", url.getUrl());
            }

            // 警告声音
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }

            // 成功提示音
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportSecurityCode() throws WorkingException {
        // Queues an Excel export whose data is taken from the security code page's service and
        // export key.
        return new ExportExcelQueue(this).export("TFrmTranAB.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                    || c == '_' || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
