/*
 * Web form for customer commission settings, with a searchable list, an add page, an edit page and
 * an Excel import. The list page sends its buffered search fields to the search service and shows
 * the rows as phone chunks or a desktop grid. The add page posts to the append service and then
 * redirects to the edit page with the customer and salesman codes that the service returns. The
 * edit page loads one record by that code pair, saves through the modify service and redirects
 * back to itself. Import and edit leave a one-shot "msg" in per-user buffers, which the list and
 * edit pages show once and then clear.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.lang.reflect.InvocationTargetException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Spring prototype scope makes the container build a new form instance on each lookup, so
 * per-request state held by the form is not shared between requests.
 */
@Webform(module = "TOrd", name = "客户佣金设置", group = MenuGroupEnum.基本设置)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class FrmCusCommissionSet extends CustomForm {

    /**
     * Builds the list page: search criteria are restored from the user buffer, merged with the
     * request, sent to the search service, and the result set is rendered for the client type.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 主工具栏的帮助信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("为客户设置佣金比例以及业务奖金比例");
        // 设置链接
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        sheetUrl.addUrl()
                .setSite("FrmCusCommissionSet.importExcel")
                .setName("从Excel导入");

        // 底下的页签
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmCusCommissionSet.append");

        // The buffer key "FrmCusCommissionSet" is the same one importExcel writes its "msg" to,
        // which is how the import result reaches this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCommissionSet")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .action("FrmCusCommissionSet")
                    .dataRow(new DataRow())
                    .strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(getClass().getSimpleName() + "_execute_search");

            search.addBlock(style.getSearchTextButton().field("SearchText_")
                    .maxRecord("MaxRecord_")
                    .autofocus(true));
            search.addBlock(style.getCodeName("主责业务", "SalesCode_", DialogConfig.showsalesmanDialog())
                    .field("SalesCode_,SalesName_")
                    .placeholder("请点击获取主责业务")
                    .readonly(true));
            // The default of 500 rows is set before loadConfig and readAll, so stored or submitted
            // values can replace it.
            search.dataRow().setValue("MaxRecord_", 500);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row, including SearchText_, SalesCode_ and MaxRecord_, goes to the
            // service as its head; on failure only the message is shown and no list is built.
            var svr = TradeServices.SvrCusCommissionSet.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get stacked chunk blocks and other clients get a grid, but both show the same
            // fields from dataOut.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                // The lambdas read dataOut's current record when they run, so each rendered row
                // links to its own customer rather than to the first one.
                block11.slot1(chunkCommonStyle.getCustomString("", "CusCode_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setText(dataOut.getString("CusName_"));
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    url.setTarget("_blank");
                    return url.toString();
                }));
                // The edit link carries both cusCode and salesCode because modify needs the pair
                // to find a record.
                block11.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCommissionSet.modify");
                    url.putParam("cusCode", dataOut.getString("CusCode_"));
                    url.putParam("salesCode", dataOut.getString("SalesCode_"));
                    return url.getUrl();
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString2("生效日期", "BeginDate_"));
                block2.slot1(chunkStyle.getString2("失效日期", "EndDate_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("客户佣金比例", "CusScale_"));
                block3.slot1(chunkStyle.getRowNumber("客户佣金额度", "CusAmount_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // A row with no salesman code renders an empty cell instead of a link with no
                // target code.
                block4.slot0(chunkCommonStyle.getCustomRowString("主责业务", "SalesCode_", () -> {
                    UIUrl url = new UIUrl(null);
                    String userCode = dataOut.getString("SalesCode_");
                    if (Utils.isEmpty(userCode))
                        return "";
                    url.setText(dataOut.getString("SalesName_"));
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    url.setTarget("_blank");
                    return url.toString();
                }));
                block4.slot1(chunkStyle.getRowNumber("业务奖金比例", "SalesScale_"));

                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 定义grid
                new ItField(grid);
                // Clearing the short name leaves this column without a short caption.
                AbstractField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                col1.setShortName("");
                new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
                new DateField(grid, "生效日期", "BeginDate_");
                new DateField(grid, "失效日期", "EndDate_");
                new DoubleField(grid, "客户佣金比例", "CusScale_");
                new DoubleField(grid, "客户佣金额度", "CusAmount_");
                new DoubleField(grid, "业务奖金比例", "SalesScale_");
                // The second grid line holds the remark under each data row, with a blank cell
                // first so the remark lines up past the leading cell.
                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 2);
                // The remark cell spans as many columns as the master line has fields, so it takes
                // the full row width.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                OperaField opera1 = new OperaField(grid, "修改", 3);
                opera1.setShortName("");
                opera1.createUrl((rs, url) -> {
                    url.setSite("FrmCusCommissionSet.modify");
                    url.putParam("cusCode", rs.getString("CusCode_"));
                    url.putParam("salesCode", rs.getString("SalesCode_"));
                });
                // The remark line is hidden for any row whose Remark_ is an empty string, which
                // avoids an empty second line under every record.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // Shows the stored message once and then blanks it, so a refresh after an import does
            // not show "导入完成！" again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows an empty entry form; when the page is posted back with an "opera" parameter, the same
     * method also saves it.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        // 抬头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusCommissionSet", "客戶佣金设置");
        header.setPageTitle("增加");
        // 工具栏帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置客户佣金");

        // 表单
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmCusCommissionSet.append");
        form.setId("form1");

        CodeNameField fsCusCode = new CodeNameField(form, "客户简称", "CusCode_");
        fsCusCode.setNameField("CusName_");
        fsCusCode.setPlaceholder("请点击获取客户");
        fsCusCode.setReadonly(true);
        fsCusCode.setDialog(DialogConfig.showCusDialog());

        new DateField(form, "生效日期", "BeginDate_");
        new DateField(form, "失效日期", "EndDate_");

        new DoubleField(form, "客户佣金比例", "CusScale_");
        new DoubleField(form, "客户佣金额度", "CusAmount_");
        new DoubleField(form, "业务奖金比例", "SalesScale_");
        new StringField(form, "备注", "Remark_");

        // readAll fills the form's current row from the request, so on a post form.current() holds
        // the values the user entered.
        form.readAll();

        // 底下的页签
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        // 点击保存按钮动作
        String submit = getRequest().getParameter("opera");
        // Only a non-empty "opera" parameter counts as a save; a plain visit just shows the form.
        if (submit != null && !"".equals(submit)) {
            var svr = TradeServices.SvrCusCommissionSet.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // The redirect uses the codes returned by the service instead of the posted ones, so
            // the edit page opens the record as the service stored it.
            DataRow headOut = svr.dataOut().head();
            return new RedirectPage(this, "FrmCusCommissionSet.modify")
                    .put("cusCode", headOut.getString("CusCode_"))
                    .put("salesCode", headOut.getString("SalesCode_"));
        }
        return jspPage;
    }

    /**
     * Loads one setting by customer and salesman code, shows it with both codes read-only, and on
     * a post saves it and redirects back here.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // 抬头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusCommissionSet", "客戶佣金设置");
        header.setPageTitle("修改");
        // 工具栏帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改客户佣金设置");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCommissionSet.modify")) {
            // The redirect after a successful save passes no parameters, so on that pass these
            // lookups depend on getValue finding the codes in this buffer.
            String cusCode = jspPage.getValue(buff, "cusCode");
            String salesCode = jspPage.getValue(buff, "salesCode");

            // Both codes are checked before the download call, because the record is looked up by
            // the pair and a missing half cannot identify it.
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("客户代码不能为空");
                return jspPage;
            }

            if (Utils.isEmpty(salesCode)) {
                jspPage.setMessage("主责业务代码不能为空");
                return jspPage;
            }

            // The download service is built and run by hand here: the two codes go into its head
            // and exec() reports success, unlike the callLocal style used elsewhere.
            var downloadSvr = new LocalService(this, TradeServices.SvrCusCommissionSet.download.id());
            DataRow headIn = downloadSvr.dataIn().head();
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("SalesCode_", salesCode);
            if (!downloadSvr.exec()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataRow record = downloadSvr.dataOut().head();

            // 表单
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmCusCommissionSet.modify");
            form.setId("form1");
            // The loaded record becomes the form's row before the fields are added and before
            // readAll, so posted values overlay the stored ones.
            form.setRecord(record);

            // The customer short name comes from the cached customer entities keyed by cusCode and
            // is written into CusName_ so that the read-only field shows a name.
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            CodeNameField fsCusCode = new CodeNameField(form, "客户简称", "CusCode_");
            fsCusCode.setNameField("CusName_");
            fsCusCode.setReadonly(true);
            form.current().setValue("CusName_", cusName);

            CodeNameField fdSalesCode = new CodeNameField(form, "主责业务", "SalesCode_");
            fdSalesCode.setReadonly(true);
            fdSalesCode.setNameField("SalesName_");

            new DateField(form, "生效日期", "BeginDate_");
            new DateField(form, "失效日期", "EndDate_");

            new DoubleField(form, "客户佣金比例", "CusScale_");
            new DoubleField(form, "客户佣金额度", "CusAmount_");
            new DoubleField(form, "业务奖金比例", "SalesScale_");
            new StringField(form, "备注", "Remark_");
            // After readAll, form.current() holds the downloaded record updated with any submitted
            // field values, and that row is what gets sent to modify.
            form.readAll();

            // 底下的页签
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // 点击保存按钮动作
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                ServiceSign modifySvr = TradeServices.SvrCusCommissionSet.modify.callLocal(this, form.current());
                if (modifySvr.isFail()) {
                    jspPage.setMessage(modifySvr.message());
                    return jspPage;
                }

                // The success text is saved in the buffer before the redirect, and the follow-up
                // request reads it below, so a browser refresh does not post again.
                buff.setValue("msg", "修改成功！");
                return new RedirectPage(this, "FrmCusCommissionSet.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Serves three cases on one URL: it streams a blank template, imports an uploaded file, or,
     * when neither button value is "true", shows the upload form.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        // 抬头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("从Excel文件导入");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 主工具栏的帮助信息
        UISheetHelp section = new UISheetHelp(toolbar);
        // These two help lines tell users the import rules for the template: only the remark may
        // be empty, and both dates use yyyy-MM-dd with the start date in the current year.
        section.addLine("模板中的栏位除备注外都不允许为空");
        section.addLine("生效日期与失效日期格式需为yyyy-MM-dd，并且生效日期必须为当年");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // 下载模板
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        // Each button's data is "true", and its id is the parameter name checked below, so the
        // button that was pressed chooses the branch.
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        // 导入文件
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        // Clicking the import button writes a progress note into spanMsg while the upload request
        // runs.
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print("    $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCommissionSet")) {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmCusCommissionSet.importExcel");
            // init() reads the request, including the multipart upload, into imp.dataSet(), whose
            // head holds the button values and whose rows describe the uploaded files.
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // Null is returned because exportTemplate writes the template file to the response
                // itself, and no page should be rendered after it.
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSrc = imp.dataSet();
                // An empty dataset means no file was uploaded, so a message is shown and the
                // service is not called.
                if (dataSrc.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                    return jspPage;
                }

                // Reads the first uploaded file's rows under the template layout; a cell that
                // fails column validation raises ColumnValidateException, which is handled at the
                // end.
                DataSet dataSet = imp.readFileData(dataSrc.current());
                DataSet dataIn = new DataSet();
                // Each parsed row is copied into a new DataSet, so the service receives only the
                // record values.
                while (dataSet.fetch()) {
                    dataIn.append();
                    dataIn.copyRecord(dataSet.current());
                }

                var svr = TradeServices.SvrCusCommissionSet.appendFromExcel.callLocal(this, dataIn);
                // A service failure is thrown as WorkingException and then shown by the general
                // catch below on the upload page, not as a page message.
                if (svr.isFail())
                    throw new WorkingException(svr.message());

                // The result goes into the buffer that execute reads, and the redirect sends the
                // user to the list, where "导入完成！" appears once.
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "FrmCusCommissionSet");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other error, including the rethrown service failure, appears as a paragraph
            // under the upload form, so the user stays on the import page.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Dispatch of a function id to this form's methods is left entirely to the default handling in
     * the parent class.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
