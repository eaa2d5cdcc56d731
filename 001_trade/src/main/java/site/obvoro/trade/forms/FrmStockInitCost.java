/*
 * Serves the opening stock cost table as a web form. It lists items with stock quantity, standard
 * cost and amount for the current opening year-month. It also lets a user edit one item's cost,
 * save amounts for checked rows, start a background import of stock, batch-import Excel files and
 * add records by hand. Each entry point builds a page or response and hands the data work to
 * SvrStockInitCost service calls. Status messages cross requests through a per-user MemoryBuffer
 * keyed "FrmStockInitCost": modify, importInit and importBatchExcel write "msg" and redirect to
 * execute, which shows it and then clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.AlignEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.StockCostYearMonth;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The form is registered under module McProduceCost in the basic settings menu group and requires
 * the acc.product.cost permission; prototype scope makes Spring create a new instance on each
 * lookup.
 */
@Webform(module = "McProduceCost", name = "存货成本期初表", group = MenuGroupEnum.基本设置)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-11-10")
public class FrmStockInitCost extends CustomForm {

    /**
     * Builds the list page in this order: search form, search service call, a phone chunk layout
     * or a PC grid, export link, phone totals, and finally any pending buffered message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 工具栏功能
        UIFooter footer = jspPage.getFooter();
        // Check-all in the footer targets elements with id checkBoxName; the second button calls
        // the page-side updateData function with saveData as its target.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("库存导入", "FrmStockInitCost.importInit");
        footer.addButton("重取单价", "javascript:updateData('FrmStockInitCost.saveData')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 提示
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("将库存不为零的商品导入期初成本年月表");

        // The buffer key (user code plus "FrmStockInitCost") matches the one that modify,
        // importInit and importBatchExcel write "msg" to, which is how their results reach this
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStockInitCost")) {// 定义缓存对象
            // 加入js文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/TFrmInitCost.js");
            jspPage.addScriptCode(o -> o.print("trCheck();"));
            DataRow current = new DataRow();
            // maxRecord starts at 500 and is bound to the custom search button block, so the
            // request may replace it before the search runs.
            current.setValue("maxRecord", 500);

            // 获取年月
            String ym = StockCostYearMonth.getYearMonth(this);
            // ym_ is filled from the stored cost year-month before the request is read; the field
            // below is read-only and forced visible.
            current.setValue("ym_", ym);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmStockInitCost.class.getSimpleName());

            // On phones the extra filters are hidden by default, while on PC they can be selected;
            // phone and PC also use different template ids, so their saved layouts stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "part_code_"), "maxRecord"));
            search.addBlock(style.getString("期初年月", "ym_").readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).readonly(true)).display(display);
            search.addBlock(style.getString("商品类别", "partClass").dialog("showProductClassDialog").readonly(true)).display(display);
            search.addBlock(style.getBoolean("单价为0", "inup_")).display(display);
            // Stored configuration is loaded before readAll copies the request's values into
            // current, which then becomes the search input.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");


            // The search receives current (filters, ym_, maxRecord); on failure its message is
            // shown and no list is built.
            ServiceSign svr = TradeServices.SvrStockInitCost.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm contentForm = new UIForm(jspPage.getContent());
            contentForm.setId("form2");
            // The hidden ym field goes with any submission of form2.
            contentForm.addHidden("ym", ym);


            // Phones get a chunk of blocks per record; other clients get a grid with checkboxes,
            // column sums and configurable templates.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                //Block310101
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(chunkStyle.getDescSpecField(dataOut, "part_code_").hideTitle());
                // The lambda reads dataOut's current record at render time, so each row links to
                // modify with its own part_code_.
                block1.slot2(blockStyle.getOpera(() -> {
                    return UrlRecord.builder("FrmStockInitCost.modify")
                            .put("code", dataOut.getString("part_code_"))
                            .build().getUrl();
                }));
                //Block1101
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(blockStyle.getRowString2("品牌", "Brand_"));
                //Block2101
                VuiBlock2101 blockClass = new VuiBlock2101(chunk);
                // Joins the class levels that are filled: Class1_ A, Class2_ B, Class3_ C gives
                // "A-B-C"; an empty Class3_ with B set gives "A-B"; otherwise only "A". Class3_ is
                // checked first, so A, empty, C gives "A--C".
                blockClass.slot0(chunkStyle.getCustomRowString("类别", "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s",
                                dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"),
                                dataOut.getString("Class3_"));
                    } else {
                        if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                            return String.format("%s-%s",
                                    dataOut.getString("Class1_"),
                                    dataOut.getString("Class2_"));
                        } else {
                            return String.format("%s", dataOut.getString("Class1_"));
                        }
                    }
                }));

                //Block2201
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(blockStyle.getString2("单位", "unit_"));
                block3.slot1(blockStyle.getNumber("库存", "stock_"));
                // 这里定义 块级样式
                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(blockStyle.getNumber("标准成本", "inup_"));
                block4.slot1(blockStyle.getNumber("金额", "amount_"));
                // The two slots of the cost/amount block are laid out in a 1:2 ratio.
                block4.ratio(1, 2);
            } else {
                VuiGrid grid = new VuiGrid(contentForm);
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();

                // Each checkbox carries the row's part_code_ as its value, so the checked boxes
                // identify items; allowCheckedAll lets the header toggle every row.
                grid.addBlock(gridStyle.getBoolean("选择", "items", 2).readonly(false).allowCheckedAll(true).value(() -> dataOut.getString("part_code_")));
                grid.addBlock(FinanceTools.getIt().sum());
                grid.addBlock(gridStyle.getString("品牌", "Brand_", 5));
                // Same class-level joining as the phone block, left-aligned in a width-5 column.
                grid.addBlock(gridCommonStyle.getCustomString("类别", "partClass", () -> {
                            if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                                return String.format("%s-%s-%s",
                                        dataOut.getString("Class1_"),
                                        dataOut.getString("Class2_"),
                                        dataOut.getString("Class3_"));
                            } else {
                                if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                                    return String.format("%s-%s",
                                            dataOut.getString("Class1_"),
                                            dataOut.getString("Class2_"));
                                } else {
                                    return String.format("%s", dataOut.getString("Class1_"));
                                }
                            }
                        }, 5,
                        AlignEnum.Left.name()));
                grid.addBlock(gridCommonStyle.getDescSpecField(dataOut, "品名规格", "part_code_"));
                grid.addBlock(gridStyle.getString("单位", "Unit_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyle.getNumber("库存", "stock_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber("标准成本", "inup_", 4).align(AlginEnum.right));
                grid.addBlock(FinanceTools.getNumber("金额", "amount_", 4).sum());

                // The operation column links each row to modify with that row's part_code_, the
                // same target the phone layout uses.
                grid.addBlock(gridStyle.getOpera(2))
                        .onCallback("url", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmStockInitCost.modify");
                            url.putParam("code", dataOut.getString("part_code_"));
                            return url.getUrl();
                        });
                // Every template item is given the template-config icon under the key
                // templateConfigImg.
                grid.template().forEach(item -> {
                    item.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig());
                });
                grid.loadConfig(this);
            }
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName("从Excel导入").setSite("");
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export link passes the search call's service id and export key, so the export
            // refers to that same search.
            exportSection.addUrl()
                    .setSite("")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            if (this.getClient().isPhone()) {
                // The phone layout has no grid footer, so SumRecord totals stock_ and amount_ over
                // every row of dataOut; for example, stocks 10 and 5 show a total of 15.
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("stock_", "amount_").run();
                UISheetLine lineSection = new UISheetLine(toolbar);
                lineSection.setCaption("数据合计");

                new StrongItem(lineSection).setName("总库存").setValue(sr.getDouble("stock_"));
                new StrongItem(lineSection).setName("总金额").setValue(sr.getDouble("amount_"));
            }

            // 对传过来的消息进行显示
            String msg = jspPage.getValue(buff, "msg");
            // A non-empty message is shown once and then cleared in the buffer, so a reload does
            // not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }

        return jspPage;
    }

    /**
     * Shows one item's record for editing. A request without opera only renders the form; with
     * opera it saves the record, leaves a success message in the list's buffer and redirects to
     * execute.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmStockInitCost.class.getSimpleName(), "存货成本期初表");
        header.setPageTitle("维护");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 提示
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("修改期初成本");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmStockInitCost.class.getSimpleName())) {

            String code = this.getRequest().getParameter("code");
            // Without a code the download service is never called.
            if (Utils.isEmpty(code)) {
                jspPage.setMessage("商品料号代码不允许为空！");
                return jspPage;
            }

            ServiceSign svr = TradeServices.SvrStockInitCost.download.callLocal(this, DataRow.of("code", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIFormVertical form = jspPage.createForm();
            // The form starts from the downloaded record; readAll later lays the posted values
            // over it.
            form.setRecord(dataOut.current());

            {
                // 底部工具栏
                UIFooter footer = jspPage.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            }

            // 品牌
            new StringField(form, "品牌", "Brand_").setReadonly(true);

            // 类别
            StringField edClass = new StringField(form, "类别", "class");
            // Class text uses the same joining rule as the list: three, two or one levels
            // depending on which of Class3_ and Class2_ are filled.
            edClass.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    html.print("%s-%s-%s",
                            record.getString("Class1_"),
                            record.getString("Class2_"),
                            record.getString("Class3_"));
                } else {
                    if (!Utils.isEmpty(record.getString("Class2_"))) {
                        html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                    } else {
                        html.print("%s", record.getString("Class1_"));
                    }
                }
            });
            edClass.setReadonly(true);

            // 仓别
            new StringField(form, "仓别", "cw_code_").setReadonly(true);

            // 品名
            new StringField(form, "品名", "Desc_").setReadonly(true);

            // 规格
            new StringField(form, "规格", "Spec_").setReadonly(true);

            // 单位
            new StringField(form, "单位", "Unit_").setReadonly(true);

            // 库存
            new DoubleField(form, "库存", "stock_").setReadonly(true);

            // 标准成本
            new DoubleField(form, "标准成本", "inup_").setOninput("javascript:editInup()");

            // 金额
            new DoubleField(form, "金额", "amount_").setReadonly(true);

            // After readAll, form.current() holds the user's edits, which the save step below
            // copies.
            form.readAll();

            // 使用js算出金额
            jspPage.addScriptFunction(html -> html.println(
                    "function editInup(self){\n" +
                            "    var math = new MathUtils();\n" +
                            "    $('#amount_').val(math.mul($('#stock_').val(),$('#inup_').val()));\n" +
                            "}"));

            String submit = this.getRequest().getParameter("opera");
            // An empty or missing opera means a first visit, so the page is returned without
            // saving.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // A one-row dataset is built: part_code_ comes from the request, and copyRecord then
            // adds the form's fields such as cw_code_, inup_ and amount_.
            DataSet dataSet = new DataSet();
            dataSet.append();
            dataSet.setValue("part_code_", code);
            dataSet.copyRecord(form.current());
            ServiceSign saveSvr = TradeServices.SvrStockInitCost.save.callLocal(this, dataSet);
            if (saveSvr.isFail()) {
                jspPage.setMessage(saveSvr.dataOut().message());
                return jspPage;
            }

            // The message goes into the list's buffer because the redirect target, execute, is the
            // page that reads and clears it.
            buff.setValue("msg", "修改成功");
            return new RedirectPage(this, FrmStockInitCost.class.getSimpleName());
        }
    }

    /**
     * Delegates to ExportExcelQueue using this form's name and its own route as the export entry.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmStockInitCost", "FrmStockInitCost.exportList");
    }

    // 保存
    public void saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet();
        dataSet.setJson(this.getRequest().getParameter("data"));
        // A missing or empty payload leaves the result unset and only reports that nothing needs
        // saving.
        if (dataSet.eof()) {
            rm.setMessage("没有需要保存的数据");
            this.getResponse().getWriter().print(rm);
            return;
        }
        DataSet ds = new DataSet();
        // Only part_code_, cw_code_ and amount_ are copied from each posted row; any other posted
        // field is not passed to save.
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("part_code_", dataSet.getString("part_code_"));
            ds.setValue("cw_code_", dataSet.getString("cw_code_"));
            ds.setValue("amount_", dataSet.getDouble("amount_"));
        }
        // All rows go to the save service in one call, so a single success or failure message
        // covers the whole batch.
        ServiceSign svr = TradeServices.SvrStockInitCost.save.callLocal(this, ds);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.dataOut().message());
        }
        this.getResponse().getWriter().print(rm);
    }

    // 将库存导入期初成本，由后台执行
    public IPage importInit() {
        // 定义缓存对象
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStockInitCost")) {
            // Asks the service to start the import with type 1; this method only records the
            // outcome message and redirects, while the import itself runs in the background.
            ServiceSign svr = TradeServices.SvrStockInitCost.importInit.callLocal(this,
                    DataRow.of("type", 1));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "后台正在导入数据，完成后将会发送消息提醒您导入完成！");
            }
            return new RedirectPage(this, "FrmStockInitCost");
        }
    }

    // 从Excel中导入存货期初数据
    public IPage importBatchExcel() {
        // The page object is used only to hold a "choose a file" message; every path ends by
        // buffering msg and redirecting to execute.
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmStockInitCost.importBatchExcel");

            // 初始化数据
            imp.init();
            // Files are processed only when the head flag importBatchFile is "true"; otherwise msg
            // stays empty and execute shows nothing.
            if ("true".equals(imp.dataSet().head().getString("importBatchFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each selected file is saved on its own. A failed file adds its message to
                    // msg and the loop moves on; the completion message is reported only when no
                    // file has failed.
                    boolean failed = false;
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        ServiceSign svr = TradeServices.SvrStockInitCost.save.callLocal(this, data);
                        if (svr.isFail()) {
                            msg = failed ? msg + "；" + svr.message() : svr.message();
                            failed = true;
                            continue;
                        }
                        if (!failed)
                            msg = "存货期初成本批次维护完成！";
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column from the exception are zero-based and shown one-based: row 0, column
            // 2 is reported as row 1, column 3.
            msg = String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage();
        }
        // 定义缓存对象
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStockInitCost")) {
            // Each single quote becomes backslash-quote before storing, so it's is stored as
            // it\'s.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "FrmStockInitCost");
    }

    /**
     * Adds an opening record from a chosen product, warehouse and opening price. The first display
     * only renders the form, and a submission calls appendInitRecord and reports the result on
     * this page.
     */
    public IPage appendInitRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        {// 工具栏功能
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmStockInitCost", "存货成本期初表");
            header.setPageTitle("增加存货期初记录");
        }
        {// 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 提示
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("增加存货期初记录");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmStockInitCost.appendInitRecord")) {
            UIFormVertical form = jspPage.createForm();
            {// 底部工具栏
                UIFooter footer = jspPage.getFooter();
                footer.addButton("增加", String.format("javascript:submitForm('%s','append')", form.getId()));
            }

            // The form posts back to this same method, so a submission comes back here with values
            // for readAll.
            form.setAction("FrmStockInitCost.appendInitRecord");

            // 选择商品
            CodeNameField fdPartCode = new CodeNameField(form, "商品选择", "part_code_");
            fdPartCode.setDialog(DialogConfig.showProductDialog());

            // 期初仓别选择
            StringField fdCwCode = new StringField(form, "仓别", "cw_code_");
            fdCwCode.setDialog(DialogConfig.showPartStockDialog());

            // 期初单价
            new DoubleField(form, "期初单价", "inup_");

            // An empty readAll result is taken as the first display, and the service is not
            // called.
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }

            // The service receives the form's current record (part_code_, cw_code_, inup_); a
            // failure message is shown and the form stays open for correction.
            ServiceSign svr = TradeServices.SvrStockInitCost.appendInitRecord.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("增加记录成功");
            return jspPage;
        }
    }

    /**
     * Passes funcId to the base class's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
