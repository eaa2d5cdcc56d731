/*
 * Builds a retail sales summary per salesperson for a date range, plus a drill-down page with one
 * salesperson's sale lines. execute reads the date range and saves the chosen dates in the
 * per-user buffer. It then calls the salesBE service and shows each person's amounts, profit
 * columns when the user option allows, and a link per row to detail. detail reads the salesperson
 * code and the saved dates back from the buffer of the same name, so it relies on execute having
 * stored the dates first. Both pages show column totals and an export link, served by export and
 * detailExport.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * @说明: 业务零售统计
 */
@Webform(module = "TRetail", name = "业务零售统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TSchSalesCodeBE extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("业务零售统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("业务零售统计");

        // The buffer is opened under the form's name; detail opens the same name to read the dates
        // written here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSalesCodeBE")) {
            // 搜索
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both ends of the range default to today, so a first visit shows only the current
            // day.
            dataIn.setValue("DateFrom_", new Datetime().getDate()).setValue("DateTo_", new Datetime().getDate());
            search.action("TSchSalesCodeBE").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange("日期范围", "DateFrom_", "DateTo_")
                            .placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}")
            ));
            search.loadConfig(this);
            // Fills the form's data row from the request; the buffer writes below must come after
            // this so they hold the submitted dates rather than the defaults.
            search.readAll(getRequest(), "submit");
            // Stores the dates explicitly so detail, which receives only the salesperson code in
            // its link, can query the same period.
            search.buffer().setValue("DateFrom_", search.dataRow().getString("DateFrom_"));
            search.buffer().setValue("DateTo_", search.dataRow().getString("DateTo_"));

            // 业务获取
            ServiceSign svr = TradeServices.TAppTranBE.salesBE.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            UserField col1 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
            DoubleField col2 = new DoubleField(grid, "销售金额", "ActualAmount_", 4);
            DoubleField col3 = new DoubleField(grid, "优惠金额", "PreferentialAmount_", 4);
            DoubleField col4 = new DoubleField(grid, "折后金额", "OriAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "赠品金额", "SpareAmount_", 4);
            // The profit fields stay null unless profit viewing is allowed; the phone layout
            // checks this before adding them.
            DoubleField col6 = null;
            StringField col7 = null;
            if (AllowViewProfit.isOn(this)) {
                col6 = new DoubleField(grid, "毛利", "Profit_", 4);
                col7 = new StringField(grid, "毛利率", "ProfitRate_", 4);
                // Renders the rate as the stored number followed by a percent sign, for example
                // 12.5 becomes 12.5%.
                col7.createText((record, html) -> {
                    html.print(record.getDouble("ProfitRate_") + "%");
                });
            }
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row links to detail with its salesperson code as the salesCode parameter.
            opera.createUrl((record, url) -> {
                url.setSite("TSchSalesCodeBE.detail");
                url.putParam("salesCode", record.getString("SalesCode_"));
            });
            // Only phone clients get an explicit line layout: item number with salesperson, then
            // paired amounts as small tables, and an empty result also gets a no-data notice.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                if (col6 != null) {
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
            }
            // 计算合计
            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            // Profit_ is summed even when profit is hidden, but the total is displayed only under
            // the same option check below.
            sum.addField("ActualAmount_", "PreferentialAmount_", "OriAmount_", "SpareAmount_", "Profit_").run();
            new StrongItem(line).setName("销售金额").setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(line).setName("优惠金额").setValue(sum.getDouble("PreferentialAmount_"));
            new StrongItem(line).setName("折后金额").setValue(sum.getDouble("OriAmount_"));
            new StrongItem(line).setName("赠品金额").setValue(sum.getDouble("SpareAmount_"));
            // The profit total is shown only when the user option allows viewing profit. The
            // Profit_ and ProfitRate_ columns above are created under the same condition.
            if (AllowViewProfit.isOn(this)) {
                new StrongItem(line).setName("毛利").setValue(sum.getDouble("Profit_"));
            }
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出文件");
            url.setSite("TSchSalesCodeBE.export");
            // The service id and export key tie the export to the query that produced this page.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // A message stored in the buffer is shown once and then cleared so it does not repeat
            // on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the summary, using the form name and this action as keys.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchSalesCodeBE", "TSchSalesCodeBE.export");
    }


    /**
     * Shows one salesperson's sale lines for the dates saved by execute, with a left menu link
     * back to the summary.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchSalesCodeBE", "业务零售统计");
        header.setPageTitle("业务零售统计明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("业务零售统计明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSalesCodeBE")) {
            // The code is read under the same name as the link parameter that execute puts on each
            // row, while both dates come from values execute stored in the buffer.
            String salesCode = jspPage.getValue(buff, "salesCode");
            String dateFrom = jspPage.getValue(buff, "DateFrom_");
            String dateTo = jspPage.getValue(buff, "DateTo_");

            // On failure the message is shown and the page returns without a grid or totals.
            ServiceSign svr = TradeServices.TAppTranBE.salesBEDetail.callLocal(this,
                    DataRow.of("SalesCode_", salesCode, "DateFrom_", dateFrom, "DateTo_", dateTo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;

            }
            DataSet dataOut = svr.dataOut();
            // The salesperson's name comes from the dataset head and fills the placeholder in the
            // help line.
            section.addLine("业务零售统计明细（%s）", dataOut.head().getString("SalesName_"));
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_");
            DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col6 = new DoubleField(grid, "销售金额", "ActualAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "优惠金额", "PreferentialAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "折后金额", "OriAmount_", 4);
            DoubleField col9 = new DoubleField(grid, "赠送金额", "SpareAmount_", 4);
            // Only phone clients get the stacked layout: item number with product, then pairs of
            // document, quantity and amount fields.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            // 计算合计
            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption("数据合计");
            // Totals the four amount columns over every detail row; profit is not part of the
            // detail totals.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("ActualAmount_", "PreferentialAmount_", "OriAmount_", "SpareAmount_").run();
            new StrongItem(line).setName("销售金额").setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(line).setName("优惠金额").setValue(sum.getDouble("PreferentialAmount_"));
            new StrongItem(line).setName("折后金额").setValue(sum.getDouble("OriAmount_"));
            new StrongItem(line).setName("赠品金额").setValue(sum.getDouble("SpareAmount_"));
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出文件");
            // The export link points to detailExport, not export, so the detail rows are the ones
            // exported.
            url.setSite("TSchSalesCodeBE.detailExport");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }


    /**
     * Exports the detail data, using the detail action, the form name and the detail action again
     * as the export keys.
     */
    public IPage detailExport() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchSalesCodeBE.detail", "TSchSalesCodeBE", "TSchSalesCodeBE.detail");
    }

    /**
     * Passes every function name to the base class's default handler.
     */
    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }

}
