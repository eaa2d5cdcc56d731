package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UITextBox;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")

@LastModified(main = "赵一", name = "钱二", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage setItByDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty bill number means the modify page left nothing in the user buffer, so the
            // %s in this message is filled with an empty string.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }
            {//下载该单的详细面板资料
                LocalService svr = new LocalService(this, TradeServices.TAppTranBC.download.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("SetSort", true);
                if (!svr.exec()) {
                    buff.setValue("msg", svr.message());
                    // The error text goes into the shared "TFrmTranBC.modify" buffer rather than
                    // onto this page, so the modify page shows it after the redirect.
                    return new RedirectPage(this, "TFrmTranBC.modify");
                } else {
                    DataSet dataOut = svr.dataOut();

                    //把备注行单独存起来
                    DataSet ds = new DataSet();
                    // Rows with UPControl_ below zero are remark rows. They are moved into ds and
                    // deleted from dataOut, so the sort below orders only goods rows.
                    while (dataOut.fetch()) {
                        if (dataOut.getInt("UPControl_") < 0) {
                            ds.append();
                            ds.copyRecord(dataOut.current());
                            dataOut.delete();
                        }
                    }
                    DataSet dataSort = new DataSet();

                    // Sorting happens after the remarks are taken out, so remarks never mix with
                    // goods rows and always end up after them.
                    dataOut.setSort("Desc_", "Spec_");
                    dataOut.first();
                    while (dataOut.fetch()) {
                        dataSort.append();
                        dataSort.copyRecord(dataOut.current());
                        // It_ is rewritten from the record number, giving consecutive sequence
                        // numbers. For example, 3 goods rows and 2 remarks become It_ 1, 2, 3 for
                        // the goods and 4, 5 for the remarks.
                        dataSort.setValue("It_", dataSort.recNo());
                    }
                    //最后再添加备注
                    ds.first();
                    while (ds.fetch()) {
                        dataSort.append();
                        dataSort.copyRecord(ds.current());
                        // Remarks keep counting from where the goods rows stopped, so the
                        // numbering has no gaps.
                        dataSort.setValue("It_", dataSort.recNo());
                    }

                    // The bill head from the download is copied across, so the modify service
                    // saves against the same bill.
                    dataSort.head().copyValues(dataOut.head());

                    // The success or failure text is stored in the buffer either way, and the user
                    // always lands back on the modify page.
                    var svr1 = TradeServices.TAppTranBC.modify.callLocal(this, dataSort);
                    if (svr1.isFail())
                        buff.setValue("msg", svr1.message());
                    else
                        buff.setValue("msg", "按品名规格重排序号成功！");
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
            }
        }
    }

    /**
     * Works like setItByDesc, except the rows come from getSortData and are ordered by the three
     * class levels before name and spec.
     */
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }

            {//下载该单的详细面板资料
                var svr = new LocalService(this, TradeServices.TAppTranBC.getSortData.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }
                var dataOut = svr.dataOut();

                //把备注行单独存起来
                var ds = new DataSet();
                while (dataOut.fetch()) {
                    if (dataOut.getInt("UPControl_") < 0) {
                        ds.append();
                        ds.copyRecord(dataOut.current());
                        dataOut.delete();
                    }
                }
                var dataSort = new DataSet();

                // Class1_ to Class3_ take priority, and Desc_ and Spec_ only order rows inside the
                // same class path.
                dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_");
                dataOut.first();
                while (dataOut.fetch()) {
                    dataSort.append();
                    dataSort.copyRecord(dataOut.current());
                    dataSort.setValue("It_", dataSort.recNo());
                }
                //最后再添加备注
                ds.first();
                while (ds.fetch()) {
                    dataSort.append();
                    dataSort.copyRecord(ds.current());
                    dataSort.setValue("It_", dataSort.recNo());
                }

                // The head is copied so the modify call updates the bill that was downloaded.
                dataSort.head().copyValues(dataOut.head());

                var svr1 = TradeServices.TAppTranBC.modify.callLocal(this, dataSort);
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.message());
                } else {
                    buff.setValue("msg", "按类别及品名规格排序成功！");
                }
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
        }
    }

    /**
     * Scan page for security codes of one bill line. The line is identified by tbNo and it taken
     * from the buffer, and partCode and cwCode are passed on to the selection page.
     */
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
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode((html) -> {
                html.println("asyncSacn('content #form1');");
                // num is written into a single-quoted JavaScript literal, so it is escaped before
                // being printed into the script.
                html.println("page_init('%s');", escapeJsString(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            //搜索工具
            UIFormHorizontal form = jspPage.createSearch(buff);
            // Each scan submits to securityGoods. The hidden fields below carry the line keys so
            // that handler receives them with every scan.
            form.setAction("TFrmTranBC.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            var tbNo = jspPage.getValue(buff, "tbNo");
            var it = jspPage.getValue(buff, "it");
            var partCode = jspPage.getValue(buff, "partCode");
            var cwCode = jspPage.getValue(buff, "cwCode");
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);
            // The outer box code input is added only when the company number equals "212025".
            if ("212025".equals(getCorpNo())) {//外箱箱码
                new StringField(form, "外箱箱码", "OutBoxCode_").setOnclick("this.select()");
            }
            StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
            col1.setOnclick("this.select()");
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

            {
                StringField col2 = new StringField(form, "扫描", "num1");
                col2.setHtmType("radio").setValue("1");
            }
            {
                StringField col3 = new StringField(form, "退回", "num2");
                col3.setHtmType("radio").setValue("-1");
            }
            //状态为“已扫描”
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode((html) -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }
            //表格
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            // Sort_ asks the download to return the codes in sorted order for the grid.
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            {
                new ButtonField(form.getButtons(), "确定", "submit", "search").setHidden(true);
            }
            // The count, the grid and the export button appear only when at least one code has
            // been scanned.
            if (!dataOut.eof()) {
                //合计条数
                var fdCol = new StringField(form, "已扫笔数", "total");
                fdCol.setReadonly(true);
                // The scanned count is the number of rows returned, not a sum of quantities.
                form.current().setValue(fdCol.getField(), dataOut.size());
                // 中间表格
                var grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                var col0 = new ItField(grid);
                var col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                var col5 = new StringField(grid, "单位", "Unit_", 3);
                var col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                // col9 stays null unless the company matches. It is added to the phone layout only
                // under the same check.
                StringField col9 = null;
                if ("212025".equals(getCorpNo())) {
                    //外箱箱码
                    col9 = new StringField(grid, "外箱箱码", "OutBoxCode_", 6);
                }
                var col7 = new StringField(grid, "销售单号", "TBNo_", 6);
                var col8 = new StringField(grid, "单序", "It_", 3);
                // 允许删除条码
                OperaField opera = null;
                // Deleting a code is offered only while the status is not 1, matching the
                // read-only state above.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue("删除").setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranBC.deleteSecurityBC");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }
                // 支持移动端
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    if ("212025".equals(getCorpNo())) {
                        grid.addLine().addItem(col9).setTable(true);
                    }
                }
                UrlRecord url1 = new UrlRecord();
                // The export link passes the service and its export key, so the queued export can
                // repeat the same query.
                url1.setSite("TFrmTranBC.exportSecurityCode")
                        .putParam("service", svr.service())
                        .putParam("exportKey", svr.getExportKey())
                        .putParam("tbNo", tbNo)
                        .putParam("it", it);

                footer.addButton("导出到Excel", String.format("javascript:exportExcel('%s')", url1.getUrl()));

            }
            // Import and select are offered only for status "0". Excel import is left out on
            // phones.
            if ("0".equals(status)) {
                if (!getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBC.importSecurityCode")
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton("从Excel导入", url.getUrl());
                }
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranBC.selectSecurityCode")
                        .putParam("tbNo", tbNo)
                        .putParam("it", it)
                        .putParam("partCode", partCode)
                        .putParam("cwCode", cwCode);
                footer.addButton("选择", url.getUrl());
            }
            String msgx = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so it appears once and not on every
            // reload.
            if (!"".equals(msgx)) {
                jspPage.setMessage(msgx);
                buff.setValue("msg", "");
            }
            // The warn and success flags are reset after being used, so each sound plays once per
            // scan result.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode((html) -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode((html) -> {

                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
            return jspPage;
        }
    }

    /**
     * Lists in-stock codes for the scanned item's part and warehouse so the user can pick several
     * and add them to the bill line.
     */
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmTranBC.securityCode", "防伪码扫描");
            header.setPageTitle("选择防伪码");
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("选择当前扫描商品在库防伪码导入");
        }
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // This page has its own buffer key. addSecurityCode writes its errors here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectSecurityCode")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            VuiForm search = new VuiForm(jspPage.getContent());
            // Non-strict mode and a fresh DataRow let the search run with whatever fields the
            // request provides.
            search.action("TFrmTranBC.selectSecurityCode").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(getClass().getSimpleName() + "_selectSecurityCode_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("防伪码", "SecurityCode_")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.search.id());
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.dataRow());
            // Status_ 1, together with the part and warehouse codes, limits the search to codes of
            // this item in this warehouse.
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranBC.addSecurityCode");
            // The Add button posts form2, which holds the checkboxes, to addSecurityCode.
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone())
                footer.addButton("返回", "TFrmTranBC.securityCode");
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            // 复选框的值为：防伪码`单号`单序
            var fdSelect = new StringField(grid, "选择", "checkbox", 2);
            fdSelect.setShortName("").createText((record, html) -> {
                // All three parts are escaped because they are written inside a double-quoted HTML
                // attribute.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        escapeHtmlAttr(record.getString("SecurityCode_")), escapeHtmlAttr(tbNo), escapeHtmlAttr(it));
            }).setAlign("center");
            var col0 = new ItField(grid);
            var col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            var col2 = new StringField(grid, "单位", "Unit_", 3);
            var col3 = new StringField(grid, "防伪码", "SecurityCode_", 5);
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            String msgx = jspPage.getValue(buff, "msg");
            if (!"".equals(msgx)) {
                jspPage.setMessage(msgx);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Writes the chosen codes to the bill line one by one. Errors return to the selection page,
     * and success returns to the scan page.
     */
    public IPage addSecurityCode() {
        // Two buffers are opened because the failure message belongs to the selection page and the
        // success message to the scan page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectSecurityCode");
             MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
            String[] values = getRequest().getParameterValues("checkBoxName");
            // Without a selection nothing is called, and the user is sent back with a prompt.
            if (values == null || values.length == 0) {
                buff.setValue("msg", "请选择要添加的防伪码");
                return new RedirectPage(this, "TFrmTranBC.selectSecurityCode");
            }
            for (String value : values) {
                // arr[0], arr[1] and arr[2] are the security code, bill number and line number, in
                // the order the checkbox value was built.
                String[] arr = value.split("`");
                var svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, DataRow.of("SecurityCode_", arr[0], "BCNo_", arr[1], "BCIt_", arr[2]));
                // The loop stops at the first failure. Codes already written in earlier iterations
                // are not rolled back here.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBC.selectSecurityCode");
                }
            }
            buffScan.setValue("msg", "添加成功");
        }
        return new RedirectPage(this, "TFrmTranBC.securityCode");
    }

    /**
     * 防伪码扫描 开始>导出Excel
     *
     * @throws WorkingException 异常
     */
    public IPage exportSecurityCode() throws WorkingException {
        // The export is queued, and the user returns to the scan page.
        return new ExportExcelQueue(this).export("TFrmTranBC.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    /**
     * Escapes text for a single-quoted JavaScript string inside a script block. Null gives an
     * empty string.
     */
    private static String escapeJsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '\\' -> sb.append("\\\\");
            case '\'' -> sb.append("\\'");
            case '"' -> sb.append("\\\"");
            case '<' -> sb.append("\\u003c");
            case '>' -> sb.append("\\u003e");
            case '&' -> sb.append("\\u0026");
            case '\n' -> sb.append("\\n");
            case '\r' -> sb.append("\\r");
            // U+2028 and U+2029 count as line terminators in older JavaScript, so a raw one would
            // break the string literal.
            case '\u2028' -> sb.append("\\u2028");
            case '\u2029' -> sb.append("\\u2029");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes text for a quoted HTML attribute. Both quote kinds are covered, so either delimiter
     * is safe. Null gives an empty string.
     */
    private static String escapeHtmlAttr(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            // & is replaced first within each character's case, so the entities produced for other
            // characters are not escaped a second time.
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
