/*
 * A web form that keeps a list of products which take no deduction within a date range. execute
 * lists the saved entries through SvrPartRebate.search, with checkboxes carrying UID_ for delete
 * and editable dates that the page script posts to save. appendStep1 searches candidate products
 * by text, brand and class, and its checkboxes post product codes to append. append and delete
 * store a one-time message in a per-user MemoryBuffer keyed by the page they redirect to; that
 * page shows the message and then clears it. save answers a script request by printing a
 * ResultMessage instead of returning a page.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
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
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Access needs the wholesale stock-out permission, and prototype scope gives each request its own
 * form instance.
 */
@Webform(module = "TOrd", name = "无扣点产品表", group = MenuGroupEnum.基本设置)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmPartRebate extends CustomForm {

    /**
     * Builds the list page: a search form with text, record limit and two required date ranges,
     * then a grid of the entries the search service returns.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置商品在某段时间范围内不进行扣点");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // The save button calls the page script, which posts to FrmPartRebate.save; the delete
        // button submits form2, whose action is FrmPartRebate.delete.
        footer.addButton("新增商品", "FrmPartRebate.appendStep1");
        footer.addButton("保存", "javascript:updateData('FrmPartRebate.save')");
        footer.addButton("删除", "javascript:submitForm('form2')");

        // The buffer name "FrmPartRebate" is the same one delete writes to, so a message left by
        // delete can be read and cleared here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartRebate")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/ord/commission/FrmPartRebate.js");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPartRebate").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            // A default limit of 500 records is placed in the row before the request is read.
            search.dataRow().setValue("MaxRecord_", 500);

            // Both date ranges must match yyyy-MM-dd, for example 2000-01-31, before the form
            // submits.
            search.addBlock(style.getDateRange("生效日期", "EffectDateFrom_", "EffectDateTo_").required(true)
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getDateRange("失效日期", "EndDateFrom_", "EndDateTo_").required(true)
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));

            search.loadConfig(this);

            // The filled search row is passed whole to the search service as its input.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.SvrPartRebate.search.callLocal(this, search.dataRow());
            // On failure only the message is shown and no grid is built; try-with-resources still
            // closes the buffer.
            if (svr.isFail()) {
                // 提示失败消息
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmPartRebate.delete");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // Each checkbox carries the row's UID_, which is what delete receives under the name
            // checkBoxName; the footer's check-all targets the same id.
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                    record.getString("UID_")));

            ItField it = new ItField(grid);
            // These zero-width columns keep UID_ and PartCode_ in each row, and save copies
            // exactly these two fields along with both dates.
            new StringField(grid, "uid", "UID_", 0);
            new StringField(grid, "partCode", "PartCode_", 0);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "生效日期", "EffectDate_", 5);
            // The date is printed without its time part; the cell is editable, and clicking it
            // calls selectDate in the page script.
            col2.setReadonly(false).createText((record, html) -> {
                String effectDate = record.getFastDate("EffectDate_").getDate();
                html.print(effectDate);
            }).setOnclick("selectDate(this)");
            StringField col3 = new StringField(grid, "失效日期", "EndDate_", 5);
            col3.setReadonly(false).createText((record, html) -> {
                String endDate = record.getFastDate("EndDate_").getDate();
                html.print(endDate);
            }).setOnclick("selectDate(this)");

            // Only phone clients get this layout: checkbox, index and product on one line, then
            // both dates on a second line laid out as a table.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // The message is shown once and then reset to an empty string, so reloading the page
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the product picker: a text, brand and class search whose result grid lets the user
     * tick products and post them to append.
     */
    public IPage appendStep1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("新增商品");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("加入", "javascript:submitForm('form2');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("添加不参与扣点的商品");

        // This buffer name matches the one append writes to, so the result of an add appears on
        // this page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartRebate.appendStep1")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPartRebate.appendStep1").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_appendStep1_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(style.getString("商品品牌", "Brand_").dialog(new String[]{DialogConfig.showBrandDialog()}).readonly(true)
                    .placeholder("请点击获取品牌"));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(new String[]{DialogConfig.showProductClassDialog()}).
                    readonly(true).
                    placeholder("请点击选择商品类别"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The chosen class path is split on "->" into up to three levels; for example
            // "A->B->C" gives Class1_=A, Class2_=B and Class3_=C. With no class chosen, split
            // returns one empty element, so Class1_ is set to "".
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            // All search fields, including partClass itself, are copied before the three class
            // levels are added.
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0) {headIn.setValue("Class1_", partClass[0]);}
            if (partClass.length > 1) {headIn.setValue("Class2_", partClass[1]);}
            if (partClass.length > 2) {headIn.setValue("Class3_", partClass[2]);}

            ServiceSign svr = TradeServices.SvrPartRebate.searchPart.callLocal(this, headIn);
            if (svr.isFail()) {
                // 提示失败消息
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmPartRebate.append");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Here the checkbox value is the product Code_, which append stores as PartCode_.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                    record.getString("Code_")));
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
            AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
            // Class levels are joined with "-" and empty levels are skipped; for example Class1_
            // A, Class2_ B and an empty Class3_ show as "A-B".
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class3_");
                }
                html.print(partClass1);
            });
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2);
            }

            String msg = jspPage.getValue(buff, "msg");
            // Like the list page, the stored message is shown once and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the ticked products. Each code becomes one row with PartCode_, and every path ends with
     * a redirect back to the picker, which shows the message stored in its buffer.
     */
    public IPage append() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartRebate.appendStep1")) {
            // With nothing ticked, the service is not called and only the warning is stored.
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmPartRebate.appendStep1");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }

            ServiceSign svr = TradeServices.SvrPartRebate.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "添加成功！");
            }

        }
        return new RedirectPage(this, "FrmPartRebate.appendStep1");
    }

    /**
     * Deletes the ticked entries by UID_, one row each, then redirects to the list page, which
     * shows the stored outcome message.
     */
    public IPage delete() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartRebate")) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmPartRebate");
            }

            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("UID_", item);
            }
            ServiceSign svr = TradeServices.SvrPartRebate.delete.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }

            // The redirect is returned from inside the try, so the buffer is closed only after the
            // message has been written.
            return new RedirectPage(this, "FrmPartRebate");
        }
    }

    /**
     * Saves edited rows that arrive as JSON in the "data" parameter and writes a ResultMessage
     * straight to the response for the calling script.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty posted set is refused with a message, the result is never set to true, and the
        // service is not called.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        //重组dataIn
        DataSet dataIn = new DataSet();
        // first() resets the cursor so the fetch loop walks the posted rows from the start.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Only the key, product and both date fields are copied, so any other posted field is
            // dropped before the service call.
            dataIn.copyRecord(dataSet.current(), "UID_", "PartCode_", "EffectDate_", "EndDate_");
        }
        ServiceSign svr = TradeServices.SvrPartRebate.save.callLocal(this, dataIn);
        // The result is marked true only when the service succeeds; otherwise only the service's
        // message is returned.
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * The requested function id is handed to the parent's default dispatch, which reaches execute,
     * appendStep1, append, delete or save.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
