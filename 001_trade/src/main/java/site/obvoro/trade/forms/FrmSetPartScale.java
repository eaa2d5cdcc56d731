/*
 * A web form for maintaining per-product commission ratios at three levels, each row keyed by
 * product code and effective date, that hands all data work to the SvrSetPartScale service
 * operations and only builds pages and requests. The main list page (execute) searches rows and,
 * depending on the approval filter, submits checked rows to approve, revoke or delete, or posts
 * edited grid values to save. The detail page edits one row, appendStep1/append add products,
 * searchNewScale shows the latest ratios, and two Excel import paths feed the service. Action
 * methods put a result text under key "msg" in a per-user MemoryBuffer named after the page they
 * redirect to, and that page shows the text once and then blanks it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.ExternalUrl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Spring scope "prototype" means the container creates a fresh instance each time the bean is
 * looked up, so per-request state held by the form is not shared between requests.
 */
@Webform(module = "TOrd", name = "提成比例设置", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmSetPartScale extends CustomForm {

    /**
     * Builds the list page: reads the search conditions, calls the search service, and renders an
     * editable grid whose footer buttons and form action depend on whether the approved or
     * unapproved rows were asked for.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("提成比例设置");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("在此维护商品各等级对应提成比例");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("新增商品", "FrmSetPartScale.appendStep1");
        // The buffer key ("FrmSetPartScale" for this user) is the one that cancel, confirm, delete
        // and importExcel write their "msg" into before redirecting back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            jspPage.addScriptFile("js/ord/commission/FrmSetPartScale.js");
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) and the buffer let the search form remember the user's last conditions
            // between visits to this page.
            search.buffer(buff).action("FrmSetPartScale").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The approval-status block starts hidden on phones; on other clients it becomes
            // selectable, and a separate template id is used so each layout keeps its own saved
            // configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // Values set here are only defaults: readAll further down overwrites them with
            // whatever the request or buffer supplies, so 500 rows and today's date apply only
            // when nothing else is given.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(
                    style.getDateRange("日期范围", "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")
                            .required(true));
            search.dataRow().setValue("DateFrom_", new FastDate());
            search.dataRow().setValue("DateTo_", new FastDate());
            search.addBlock(style.getString("审核状态", "Final_").toMap("false", "未审核").toMap("true", "已审核")).display(display);
            // Defaulting Final_ to "false" makes the first visit list unapproved rows, which is
            // also the only state in which the save, approve and delete buttons appear.
            search.dataRow().setValue("Final_", "false");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

// 调取服务列表
            ServiceSign svr = TradeServices.SvrSetPartScale.search.callLocal(this, search.dataRow());
            // On a service failure the page is returned with only the message and no grid, and the
            // later "msg" handling is skipped, so a stored message stays in the buffer for the
            // next successful load.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // fnl decides the whole mode of the page: true switches form2 to the revoke action and
            // makes the ratio columns read-only; false switches it to approve and adds save and
            // delete.
            boolean fnl = search.dataRow().getBoolean("Final_");
            if (fnl) {
                form2.setAction("FrmSetPartScale.cancel");
                footer.addButton("撤销", "javascript:submitForm('form2');");
            } else {
                form2.setAction("FrmSetPartScale.confirm");
                footer.addButton("审核", "javascript:submitForm('form2');");
                footer.addButton("保存", "javascript:updateData('FrmSetPartScale.save')");
                // The delete button passes its own action name to the page script, while approve
                // and revoke post form2 to the action set just above.
                footer.addButton("删除", "javascript:submitForm('form2', '1', 'FrmSetPartScale.delete');");
            }

// 初始化DataGrid对象
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // Page size 500 matches the default MaxRecord_, so a default search fits on one page.
            grid.getPages().setPageSize(500);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox value joins the product code and effective date with a backtick;
            // cancel, confirm and delete split on that backtick to rebuild both key fields, so the
            // two parts must stay in this order.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", record.getString("PartCode_"),
                        record.getFastDate("EffectDate_"));
            });

            new StringField(grid, "商品编号", "PartCode_", 0);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "生效日期", "EffectDate_");
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, "等级1比例", "LevelScale1_", 5);
            col3.setReadonly(fnl);
            DoubleField col4 = new DoubleField(grid, "等级2比例", "LevelScale2_", 5);
            col4.setReadonly(fnl);
            DoubleField col5 = new DoubleField(grid, "等级3比例", "LevelScale3_", 5);
            col5.setReadonly(fnl);
            BooleanField col6 = new BooleanField(grid, "审核", "Final_", 3);
            col6.setBooleanText("已审核", "未审核");
            OperaField opera = null;
            // The operation link to the detail page exists only on phones; on other clients opera
            // stays null, which is harmless because it is only placed by the phone-only layout
            // below.
            if (getClient().isPhone()) {
                opera = new OperaField(grid);
                opera.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmSetPartScale.detail");
                    url.putParam("partCode", ds.getString("PartCode_"));
                    url.putParam("effectDate", ds.getFastDate("EffectDate_").getDate());
                });
            }

            // Only phones get an explicit multi-line layout; other clients show the columns in the
            // order they were created above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Batch ratio maintenance is offered only for unapproved rows; the script receives the
            // service id and export key so it can work on the same result set that this search
            // produced.
            if (!fnl) {
                UrlRecord url = section3.addUrl();
                url.setName("提成比例批次维护");
                url.setSite(String.format("javascript:batchUpdateScale('%s','%s')", svr.id(), svr.getExportKey()));
            }
            section3.addUrl().setSite("FrmSetPartScale.searchNewScale").setName("最新提成比例查询");
            section3.addUrl().setSite("FrmSetPartScale.importBatchExcel").setName("从Excel导入");
            // Shows a message left by an earlier action and clears it, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Read-only query of the latest ratio per product in a date range; it has its own buffer so
     * its search conditions are kept apart from the list page.
     */
    public IPage searchNewScale() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSetPartScale", "提成比例设置");
        header.setPageTitle("提成比例查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询各商品各等级最新提成比例");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale.searchNewScale")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSetPartScale.searchNewScale");
            DateField fdDateFrom = new DateField(search, "起始日期", "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults the range to the first and last day of the current month; readAll below
            // replaces these with submitted values when present.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());
            StringField fdProcCode = new StringField(search, "商品搜索", "SearchText_");
            fdProcCode.setAutofocus(true);
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // search.current() is the service input as is, so the field codes DateFrom_, DateTo_,
            // SearchText_ and MaxRecord_ are the names the service sees.
            ServiceSign svr = TradeServices.SvrSetPartScale.searchNewScale.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

// 初始化DataGrid对象
            DataSet dataOut = svr.dataOut();
            // Unlike the list page this grid sits directly in the content, with no surrounding
            // form, because it offers no row actions.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "最新日期", "NewDate_");
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, "等级1比例", "LevelScale1_", 5);
            DoubleField col4 = new DoubleField(grid, "等级2比例", "LevelScale2_", 5);
            DoubleField col5 = new DoubleField(grid, "等级3比例", "LevelScale3_", 5);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            // The export link carries the service id and export key of this query so that
            // exportNewScale can rerun the same search for the Excel file.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setSite("FrmSetPartScale.exportNewScale").setName("导出到excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            // The empty check here uses equals against "", whereas execute and detail use
            // Utils.isEmpty.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export of the latest-ratio query; the first argument names the page whose
     * search is reused and the second the export handler.
     */
    public IPage exportNewScale() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSetPartScale.searchNewScale", "FrmSetPartScale.exportNewScale");
    }

    /**
     * Called from the list page script rather than by navigation: it writes a ResultMessage
     * straight to the response and returns nothing, so the page stays where it is.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
// 获取页面数据
        String val = this.getRequest().getParameter("data");
// 将前端页面传来的数据进行转化为DataSet
        DataSet dataSet = new DataSet();
        // The posted "data" parameter is JSON for the edited grid rows; an empty set makes the
        // method reply with a refusal and no result flag set to true.
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        DataSet dataIn = new DataSet();
        // Only the two key fields and the three level ratios are copied for each row, so any other
        // columns sent by the page never reach the save service.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), "EffectDate_", "PartCode_", "LevelScale1_", "LevelScale2_", "LevelScale3_");
        }
// 调取服务保存数据
        ServiceSign svr = TradeServices.SvrSetPartScale.save.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * First step of adding products: searches the product catalogue by text, brand and class, and
     * lists matching products with checkboxes that post to append.
     */
    public IPage appendStep1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSetPartScale", "提成比例设置");
        header.setPageTitle("新增商品");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("加入", "javascript:submitForm('form2');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("添加需要维护提成比例的商品进行比例维护。");

        // append writes its result into this same buffer name, which is how the "msg" shown here
        // reaches the page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale.appendStep1")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSetPartScale.appendStep1");
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");
            fdBrand.setReadonly(true);
            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择商品类别");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // The class picker yields a path joined by "->"; for example "A->B" gives Class1_ =
            // "A" and Class2_ = "B" with no Class3_, and an empty picker value splits into one
            // empty string, so Class1_ is set to "".
            String[] partClass = fdPartClass.getString().split("->");
            DataRow headIn = new DataRow();
            // headIn is a copy of the search row plus the split class levels, so the service gets
            // both the raw partClass text and Class1_ to Class3_.
            headIn.copyValues(search.current());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

// 调取商品服务
            ServiceSign svr = TradeServices.SvrSetPartScale.searchPart.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

// 初始化DataGrid对象
            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmSetPartScale.append");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // Here each checkbox carries only the product code, since new rows do not yet have an
            // effective date; append reads the values as PartCode_ without splitting.
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("Code_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
            AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
            // Joins the class levels with "-", skipping empty second or third levels; Class1_ "A",
            // Class2_ "" and Class3_ "C" print as "A-C".
            col2.createText(((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class3_");
                }
                html.print(partClass1);
            }));
            StringField col3 = new StringField(grid, "品名规格", "Code_", 12);
            col3.setShortName("");
            // Builds the description cell: an optional external link icon when ReadmeUrl_ is set,
            // then a link to PartInfo for the product code opening in a new window, with the spec
            // in grey after it.
            col3.createText((record, html) -> {
                String readmeUrl = record.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), ImageConfig.TAOBAO());
                }
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("Code_"));
                url.setTarget("_blank");

                String desc = record.getString("Desc_");
                String spec = record.getString("Spec_");

                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                }

                // Each badge is put in front of the text built so far, so the final order is
                // BomLevel badge, then Classify badge, then shelf badge, then the description.
                boolean lowerShelf = record.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>下架</span>"
                            + desc;
                }
                if (record.getInt("Classify_") > 0) {
                    StringBuilder classify = new StringBuilder();
                    classify.append("<span style='border: 1px solid red; color: red; ");
                    classify.append("padding: 0px 0.125em; margin-right: 0.25em;' ");
                    classify.append("onclick='return false;'>");
                    // Classify_ 1 and 2 choose the badge text; the check for a positive value
                    // decides whether a badge is added at all.
                    if (record.getInt("Classify_") == 1) {
                        classify.append("型号");
                    } else if (record.getInt("Classify_") == 2) {
                        classify.append("子项");
                    }
                    classify.append("</span>");
                    desc = classify.toString() + desc;
                }
                if (record.getInt("BomLevel_") > 0) {
                    desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>制</span>"
                            + desc;
                }
                url.setName(desc);
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            });
            StringField col4 = new StringField(grid, "单位", "Unit_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2);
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
     * Receives the products checked in appendStep1, sends one PartCode_ row per code to the append
     * service, and always returns to appendStep1 with a result message.
     */
    public IPage append() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale.appendStep1")) {
            // getParameterValues returns null when no checkbox was ticked, so both null and an
            // empty array lead to the warning and redirect without a service call.
            if (null == checkBox || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSetPartScale.appendStep1");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }

// 调取服务批量添加商品提成比例数据
            ServiceSign svr = TradeServices.SvrSetPartScale.append.callLocal(this, dataIn);
            // Only failure or success is stored; the message is read back and cleared by
            // appendStep1 after the redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "添加成功！");
            }
        }
        return new RedirectPage(this, "FrmSetPartScale.appendStep1");
    }

    /**
     * Both shows and processes the single-row edit page: a plain visit renders the row, and a post
     * with "submit" runs the chosen operation and redirects back here with the same keys.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSetPartScale", "提成比例设置");
        header.setPageTitle("内容");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改单个商品提成比例");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale.detail")) {
            String partCode = getRequest().getParameter("partCode");
            String effectDate = getRequest().getParameter("effectDate");
// 调取服务读取单个商品提成比例
            ServiceSign svr = TradeServices.SvrSetPartScale.download.callLocal(this,
                    DataRow.of("PartCode_", partCode, "EffectDate_", effectDate));
            // The row is read with the partCode and effectDate request parameters; a failure
            // returns the page with only the message and no form.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

// 初始化表单对象
            DataRow record = svr.dataOut().current();
            // The form posts back to detail itself, and the footer buttons pass "save", "cancel"
            // or "confirm" as the submit value that is checked further down.
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmSetPartScale.detail");
            form.setId("detail");
            form.setRecord(record);
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", "javascript:submitForm('detail','save')");
            // Save is always offered; the second button is revoke for an approved row and approve
            // otherwise, matching the Final_ value that was read.
            if (record.getBoolean("Final_")) {
                footer.addButton("撤销", "javascript:submitForm('detail','cancel')");
            } else {
                footer.addButton("审核", "javascript:submitForm('detail','confirm')");
            }
            StringField col1 = new StringField(form, "商品编号", "partCode");
            col1.setReadonly(true);
            // The key fields use their own field codes and are filled from the request, not from
            // the service record, so the form shows exactly the keys that later identify the row.
            form.current().setValue(col1.getField(), partCode);
            StringField col2 = new StringField(form, "品名规格", "DescSpec");
            col2.setReadonly(true);
            DateField col3 = new DateField(form, "生效日期", "effectDate");
            col3.setReadonly(true);
            form.current().setValue(col3.getField(), effectDate);
            DoubleField col4 = new DoubleField(form, "等级1比例", "LevelScale1_");
            col4.setReadonly(record.getBoolean("Final_"));
            DoubleField col5 = new DoubleField(form, "等级2比例", "LevelScale2_");
            col5.setReadonly(record.getBoolean("Final_"));
            DoubleField col6 = new DoubleField(form, "等级3比例", "LevelScale3_");
            col6.setReadonly(record.getBoolean("Final_"));
            StringField col7 = new StringField(form, "审核状态", "Final_");
            col7.createText((ds, html) -> {
                if (ds.getBoolean("Final_")) {
                    html.print("已审核");
                } else {
                    html.print("未审核");
                }
            }).setReadonly(true);
            // readAll runs after the record is loaded, so submitted ratio values replace the
            // stored ones in the fields that the save branch reads.
            form.readAll();
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            String submit = getRequest().getParameter("submit");
            // With no submit value this is a plain view and the page is returned; everything below
            // runs only for a post from one of the footer buttons.
            if (Utils.isEmpty(submit))
                return jspPage;

            // Final_ is true only for "confirm"; both "cancel" and "save" give false, but "save"
            // goes to the modify service with the three ratios, while approve and revoke go to
            // update with just the keys and the flag.
            DataRow headIn = DataRow.of("PartCode_", partCode, "EffectDate_", effectDate, "Final_", "confirm".equals(submit));
            ServiceSign svr2;
            if ("save".equals(submit)) {
                headIn.setValue("LevelScale1_", col4.getDouble()).setValue("LevelScale2_", col5.getDouble()).setValue("LevelScale3_",
                        col6.getDouble());
                svr2 = TradeServices.SvrSetPartScale.modify.callLocal(this, headIn);
            } else {
                svr2 = TradeServices.SvrSetPartScale.update.callLocal(this, headIn);
            }
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "操作成功！");
            }
            // Redirecting rather than rendering means the updated row is read again and the
            // message is shown and cleared by the plain view.
            return new RedirectPage(this, "FrmSetPartScale.detail").put("partCode", partCode).put("effectDate", effectDate);
        }
    }

    /**
     * Revokes approval for the checked rows of the list page, rebuilding each key from the
     * backtick-joined checkbox value.
     */
    public IPage cancel() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            if (null == checkBox || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSetPartScale");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                // A value such as code`date splits into PartCode_ and EffectDate_; the value must
                // hold a backtick for arr[1] to exist.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("EffectDate_", arr[1]);
            }

