/*
 * Serves a page for viewing and adjusting the material amounts on work-in-progress cost records,
 * one record per cost month, order number, order line and material code. The list page loads
 * records through searchPartAdjust. Each row on the desktop grid links to an edit page, which
 * saves an edited row or removes it. A separate add page lists candidate rows from searchMK with
 * checkboxes, and the ticked rows are posted to a handler that creates adjustments through
 * appendPartAdjust. Handlers that redirect leave a result text under "msg" in a per-user
 * MemoryBuffer, and the page they redirect to shows that text once and then clears it. The add
 * flow uses the buffer named "FrmStockPartAdjust.append", and the list, edit and delete flow uses
 * "FrmStockPartAdjust".
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 在制品成本调整表
 */
@Webform(module = "McProduceCost", name = "在制品成本调整表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmStockPartAdjust extends CustomForm {


    /**
     * Builds the list page: a search form, a call to searchPartAdjust with the search row, and
     * then either phone cards or a desktop grid. It ends by showing any message that delete or
     * modify left in the shared buffer.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        var footer = jspPage.getFooter();
        footer.addButton("增加", "FrmStockPartAdjust.append");

        var toolbar = jspPage.getToolBar(this);
        var sectionHelp = new UISheetHelp(toolbar);
        sectionHelp.addLine("当在制品成本汇总的材料成本金额与实际成本金额出现差异时");
        sectionHelp.addLine("在此页面对材料金额进行调整");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartAdjust")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");

            var search = new VuiForm(jspPage.getContent());
            search.action("FrmStockPartAdjust");
            var dataIn = new DataRow();
            // Defaults the cost month to the month before today in yyyyMM form, which matches the
            // six-digit pattern required on the field below. maxRecord defaults to 500 and is sent
            // to the service with the other search values.
            dataIn.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            dataIn.setValue("maxRecord", 500);
            // The search form gets the same per-user buffer that delete and modify write their
            // "msg" into. That buffer is opened in this try block and closed when the method
            // returns.
            search.buffer(buff).dataRow(dataIn).strict(false);
            // Phone and PC use different template ids, so each layout keeps its own
            // custom-template config. On PC the optional filters switch from hidden by default to
            // selectable display.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 加载自定义模板字段
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The cost month is required and must be six digits (four for the year, two for the
            // month). It is wrapped with maxRecord into one custom search button block, so the
            // month and the record limit are submitted together.
            var cusBtn = new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("成本年月", "ym_")
                            .patten("\\d{4}\\d{2}")
                            .placeholder("yyyyMM")
                            .required(true)
                            .dialog(DialogConfig.showYMDialog()),
                    "maxRecord");
            search.addBlock(cusBtn);

            search.addBlock(formStyle.getString("订单单号", "tb_no_")).display(display);
            search.addBlock(formStyle.getCodeName("生产商品", "part_code_", DialogConfig.showProductDialog())
                    .readonly(true)).display(display);
            search.addBlock(formStyle.getCodeName("领料商品", "ba_code_", DialogConfig.showProductDialog())
                    .readonly(true)).display(display);

            search.loadConfig(this);
            // Fills the search row from the request. The "submit" argument is passed as the form's
            // submit trigger name.
            search.readAll(this.getRequest(), "submit");

            // On failure the page shows only the service message and renders no list. It also
            // skips the buffered-message step at the end of the method.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchPartAdjust.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // On phones the rows are drawn as card blocks. These cards have no link to modify, so
            // editing is only reachable from the desktop grid.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyleCommon = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // Shows the finished product's description and specification, looked up from the
                // result set by part_code_, without a title.
                block1.slot1(blockStyleCommon.getDescSpecField(dataOut, "part_code_").hideTitle());

                var block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("成本年月", "ym_"));
                block11.slot1(blockStyleCommon.getTBLinkField("订单单号", "tb_no_").row());

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString2("单序", "it_"));
                block2.slot1(blockStyle.getRowString2("单位", "Unit_"));

                var block3 = new VuiBlock1101(chunk);
                // The material uses the BADesc_ and BASpec_ columns instead of the product's own
                // description columns.
                block3.slot0(blockStyleCommon.getDescSpecField(dataOut, "材料", "descSpec", "ba_code_").descField("BADesc_").specField("BASpec_").row());
            } else {
                // Desktop grid columns come straight from the service result fields. The
                // adjustment amount is the only numeric column.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "领料料号", "ba_code_");
                StringField col1 = new StringField(grid, "成本年月", "ym_", 3);
                col1.setAlign("center");
                new TBLinkField(grid, "订单单号", "tb_no_", "it_");
                new DescSpecField(grid, "成品", "part_code_");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                col5.setAlign("center");
                DescSpecField col6 = new DescSpecField(grid, "材料", "ba_code_");
                col6.setDescField("BADesc_");
                col6.setSpecField("BASpec_");
                StringField col7 = new StringField(grid, "材料单位", "BAUnit_", 3);
                col7.setAlign("center");
                new DoubleField(grid, "调整金额", "amount_", 5);

                // Adds a per-row operation column that links each record to modify, keyed by its
                // month, order number, line and material code.
                OperaField operaField = new OperaField(grid, "操作", 6);
                operaField.setShortName("");
                operaField.setValue("内容");
                // The parameter names ym, tbNo, it and baCode are the ones modify() reads. Renaming them
                // on either side breaks the link.
                operaField.createUrl((record, url) -> {
                    url.setSite("FrmStockPartAdjust.modify");
                    url.putParam("ym", record.getString("ym_"));
                    url.putParam("tbNo", record.getString("tb_no_"));
                    url.putParam("it", record.getString("it_"));
                    url.putParam("baCode", record.getString("ba_code_"));
                });
            }
            // Shows a pending result message once and then blanks it in the buffer, so a page
            // refresh does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the add page. It searches candidate rows with searchMK and renders them in form2,
     * with one checkbox per row. The add button submits form2 to appendPartAdjust, which shares
     * this method's buffer name so that its result message shows up here after the redirect.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("添加调整明细");
        var footer = jspPage.getFooter();
        footer.addButton("添加", "javascript:submitForm('form2')");

        var toolbar = jspPage.getToolBar(this);
        var sectionHelp = new UISheetHelp(toolbar);
        sectionHelp.addLine("添加调整明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartAdjust.append")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            var search = new VuiForm(jspPage.getContent());
            search.action("FrmStockPartAdjust.append");
            var dataIn = new DataRow();
            dataIn.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            dataIn.setValue("maxRecord", 500);
            search.buffer(buff).dataRow(dataIn).strict(false);
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_append_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_append_search_pc");
            }
            // 加载自定义模板字段
            SsrFormStyleDefault formStyle = search.defaultStyle();
            var cusBtn = new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("成本年月", "ym_")
                            .patten("\\d{4}\\d{2}")
                            .placeholder("yyyyMM")
                            .required(true)
                            .dialog(DialogConfig.showYMDialog()),
                    "maxRecord");
            search.addBlock(cusBtn);

            search.addBlock(formStyle.getString("订单单号", "tb_no_")).display(display);
            search.addBlock(formStyle.getCodeName("生产商品", "part_code_", DialogConfig.showProductDialog())
                    .readonly(true)).display(display);
            search.addBlock(formStyle.getCodeName("领料商品", "ba_code_", DialogConfig.showProductDialog())
                    .readonly(true)).display(display);

            search.loadConfig(this);
            // Unlike the list page, readAll is also given "search" here. The same month and
            // record-limit defaults are applied first.
            search.readAll(this.getRequest(), "submit", "search");

            ServiceSign svr = TradeServices.SvrStockInitCost.searchMK.callLocal(this, search.dataRow());

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The searched month is posted as a hidden field, because the checkbox values carry no
            // month. appendPartAdjust rejects the request if this value is empty.
            form2.addHidden("ym_", search.dataRow().getString("ym_"));
            form2.setAction("FrmStockPartAdjust.appendPartAdjust");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField selectField = new CustomField(grid, "选择", 2);
            selectField.setShortName("");
            selectField.setAlign("center");
            selectField.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("tb_no_"), record.getString("it_"),
                        record.getString("part_code_"), record.getString("ba_code_")
                );
            });

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "年月", "ym_", 4);
            TBLinkField col2 = new TBLinkField(grid, "订单单号", "tb_no_");
            StringField col3 = new StringField(grid, "单序", "it_", 3);
            DescSpecField col4 = new DescSpecField(grid, "成品", "part_code_");
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            col5.setAlign("center");
            DescSpecField col6 = new DescSpecField(grid, "材料", "ba_code_");
            col6.setDescField("BADesc_");
            col6.setSpecField("BASpec_");
            StringField col7 = new StringField(grid, "材料单位", "BAUnit_", 3);
            col7.setAlign("center");

            // On phones the grid is regrouped into three lines that place only the line number,
            // product, month, order number, line and unit columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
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
     * Handles the form2 post from the add page. It turns the ticked checkbox values into one
     * DataSet, with the month in the head and one body row per selection, and sends it to
     * appendPartAdjust. Every outcome redirects back to the add page with a message left in the
     * buffer.
     */
    public IPage appendPartAdjust() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartAdjust.append")) {
            String[] items = getRequest().getParameterValues("tbNos");
            String ym = getRequest().getParameter("ym_");
            // A post with nothing ticked returns null or an empty array here. The user is sent
            // back with a prompt and no service is called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品明细");
                return new RedirectPage(this, "FrmStockPartAdjust.append");
            }
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "成本年月不允许为空！");
                return new RedirectPage(this, "FrmStockPartAdjust.append");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ym_", ym);
            for (String item : items) {
                // Each value must hold at least four backtick-separated parts. A shorter value
                // makes the index reads below throw ArrayIndexOutOfBoundsException.
                String[] arr = item.split("`");
                String tbNo = arr[0];
                String it = arr[1];
                String partCode = arr[2];
                String baCode = arr[3];

                dataIn.append();
                dataIn.setValue("tb_no_", tbNo);
                dataIn.setValue("it_", it);
                dataIn.setValue("part_code_", partCode);
                dataIn.setValue("ba_code_", baCode);
            }
            // The result message is left in the add page's buffer either way, so it appears after
            // the redirect.
            ServiceSign svr = TradeServices.SvrStockInitCost.appendPartAdjust.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "添加成功");
            }
            return new RedirectPage(this, "FrmStockPartAdjust.append");
        }
    }

    /**
     * Saves edited rows posted as JSON in the "data" parameter and writes a ResultMessage straight
     * to the response instead of returning a page. The result flag is set to true only when
     * modifyPartAdjust succeeds.
     */
    public void saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));

        // If the JSON holds no rows, the method answers with a "nothing to save" message and
        // leaves the result flag unset.
        if (dataSet.eof()) {
            rm.setMessage("没有需要保存的数据");
            getResponse().getWriter().print(rm);
            return;
        }

        DataSet ds = new DataSet();

        // Only the four key fields and amount_ are copied into the dataset sent to the service.
        // Any other fields in the posted rows are dropped.
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("ym_", dataSet.getString("ym_"));
            ds.setValue("tb_no_", dataSet.getString("tb_no_"));
            ds.setValue("it_", dataSet.getString("it_"));
            ds.setValue("ba_code_", dataSet.getString("ba_code_"));
            ds.setValue("amount_", dataSet.getDouble("amount_"));
        }
        ServiceSign svr = TradeServices.SvrStockInitCost.modifyPartAdjust.callLocal(this, ds);

        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Deletes one adjustment identified by the request parameters ym_, tb_no_, it_ and ba_code_.
     * These names differ from the short names that modify reads. The outcome goes into the list
     * page's buffer, and the redirect lets execute show it.
     */
    public IPage delete() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartAdjust")) {
            String ym = getRequest().getParameter("ym_");
            String tbNo = getRequest().getParameter("tb_no_");
            String it = getRequest().getParameter("it_");
            String baCode = getRequest().getParameter("ba_code_");

            ServiceSign svr = TradeServices.SvrStockInitCost.deletePartAdjust.callLocal(this, DataRow.of("ym_", ym, "tb_no_", tbNo, "it_", it, "ba_code_", baCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "FrmStockPartAdjust");
    }

    /**
     * Edit page for one adjustment, opened from the list link with ym, tbNo, it and baCode. It
     * loads the record, shows it with only the amount editable, and then acts on the opera
     * parameter: none, delete or modify.
     */
    public IPage modify() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmStockPartAdjust", "在制品成本调整");
        header.setPageTitle("维护");
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("修改料品调整金额");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartAdjust")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            String ym = getRequest().getParameter("ym");

            // Order number, line and month are checked in that order, and the first missing one is
            // reported alone. baCode is not checked and may be absent from the query.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("订单单号不允许为空！");
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage("订单单序不允许为空！");
                return jspPage;
            }
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage("年月不允许为空！");
                return jspPage;
            }

            // 获取资料
            ServiceSign svr = TradeServices.SvrStockInitCost.searchPartAdjust.callLocal(this,
                    DataRow.of("ym_", ym, "tb_no_", tbNo, "ba_code_", getRequest().getParameter("baCode")));
            // it_ is not sent to the service, so the returned rows are searched for the requested
            // line afterwards.
            DataSet dataOut = svr.dataOut();
            // it must be numeric, or Integer.parseInt throws. When the line is found, locate
            // leaves the dataset positioned on that row for the steps below.
            if (svr.isFail() || !dataOut.locate("it_", Integer.parseInt(it))) {
                jspPage.setMessage(svr.isFail() ? dataOut.message() : "找不到要修改的调整记录！");
                return jspPage;
            }
            // Builds single display fields from description plus specification. trim removes the
            // stray space when one part is empty, so "Bolt" with an empty spec becomes "Bolt".
            dataOut.setValue("part_code__name", String.join(" ", dataOut.getString("Desc_"), dataOut.getString("Spec_")).trim());
            dataOut.setValue("ba_code__name", String.join(" ", dataOut.getString("BADesc_"), dataOut.getString("BASpec_")).trim());

            var form = jspPage.createForm();
            form.setRecord(dataOut.current());
            var footer = jspPage.getFooter();
            // The second argument of each submitForm call matches the opera values handled below.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton("删除", String.format("javascript:submitForm('%s','delete')", form.getId()));

            // Every field except the adjustment amount is read-only, so only amount_ can change
            // through this form.
            new StringField(form, "成本年月", "ym_").setReadonly(true);
            new StringField(form, "订单单号", "tb_no_").setReadonly(true);
            new StringField(form, "订单单序", "it_").setReadonly(true);
            new StringField(form, "成品", "part_code__name").setReadonly(true);
            new StringField(form, "单位", "Unit_").setReadonly(true);
            new StringField(form, "材料", "ba_code__name").setReadonly(true);
            new StringField(form, "材料单位", "BAUnit_").setReadonly(true);
            new DoubleField(form, "调整金额", "amount_");
            // Overlays the posted values onto the loaded record, so form.current() holds the keys
            // together with any edited amount.
            form.readAll();

            // 执行逻辑
            String submit = getRequest().getParameter("opera");
            // With no opera value, the request is a plain display of the record.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            if ("delete".equals(submit)) {
                // 删除数据
                var current = form.current();
                // Deletes by the four key values of the displayed record. The result message is
                // left for the list page after the redirect.
                var svrDelete = TradeServices.SvrStockInitCost.deletePartAdjust.callLocal(this,
                        DataRow.of("ym_", current.getString("ym_"), "tb_no_", current.getString("tb_no_"), "it_",
                                current.getString("it_"), "ba_code_", current.getString("ba_code_")));
                if (svrDelete.isFail()) {
                    buff.setValue("msg", svrDelete.dataOut().message());
                } else {
                    buff.setValue("msg", "删除成功！");
                }
            } else if ("modify".equals(submit)) {
                // 保存数据
                DataSet dataSet = new DataSet();
                // Sends the whole current record as a one-row dataset. On failure the user stays
                // on this page with the error. On success the message is buffered and the list is
                // shown.
                dataSet.append();
                dataSet.copyRecord(form.current());
                var svrModify = TradeServices.SvrStockInitCost.modifyPartAdjust.callLocal(this, dataSet);
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "修改成功");
            }
            // Delete, a successful modify and any unrecognised opera value all end on the list
            // page. An unrecognised value leaves no message.
            return new RedirectPage(this, "FrmStockPartAdjust");
        }
    }

    /**
     * Passes the function id straight to the base class dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
