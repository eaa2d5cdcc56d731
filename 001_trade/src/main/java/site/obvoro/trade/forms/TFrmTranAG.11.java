package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.trade.services.TranAGRecord;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    private static String jsString(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static String htmlAttr(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // status=0表示未过帐
        if (status == 0) {
            shop.write(TBType.AG, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.AG, tbNo);
        }
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cusCode", head.getString("CusCode_"));
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAG.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranAG.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this,
                                AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AG.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        } else {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AG.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put("type", this.getRequest().getParameter("type"));
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", this.getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("扫描：通过扫描增加防伪码");
            help.addLine("退回：通过扫描减少防伪码");
        }
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.securityCode")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                // 引用js
                jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                jspPage.addCssFile("css/securityCode.css");
                String status = jspPage.getValue(buff, "status");
                String num = jspPage.getValue(buff, "num");
                jspPage.addScriptCode((html) -> {
                    html.println("asyncSacn('content #form1');");
                    html.println("page_init('%s');", jsString(num));
                    html.println("clearNearHidden();");
                    html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
                });

                UIFormHorizontal form = jspPage.createSearch(buff);
                form.setAction("TFrmTranAG.securityGoods");
                form.setCssClass("search security-code-search");
                form.setId("form1");

                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dataSet = obj.open(tbNo);
                String cusCode = dataSet.head().getString("CusCode_");
                String it = jspPage.getValue(buff, "it");
                String partCode = jspPage.getValue(buff, "partCode");

                new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
                new UITextBox(form).setType("hidden").setName("it").setValue(it);
                new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
                StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
                col1.setOnclick("this.select()");
                form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

                StringField col2 = new StringField(form, "扫描", "num1");
                col2.setHtmType("radio").setValue("1");
                StringField col3 = new StringField(form, "退回", "num2");
                col3.setHtmType("radio").setValue("-1");

                // 已完结的单子要隐藏东西
                if (Integer.parseInt(status) == 1) {
                    col1.setReadonly(true);
                    jspPage.addScriptCode((html) -> {
                        html.println("$('[name=num]').attr('disabled','disabled');");
                        html.println("$('[name=SecurityCode_]').val('');");
                    });
                }

                LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("It_", it);
                svr.dataIn().head().setValue("Sort_", true);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // 确定 type="submit"
                ButtonField submit = new ButtonField(form.getButtons(), "确定", "submit", "search");
                submit.setHidden(true);
                if (!dataOut.eof()) {
                    StringField fdCol = new StringField(form, "已扫笔数", "total");
                    fdCol.setReadonly(true);
                    form.current().setValue(fdCol.getField(), dataOut.size());

                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    ItField col0 = new ItField(grid);
                    DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                    col4.setShortName("");
                    StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                    StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                    StringField col7 = new StringField(grid, "退货单号", "TBNo_", 6);
                    StringField col8 = new StringField(grid, "单序", "It_", 3);
                    OperaField opera = null;
                    if (Integer.parseInt(status) != 1) {
                        opera = new OperaField(grid);
                        opera.setValue("删除").setShortName("");
                        opera.createUrl((record, url) -> {
                            url.setSite("TFrmTranAG.deleteSecurityAG");
                            url.putParam("securityCode", record.getString("SecurityCode_"));
                        });
                    }
                    // 手机大行转分栏
                    if (getClient().isPhone()) {
                        grid.addLine().addItem(col0, col4, opera);
                        grid.addLine().addItem(col5, col6).setTable(true);
                        grid.addLine().addItem(col7, col8).setTable(true);
                    }
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAG.exportSecurityCode");
                    url.putParam("service", svr.service());
                    url.putParam("exportKey", svr.getExportKey());
                    url.putParam("tbNo", tbNo);
                    url.putParam("it", it);
                    footer.addButton("导出到Excel", String.format("javascript:exportExcel('%s')", url.getUrl()));
                }

                if ("0".equals(status)) {
                    if (!getClient().isPhone()) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranAG.importSecurityCode");
                        url.putParam("tbNo", tbNo);
                        url.putParam("it", it);
                        footer.addButton("从Excel导入", url.getUrl());
                    }

                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAG.selectSecurityCode");
                    url.putParam("tbNo", tbNo);
                    url.putParam("it", it);
                    url.putParam("partCode", partCode);
                    url.putParam("cusCode", cusCode);
                    footer.addButton("选择", url.getUrl());
                }

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", msg = "");
                }
                if (buff.getBoolean("warn")) {
                    // 播放非法商品声音
                    jspPage.addScriptCode((html) -> html.print("playWarnVoice();"));
                    buff.setValue("warn", false);
                }
                if (buff.getBoolean("success")) {
                    // 播放合法商品声音
                    jspPage.addScriptCode((html) -> html.print("playSuccessVoice();"));
                    buff.setValue("success", false);
                }
            }
            return jspPage;
        }
    }

    public IPage exportSecurityCode() throws WorkingException {
        ExportExcelQueue queue = new ExportExcelQueue(this);
        return queue.export("TFrmTranAG.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG.securityCode", "防伪码扫描");
        header.setPageTitle("选择防伪码");

        // 提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前扫描商品在库防伪码导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.selectSecurityCode")) {
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAG.selectSecurityCode");
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cusCode = jspPage.getValue(buff, "cusCode");
            new StringField(form, "防伪码", "SecurityCode_");
            new StringField(form, "当前客户", "CusCode_").setReadonly(true);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            form.current().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            form.getBuffer().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            new ButtonField(form.getButtons(), "查询", "submit", "search");
            form.readAll();

            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(form.current());
            headIn.setValue("Status_", 2);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("ObjCode_", cusCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranAG.addSecurityCode");
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone()) {
                footer.addButton("返回", "TFrmTranAG.securityCode");
            }

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 2);
            fdSelect.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                    htmlAttr(record.getString("SecurityCode_")), htmlAttr(tbNo), htmlAttr(it))).setAlign("center");
            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            StringField col3 = new StringField(grid, "防伪码", "SecurityCode_", 5);

            // 手机大行转分栏
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", msg = "");
            }
        }
        return jspPage;
    }

    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.selectSecurityCode");
                MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranAG.securityCode")) {
            String[] codes = getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", "请选择要添加的防伪码");
                return new RedirectPage(this, "TFrmTranAG.selectSecurityCode");
            }

            for (String code : codes) {
                String[] arr = code.split("`");
                ServiceSign svr = TradeServices.TAppTranAG.securityAG.callLocal(this,
                        DataRow.of("SecurityCode_", arr[0], "AGNo_", arr[1], "AGIt_", arr[2]));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAG.selectSecurityCode");
                }
            }
            buffScan.setValue("msg", "添加成功");
        }
        return new RedirectPage(this, "TFrmTranAG.securityCode");
    }

    public IPage importSecurityCode()
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("从Excel导入");

        // 提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName("导入").setId("importFile");
        jspPage.addScriptCode((html) -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init();
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it);
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAG.securityCode")) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranAG.securityCode");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }
}
