/*
 * Provides a two-step report over retail shipment documents of type BE. execute() lists the
 * documents that match a date range and status, and puts a checkbox for each document number
 * inside form2. The footer button submits form2 to summary(). summary() collects the checked
 * numbers through getDataIn, which also keeps the last selection in a per-user buffer as JSON. It
 * then asks BEDownload for product quantities grouped by class, shows them, and offers an export
 * link that export() passes to ExportExcelQueue under the summary buffer name.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 零售出货分类汇总
 */
@Webform(module = "TRetail", name = "零售出货分类汇总", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchFindByBEClass extends CustomForm {
    @Override
    public IPage execute() {
        // 页面定义
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("零售出货分类汇总");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("请选择您需要汇总的零售单号");

        // The buffer is keyed by user code and form name, so each user's search state is kept
        // apart from the summary page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchFindByBEClass")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.action("TSchFindByBEClass").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            var formStyle = search.defaultStyle();
            // The date range block is wrapped together with the search button. Its defaults are
            // the first and last day of the current month, set on dataIn above.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange("起始日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")));
            // Status codes offered are "1" for active and "0" for draft, matching the two labels
            // of the status column below.
            search.addBlock(formStyle.getString("单据状态", "Status_").toMap("1", "生效状态").toMap("0", "草稿状态"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            var headIn = new DataRow();
            // The search values are copied into a separate row, so adding TB_ does not change the
            // form's own data row. TB_ is set to "BE", which limits the list to retail shipment
            // documents.
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB_", TBType.BE.name());
            var svr = PdmServices.TAppPartClass.GetFindBEList.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TSchFindByBEClass.summary");
            // The button's script submits the form by the id set just above, so changing one means
            // changing the other.
            footer.addButton("执行汇总", String.format("javascript:submitForm('%s')", form2.getId()));
            // Check-all targets the same name that every row checkbox uses, so one click toggles
            // the whole list.
            footer.setCheckAllTargetId("checkBoxName");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center")
                    .setShortName("");
            select.createText((record, html) -> {
                // Each checkbox's value is the row's TBNo_, so the posted checkBoxName values are
                // exactly the selected document numbers that summary() reads.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("TBNo_"));
            });

            ItField it = new ItField(grid);

            TBLinkField col1 = new TBLinkField(grid, "零售单号", "TBNo_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, "出货日期", "TBDate_");
            CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            var col4 = new VipField(grid, "会员简称", "CardNo_", "CardName_");
            var col5 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
            var col6 = new StringField(grid, "发货仓别", "WHCode_", 4);
            var col7 = new StringField(grid, "金额", "TOriAmount_", 4);
            var col8 = new RadioField(grid, "单据状态", "Status_", 4);
            col8.setAlign("center");
            // The two labels follow the order of the status codes 0 (draft) and 1 (active) used by
            // the search filter.
            col8.add(new String[]{"草稿", "生效"});

            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    // 无数据时显示空数据提示
                    new UINoData(jspPage.getContent());
                }

                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            // Only the amount column is totalled, across every listed document, whether or not it
            // is checked.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TOriAmount_");
            sum.run();
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("TOriAmount_"));
        }
        return jspPage;
    }

    // 按所选零售单汇总商品分类
    public IPage summary() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchFindByBEClass", "零售出货分类汇总");
        header.setPageTitle("汇总结果");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchFindByBEClass.summary")) {
            // This gets the chosen document numbers either from the current post or, if none were
            // posted, from the buffer.
            DataSet dataIn = getDataIn(buff, "checkBoxName");
            var dataIn2 = new DataSet();
            // Only TBNo_ is copied into a new set, so the service receives a bare list of document
            // numbers. Checking two documents sends two rows.
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                dataIn2.append().setValue("TBNo_", tbNo);
            }
            var svr = PdmServices.TAppPartClass.BEDownload.callLocal(this, dataIn2);
            // On failure only the message is shown. Note that getDataIn has already stored the new
            // selection in the buffer by this point.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            ItField it = new ItField(grid);
            PartClassField col1 = new PartClassField(grid, "商品类别", "Class1_", 12);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
            StringField col4 = new StringField(grid, "单位", "Unit_", 4);

            // Only phone clients get the stacked layout. Unlike execute(), no empty-data notice is
            // added here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            // The link carries the service id and export key of this summary result, so export()
            // works on the shown totals, not on the document list.
            section1.addUrl().setName("导出到XLS档").setSite("TSchFindByBEClass.export").putParam(
                    "service", svr.id()).putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // The first argument is the same name as summary()'s buffer, which ties the export to the
        // summary page rather than to the list page.
        return new ExportExcelQueue(this).export("TSchFindByBEClass.summary", "TSchFindByBEClass.export");
    }

    private DataSet getDataIn(MemoryBuffer buff, String key) {
        DataSet dataSet = new DataSet();
        String[] tbNos = this.getRequest().getParameterValues(key);
        // Browsers post nothing for unchecked boxes, so no parameters means nothing was checked or
        // the page was reopened without a post. In that case the last saved selection is read back
        // from JSON.
        if (tbNos == null) {
            var json = buff.getString(key);
            dataSet.setJson(json);
        } else {
            for (var tbNo : tbNos) {
                dataSet.append();
                dataSet.setValue("TBNo_", tbNo);
            }
            // Posting values A and B builds two rows and saves their JSON under the same key,
            // ready for the fallback branch on a later request.
            buff.setValue(key, dataSet.toString());
        }
        return dataSet;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is passed to the default dispatcher.
        return super.callDefault(funcId);
    }
}
