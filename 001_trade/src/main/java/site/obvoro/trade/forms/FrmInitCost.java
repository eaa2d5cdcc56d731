/*
 * Lists, edits and imports opening cost unit prices per product for the stock cost year-month,
 * backed by the SvrInitCost trade services. execute builds a search form, calls the search service
 * and renders the rows as chunks on phones or as a checkbox grid on PC. modify, refetchPrice,
 * importStock and importBatchExcel call the matching services, write a result text under "msg" in
 * a per-user MemoryBuffer named "FrmInitCost", and redirect to the main page. On that page execute
 * shows the text once and then clears it. Excel import goes through ImportExcelPage, which hands
 * each parsed row to importExecute to be saved.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.AlignEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.StockCostYearMonth;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring's prototype scope gives a new form instance each time one is requested, so per-request
 * state is not shared between requests.
 */
@Webform(module = "McTradeCost", name = "成本开账明细", group = MenuGroupEnum.基本设置)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-12-11")
public class FrmInitCost extends CustomForm implements IimportExcel {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        var footer = jspPage.getFooter();
        footer.addButton("库存导入", "FrmInitCost.importStock");
        // The script is given the form id 'form2' and the refetchPrice action. refetchPrice reads
        // the "items" checkboxes and the hidden "ym" field, and both of those live in form2 below.
        footer.addButton("重取单价", "javascript:batchUpdateStatusAll('form2', '1', 'FrmInitCost.refetchPrice')"); // 重新计算和提取期初成本

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("将库存不为零的商品导入期初成本开账表，用于贸易业成本明细计算");
        section1.addLine("相关操作中的导入功能，只会修改单价！");