// 调取服务撤销商品提成比例数据
            ServiceSign svr = TradeServices.SvrSetPartScale.cancel.callLocal(this, dataIn);
            // The service result becomes the message shown and cleared by execute after the
            // redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "撤销成功！");
            }
        }
        return new RedirectPage(this, "FrmSetPartScale");
    }

    /**
     * Approves the checked rows of the list page; input handling mirrors cancel and only the
     * service operation and success text differ.
     */
    public IPage confirm() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            if (null == checkBox || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSetPartScale");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("EffectDate_", arr[1]);
            }

// 调取服务审核商品提成比例数据
            ServiceSign svr = TradeServices.SvrSetPartScale.confirm.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "审核成功！");
            }
        }
        return new RedirectPage(this, "FrmSetPartScale");
    }

    /**
     * Deletes the checked ratio rows; keys are rebuilt exactly as in cancel and confirm.
     */
    public IPage delete() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            if (null == checkBox || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSetPartScale");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("EffectDate_", arr[1]);
            }

// 调取服务删除维护的提成比例数据
            ServiceSign svr = TradeServices.SvrSetPartScale.delete.callLocal(this, dataIn);
            // On failure the service message is stored; either way execute shows it once after the
            // redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "FrmSetPartScale");
    }

    /**
     * Queues an Excel export that reuses the list page's search together with a batch export
     * handler.
     */
    public IPage exportScale() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSetPartScale", "FrmSetPartScale.exportBatchPart");
    }

    /**
     * Imports ratio rows from uploaded Excel files using template
     * "FrmSetPartScale.importBatchPart", then redirects to the list page with the outcome stored
     * as the message.
     */
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmSetPartScale.importBatchPart");
            imp.init();
            // 判断是否点击导入文件按钮
            if ("true".equals(imp.dataSet().head().getString("importBatchScaleFile"))) {
                // Runs only when the request's head flag importBatchScaleFile is "true"; otherwise
                // msg stays empty and the redirect shows nothing.
                DataSet dataSet = imp.dataSet();
                // 判断是否选择文件
                if (dataSet.eof()) {
                    // This message is set on jspPage, which is never returned, so only msg, still
                    // empty here, reaches the list page.
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        // 处理数据
                        DataSet data = imp.readFileData(dataSet.current());
                        // Each uploaded file is sent to the service separately; msg is overwritten
                        // per file, so after several files the message reflects the last one.
                        DataSet dataIn = new DataSet();
                        data.first();
                        while (data.fetch()) {
                            dataIn.append();
                            dataIn.copyRecord(data.current());
                        }

// 调取服务处理数据
                        ServiceSign svr = TradeServices.SvrSetPartScale.importExcel.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            msg = svr.message();
                            continue;
                        }
                        msg = "提成比例批次维护完成！";
                    }

                }
            }
        } catch (ColumnValidateException err) {
            // Row and column from the validation error are shown plus one, so a zero-based row 0
            // and column 2 read as row 1, column 3.
            msg = String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage();
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            // The regex replacement turns each single quote into a backslash and quote, so the
            // message can sit inside a single-quoted script string on the page it is shown on.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "FrmSetPartScale");
    }

    /**
     * Upload page for batch ratio import: the same request either renders the page, sends the
     * template, or reads the uploaded files, depending on which button flag came with the post.
     */
    public IPage importBatchExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSetPartScale", "提成比例设置");
        header.setPageTitle("从Excel导入");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        // multipart/form-data is needed for the file input file1 to upload its content.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写商品提成比例后导入");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The buttons are created without an owner and then attached to the form, each posting the
        // value "true" under its id, which the flag checks below read.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // Clicking the import button shows a "working" text in spanMsg while the upload runs.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmSetPartScale.importBatchExcel");
            imp.init();
            // 判断是否点击下载模板按钮
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // Returning null means this method builds no page, since the template is written
                // by the import helper in place of one.
                imp.exportTemplate();
                return null;
            }

            // 判断是否点击导入文件按钮
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // 判断是否选择文件
                if (dataSet.eof()) {
                    // An import request without a file shows a prompt and still renders the upload
                    // form.
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        // 处理数据
                        DataSet data = imp.readFileData(dataSet.current());
                        // Each file is processed in turn; a failing file throws out of the loop,
                        // so later files are not imported.
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Here the row is shown as the error reports it and only the column is raised by one,
            // and the message is added to the form in place of a redirect.
            new UIText(form)
                    .setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure, including the WorkingException from excelAppend, is shown as a
            // paragraph on the same page.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Copies all rows of one uploaded file into a new set, sends them to the batch import service,
     * and either throws with the service message or adds a success note to the form.
     */
    private void excelAppend(DataSet data, UIForm form) throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, WorkingException {
        DataSet dataIn = new DataSet();
        data.first();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }

// 调取服务处理数据
        ServiceSign svr = TradeServices.SvrSetPartScale.importBatchExcel.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Dispatches a request's function id to the matching method through the base class default
     * handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