        // Every action in this class opens the buffer with this same user code and form name. That
        // shared key is what lets a message written by another action show up here after the
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmInitCost")) {
            jspPage.addScriptFile("js/TFrmInitCost.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            // The year-month goes both into the read-only search field and into form2's hidden
            // "ym" field, so the list and a later refetch use the same period.
            var ym = StockCostYearMonth.getYearMonth(this);

            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            // These defaults cap the search at 500 rows and supply the year-month before any
            // request values are read.
            dataIn.setValue("maxRecord", 500);
            dataIn.setValue("ym_", ym);
            search.action("FrmInitCost").buffer(buff).dataRow(dataIn).strict(false);
            // Brand, class and zero-price filters start hidden on phones and are selectable on PC.
            // The year-month block is always forced visible.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString("商品搜索", "part_code_"), "maxRecord"));
            search.addBlock(formStyle.getString("期初年月", "ym_").readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getString("商品品牌", "Brand_")
                    .dialog(new String[]{DialogConfig.showBrandDialog()}).readonly(true)).display(display);
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(new String[]{"showProductClassDialog"}).readonly(true)).display(display);
            search.addBlock(formStyle.getBoolean("单价为0", "part_oriup_")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // Runs the search with the row built from the defaults and the request. On failure
            // only the message is shown, and no list, import link or export link is added.
            var svr = TradeServices.SvrInitCost.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            var form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The hidden field carries the year-month to refetchPrice. Without it, that action
            // stops with its empty year-month message.
            form2.addHidden("ym", ym);

            if (this.getClient().isPhone()) { //手机端
                var chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut).strict(false);
                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getString2("", "tb_date_"));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString2("品牌", "Brand_"));
                // The lambda reads dataOut's current record, so its value follows whichever row
                // dataOut is on when rendered. With Class1_="A", Class2_="B" and an empty Class3_
                // it gives "A-B". With Class2_ empty but Class3_ set it takes the first branch,
                // which gives "A--C".
                block2.slot1(chunkStyle.getCustomRowString("类别", "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s",
                                dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s",
                                dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s",
                                dataOut.getString("Class1_"));
                    }
                }));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString2("单位", "Unit_"));
                block3.slot1(blockStyle.getRowNumber("库存", "stock_"));

                var block4 = new VuiBlock2201(chunk);
                block4.slot0(blockStyle.getRowNumber("料品成本单价", "part_oriup_"));
                block4.slot1(blockStyle.getRowNumber("人工成本单价", "work_oriup_"));

                var block5 = new VuiBlock3201(chunk);
                block5.slot0(blockStyle.getRowNumber("费用成本单价", "charge_oriup_"));
                block5.slot1(blockStyle.getRowNumber("其他成本单价", "other_oriup_"));
                block5.slot2(blockStyle.getRowNumber("金额", "amount_"));

            } else {
                var grid = new VuiGrid(form2);
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                var gridStyle = grid.defaultStyle();
                var commonGridStyle = new SsrGridStyleCommon();
                // Each checkbox value is the row's part_code_, so the submitted "items" are
                // product codes. refetchPrice turns each one into a service row.
                grid.addBlock(gridStyle.getBoolean("选择", "items", 2)
                        .readonly(false)
                        .allowCheckedAll(true)
                        .value(() -> dataOut.getString("part_code_")));
                grid.addBlock(FinanceTools.getIt().sum());
                grid.addBlock(gridStyle.getString("品牌", "Brand_", 5));

                // The category column uses the same three-level join as the phone layout: "A-B-C"
                // when Class3_ is set, "A-B" when only Class2_ is, otherwise just Class1_.
                grid.addBlock(commonGridStyle.getCustomString("类别", "partClass", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s",
                                dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s",
                                dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s",
                                dataOut.getString("Class1_"));
                    }
                }, 5, AlignEnum.Left.name()));

                grid.addBlock(commonGridStyle.getDescSpecField(dataOut, "品名规格", "part_code_"));
                grid.addBlock(gridStyle.getString("单位", "Unit_", 3).align(AlginEnum.center));
                grid.addBlock(gridStyle.getNumber("库存", "stock_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber("料品成本单价", "part_oriup_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber("人工成本单价", "work_oriup_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber("费用成本单价", "charge_oriup_", 4).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber("其他成本单价", "other_oriup_", 4).align(AlginEnum.right));
                grid.addBlock(FinanceTools.getNumber("金额", "amount_", 4).sum());
                // Each row's operation link opens modify with code set to that row's part_code_,
                // which modify requires.
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmInitCost.modify");
                    url.putParam("code", dataOut.getString("part_code_"));
                    return url.getUrl();
                });

                grid.template().forEach(t -> {
                    // Adds the template-config icon to every grid template before the user's saved
                    // grid configuration is loaded.
                    t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig());
                });
                grid.loadConfig(this);
            }

            var section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("从Excel导入").setSite("FrmInitCost.importExcel");

            // 加上导出连接
            var section3 = new UISheetExportUrl(toolbar);
            // The export link carries the search service id and its export key, so exportList
            // exports the same query the page just ran.
            section3.addUrl()
                    .setSite("FrmInitCost.exportList")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Phone chunks show no column totals, so stock and amount are summed over all of
            // dataOut here. On PC the grid's sum blocks show totals instead.
            if (this.isPhone()) {
                var sr = new SumRecord(dataOut);
                sr.addField("stock_", "amount_").run();
                var section4 = new UISheetLine(toolbar);
                section4.setCaption("数据合计");
                new StrongItem(section4).setName("总库存").setValue(sr.getDouble("stock_"));
                new StrongItem(section4).setName("总金额").setValue(sr.getDouble("amount_"));
            }

            // A message left by another action is shown once and then reset to empty. A reload
            // after a redirect therefore does not repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 修改期初年月成本
    public IPage modify() {
        // This method serves two requests. Without an "opera" parameter it only shows the loaded
        // record. With one, it saves the posted prices and redirects.
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmInitCost", "期初成本开账维护");
        header.setPageTitle("维护");

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("修改期初成本单价");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmInitCost")) {
            // The product code is required both to load the record and to key the save. An empty
            // code stops here before any service call.
            String code = getRequest().getParameter("code");
            if (Utils.isEmpty(code)) {
                jspPage.setMessage("商品料号代码不允许为空！");
                return jspPage;
            }

            var svr = TradeServices.SvrInitCost.download.callLocal(this, DataRow.of("code", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIFormVertical form = jspPage.createForm();
            // The form edits the record returned by download. Brand, class, description and unit
            // are read-only; only the four unit-cost fields are editable.
            form.setRecord(dataOut.current());

            var footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            new StringField(form, "品牌", "Brand_").setReadonly(true);
            var classField = new StringField(form, "类别", "class");
            classField.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"), record.getString("Class3_"));
                } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                    html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                } else {
                    html.print("%s", record.getString("Class1_"));
                }
            });
            classField.setReadonly(true);
            new StringField(form, "品名规格", "Desc_").setReadonly(true);
            new StringField(form, "单位", "Unit_").setReadonly(true);
            new DoubleField(form, "料品成本单价", "part_oriup_");
            new DoubleField(form, "人工成本单价", "work_oriup_");
            new DoubleField(form, "费用成本单价", "charge_oriup_");
            new DoubleField(form, "其他成本单价", "other_oriup_");

            // Copies posted values into the form record, so the save below sends the edited prices
            // rather than the loaded ones.
            form.readAll();

            var submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The save service takes a one-row DataSet. part_code_ is set from the request code
            // first, and then the form's fields are copied into the same row.
            var dataSet = new DataSet();
            dataSet.append();
            dataSet.setValue("part_code_", code);
            dataSet.copyRecord(form.current());
            var saveSvr = TradeServices.SvrInitCost.save.callLocal(this, dataSet);
            if (saveSvr.isFail()) {
                jspPage.setMessage(saveSvr.dataOut().message());
                return jspPage;
            }

            // The success text is left in the shared buffer for execute to show after the
            // redirect. A failed save instead stays on this page with the service message.
            buff.setValue("msg", "修改成功");
            return new RedirectPage(this, "FrmInitCost");
        }
    }

    // 重取单价
    public IPage refetchPrice() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmInitCost")) {
            // The selected product codes and the year-month come from form2's checkboxes and
            // hidden field. Each failed check writes its message and redirects without calling the
            // service.
            var items = getRequest().getParameterValues("items");
            var ym = getRequest().getParameter("ym");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择记录，在执行此操作");
                return new RedirectPage(this, "FrmInitCost");
            }

            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "年月为空，无法重新单价！");
                return new RedirectPage(this, "FrmInitCost");
            }

            // The year-month goes in the head and each selected code becomes one body row. For
            // example, items ["P1","P2"] produce two rows under ym_ in the head.
            var dataSet = new DataSet();
            dataSet.head().setValue("ym_", ym);
            for (int i = 0; i < items.length; i++) {
                dataSet.append();
                dataSet.setValue("part_code_", items[i]);
            }

            // The success text is the default and is replaced by the service's message only on
            // failure. Either way the result is shown through the buffer after the redirect.
            var msg = "重新计算成功！";
            var svr = TradeServices.SvrInitCost.refetchPrice.callLocal(this, dataSet);
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }

            buff.setValue("msg", msg);
            return new RedirectPage(this, "FrmInitCost");
        }
    }

    // 导入当期仓库不为0的库存
    public IPage importStock() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmInitCost")) {
            // Takes no input beyond the handle. On success the message tells the user the import
            // runs in the background and that a notice follows when it is done.
            var svr = TradeServices.SvrInitCost.importStock.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "后台正在导入数据，完成后将会发送消息提醒您导入完成！");
            }
            return new RedirectPage(this, "FrmInitCost");
        }
    }

    // 导出到Excel
    public IPage exportList() throws WorkingException {
        // The service id and export key this needs arrive as request parameters, from the export
        // link that execute added to the toolbar.
        var queue = new ExportExcelQueue(this);
        return queue.export("FrmInitCost", "FrmInitCost.exportList");
    }

    public IPage importBatchExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        var msg = "";
        // msg starts empty and stays empty when the upload is not flagged as a batch file. Execute
        // treats an empty message as nothing to show.
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmInitCost.importBatchExcel");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("importBatchFile"))) {
                DataSet dataSet = imp.dataSet();
                // eof right after loading means the file produced no data rows, so nothing is
                // saved.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Every row is saved even after a failure. Once a row fails, msg keeps the
                    // failure text, and a later successful row does not replace it.
                    while (dataSet.fetch()) {
                        // Each sheet row is read into its own DataSet and saved separately, so
                        // rows saved before a failing row stay saved.
                        var data = imp.readFileData(dataSet.current());
                        var svr = TradeServices.SvrInitCost.save.callLocal(this, data);
                        if (svr.isFail()) {
                            msg = svr.message();
                            continue;
                        }
                        if ("".equals(msg))
                            msg = "期初成本批次维护完成！";
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The exception's row and column are each raised by one for display. For example, row
            // 0 and column 2 are reported as row 1, column 3.
            msg = String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage();
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmInitCost")) {
            // Each single quote becomes a backslash and a quote. For example, "it's" is stored as
            // "it\'s" before being shown on the main page.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }

        return new RedirectPage(this, "FrmInitCost");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the function id through the parent's default handling.
        return super.callDefault(funcId);
    }

    @Override
    public IPage importExcel() throws Exception {
        // Each addColumn pairs a data field with its spreadsheet heading, which sets which columns
        // the import maps. Only part_code_ is checked as required, in importExecute.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("part_code_", "*商品编号");
        page.addColumn("tb_date_", "日期");
        page.addColumn("Brand_", "品牌");
        page.addColumn("Class1_", "商品大类");
        page.addColumn("Class2_", "商品中类");
        page.addColumn("Class3_", "商品系列");
        page.addColumn("Desc_", "品名");
        page.addColumn("Spec_", "规格");
        page.addColumn("Unit_", "单位");
        page.addColumn("stock_", "库存");
        page.addColumn("part_oriup_", "料品成本单价");
        page.addColumn("work_oriup_", "人工成本单价");
        page.addColumn("charge_oriup_", "费用成本单价");
        page.addColumn("other_oriup_", "其他成本单价");
        page.addColumn("amount_", "金额");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        // A row without a product code fails here, before any service call.
        if (!current.hasValue("part_code_"))
            return ImportResult.fail("商品编号不能为空！");

        // The save service expects a DataSet, so the imported row is copied into a new one-row
        // set.
        var data = new DataSet();
        data.append();
        data.copyRecord(current);

        var svr = TradeServices.SvrInitCost.save.callLocal(handle, data);
        if (svr.isFail())
            return new ImportResult(false, 0, svr.dataOut().message());

        var dataOut = svr.dataOut();
        // A successful result carries the UID_ returned by the save service. A failed save reports
        // 0 with the service's message.
        return new ImportResult(true, dataOut.getInt("UID_"), "导入成功");
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }
}
