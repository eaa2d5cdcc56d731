/*
 * Builds a two-page brand retail report: a summary of retail quantity, amount, cost and optional
 * profit per brand over a date range, and a per-document detail list for one brand. execute reads
 * the search form, calls the brand summary service and gives each brand row a link to detail. It
 * also writes the chosen date range and its own request URI into a per-user MemoryBuffer. detail
 * opens the same buffer to read those dates back, so it depends on execute having stored them, and
 * shows an error when they are empty. Profit columns appear only when AllowViewProfit is on, and
 * the two export methods hand Excel export to a queue.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The form is registered under the management-report menu group and gated by the sell.report.total
 * permission; prototype scope makes Spring create a new instance on each lookup of this bean.
 */
@Webform(module = "TRetail", name = "品牌零售统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TWebCountBrandBE extends CustomForm {

    // 品牌零售汇总
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("品牌零售统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("零售总量包含赠品");
        }

        // Both execute and detail open the buffer with the same type, user code and key, which is
        // how dateFrom, dateTo, proirPage and msg written here reach the detail page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebCountBrandBE")) {
            // The stored URI is later compared by detail against "/forms/TWebCountBrandBE" to
            // decide whether to reset the buffered checkTest value.
            String proirPage = getRequest().getRequestURI();
            buff.setValue("proirPage", proirPage);

            VuiForm search = new VuiForm(jspPage.getContent());

            //设置默认值
            DataRow dataIn = new DataRow();
            // Defaults used until the request supplies values: brand "*", a range from the
            // toMonthBof to the toMonthEof date of today, and sorting by Amount.
            dataIn.setValue("brand", "*")
                    .setValue("TBDate_From", new FastDate().toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate().toMonthEof().getDate())
                    .setValue("Sort", "Amount");

            search.action("TWebCountBrandBE").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the sort block starts hidden and uses the plain template id; other clients
            // get the selectable display and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品品牌", "brand")
                    .dialog(DialogConfig.showBrandDialog())));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // The empty key means no particular ordering; whichever key is chosen is passed
            // unchanged to the service as Sort.
            search.addBlock(formStyle.getString("排序选择", "Sort")
                    .toMap("", "查询所有")
                    .toMap("Amount", "按零售总额倒序")
                    .toMap("Profit", "按毛利倒序")
                    .toMap("ProfitRate", "按毛利率倒序")
            ).display(display);
            search.loadConfig(this);
            // Request values are read into the form's dataRow, which was seeded with the defaults
            // above, so the getString calls below see the submitted or default values.
            search.readAll(this.getRequest(), "submit");

            String dateFrom = search.dataRow().getString("TBDate_From");
            String dateTo = search.dataRow().getString("TBDate_To");
            String brand = search.dataRow().getString("brand");

            // Saved so that the detail page, opened from a row link, queries the same period
            // without carrying the dates in its URL.
            buff.setValue("dateFrom", dateFrom);
            buff.setValue("dateTo", dateTo);
            DataRow headIn = new DataRow();
            // The service keys carry the full yyyy-MM-dd dates from the form, not just a year and
            // month.
            headIn.setValue("YearMonthBegin", dateFrom);
            headIn.setValue("YearMonthEnd", dateTo);
            headIn.setValue("Brand_", brand);
            // detail sends the same TB_ value, so summary and detail cover the same document type.
            headIn.setValue("TB_", TBType.BE.name());
            headIn.setValue("Sort", search.dataRow().getString("Sort"));

            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCountBrand.callLocal(this, headIn);
            // On failure only the service message is shown: no grid, export link or buffered
            // message is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 显示查询结果
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, "品牌", "Brand_", 4).setShortName("");
            AbstractField col2 = new DoubleField(grid, "零售总量", "Num_", 4);
            AbstractField col3 = new DoubleField(grid, "零售总额", "Amount_", 4);
            AbstractField col4 = new DoubleField(grid, "零售总成本", "CostAmount_", 4);

            boolean allowViewProfit = AllowViewProfit.isOn(this);
            // These stay null when profit viewing is off, so neither profit column is created.
            AbstractField col5 = null;
            AbstractField col6 = null;
            if (allowViewProfit) {
                col5 = new DoubleField(grid, "毛利", "Profit_", 4);
                col6 = new DoubleField(grid, "毛利率", "", 4);
                // The column has no field code; its text is the ProfitRate_ value followed by a
                // percent sign, e.g. 12.5 prints as "12.5%".
                col6.createText((record, html) -> html.print("%s%%", record.getDouble("ProfitRate_")));
            }

            OperaField opera = new OperaField(grid);
            opera.setShortName("");

            opera.createText((record, html) -> {
                // The row whose Brand_ reads "合计：" gets no link; every other row links to detail
                // with its brand as brandCheck.
                if (!"合计：".equals(record.getString("Brand_"))) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TWebCountBrandBE.detail");
                    url.putParam("brandCheck", record.getString("Brand_"));
                    html.print("<a href=\"%s\">明细</a>", url.getUrl());
                }
            });

            // Only phone clients regroup the columns into stacked lines and get the empty-data
            // hint.
            if (getClient().isPhone()) {
                // 无数据时显示空白提示
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            {
                // The export link carries the service id and export key from this query so that
                // export can produce the same data.
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                // 导出到EXCEL
                UrlRecord url = section.addUrl();
                url.setSite("TWebCountBrandBE.export");
                url.setName("导出到文件");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // A buffered message is shown once and then cleared, so it does not reappear on the
            // next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 品牌零售明细
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebCountBrandBE", "品牌零售统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("数量包含赠品");
        }

        // Same buffer as execute, which is where the date range below comes from.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebCountBrandBE")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TWebCountBrandBE.detail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_detail_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Free-text filter, forwarded to the service as CheckTest_ only when non-empty.
            String checkTest = search.dataRow().getString("SearchText_");

            String dateFrom = buff.getString("dateFrom");
            String dateTo = buff.getString("dateTo");

            // The brand comes through getValue with the buffer, fed by the brandCheck parameter of
            // the summary page's row link; it also forms the page title.
            String brandCheck = jspPage.getValue(buff, "brandCheck");
            header.setPageTitle(brandCheck + "零售明细");

            // Arriving straight from the summary form clears the buffered checkTest value.
            if (("/forms/TWebCountBrandBE").equals(buff.getString("proirPage"))) {
                buff.setValue("checkTest", "");
            }
            // Empty dates mean execute has not stored a range in this buffer, so the query is not
            // attempted.
            if ("".equals(dateFrom) || "".equals(dateTo)) {
                jspPage.setMessage("日期有误，请重新设置");
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("YearMonthBegin", dateFrom);
            headIn.setValue("YearMonthEnd", dateTo);
            headIn.setValue("Brand_", brandCheck);
            headIn.setValue("TB_", TBType.BE.name());
            if (checkTest != null && !"".equals(checkTest)) {
                headIn.setValue("CheckTest_", checkTest);
            }

            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCountBrandDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            boolean allowViewProfit = AllowViewProfit.isOn(this);
            // Exposes the profit permission to the page as well as using it for the columns and
            // totals below.
            jspPage.add("allowViewProfit", allowViewProfit);

            // 显示查询结果
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单号 ", "TBNo_");
            DateField col2 = new DateField(grid, "日期", "TBDate_");
            CusField col3 = new CusField(grid, "客户", "CusCode_", "CusName_");
            StringField col18 = new StringField(grid, "会员", "VipName_", 6);
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("");

            DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col6 = new DoubleField(grid, "零售金额", "Amount_", 4);
            DoubleField col7 = new DoubleField(grid, "零售成本", "CostAmount_", 4);

            DoubleField col8 = null;
            DoubleField col9 = null;
            if (allowViewProfit) {
                col8 = new DoubleField(grid, "毛利", "Profit_", 4);
                col9 = new DoubleField(grid, "毛利率", "", 4);
                col9.createText((record, html) -> html.print("%s%%", record.getDouble("ProfitRate_")));
            }

            ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
            expender.setShortName("");
            // Each row's link passes its record number to displaySwitch, which toggles the lines
            // attached to this expender.
            expender.createText((record, html) -> html.print("<a href=\"javascript:displaySwitch('%d')\">展开</a>", record.dataSet().recNo()));

            // These fields sit in the grid's expender rather than in the main columns.
            StringField col10 = new StringField(grid.getExpender(), "单价", "OriUP_");
            StringField col11 = new StringField(grid.getExpender(), "成本价", "CostUP_");
            StringField col12 = new StringField(grid.getExpender(), "赠品数量", "SpareNum_");
            StringField col13 = new StringField(grid.getExpender(), "商品编号", "PartCode_");
            StringField col14 = new StringField(grid.getExpender(), "折数", "Discount_");
            StringField col15 = new StringField(grid.getExpender(), "商品单位", "Unit_");
            StringField col16 = new StringField(grid.getExpender(), "商品型号", "ModelCode_");
            BooleanField col17 = new BooleanField(grid.getExpender(), "是否赠品", "IsFree_");

            if (getClient().isPhone()) {
                // 无数据时显示空白提示
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col4, expender);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col18).setTable(true);
                // This line and the ones after it are tied to the expender, so on phones they
                // belong to the "展开" toggle; col8 and col9 are null when profit viewing is off.
                grid.addLine().addItem(col8, col9).setTable(true).setExpender(expender);
                grid.addLine().addItem(col10, col11).setTable(true).setExpender(expender);
                grid.addLine().addItem(col13, col12).setTable(true).setExpender(expender);
                grid.addLine().addItem(col14, col15).setTable(true).setExpender(expender);
                grid.addLine().addItem(col16, col17).setTable(true).setExpender(expender);
            }

            {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                // Totals are summed over every row of the result; Profit_ is summed even when
                // profit viewing is off, but it is displayed only when allowed.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "Amount_", "CostAmount_", "Profit_");
                sum.run();

                new StrongItem(section).setName("数量").setValue(sum.getDouble("Num_"));
                double amount = sum.getDouble("Amount_");
                new StrongItem(section).setName("金额").setValue(amount);
                new StrongItem(section).setName("成本").setValue(sum.getDouble("CostAmount_"));
                if (allowViewProfit) {
                    double profit = sum.getDouble("Profit_");
                    new StrongItem(section).setName("毛利").setValue(profit);
                    // The zero check prevents dividing by zero; e.g. profit 250 on amount 1000
                    // gives 250 / 1000 * 100 = 25, then passed through Utils.roundTo with -2.
                    if (amount != 0) {
                        new StrongItem(section).setName("毛利率").setValue(Utils.roundTo((profit / amount) * 100, -2));
                    }
                }
            }

            {
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url = section.addUrl();
                // 导出到EXCEL
                url.setSite("TWebCountBrandBE.exportDetail");
                url.setName("导出品牌零售明细(XLS)");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Queues an Excel export for the summary page under the TWebCountBrandBE.export route.
        return new ExportExcelQueue(this).export("TWebCountBrandBE", "TWebCountBrandBE.export");
    }

    public IPage exportDetail() throws WorkingException {
        // Same as export, but queued with the detail route, the summary form name and the
        // exportDetail route.
        return new ExportExcelQueue(this).export("TWebCountBrandBE.detail", "TWebCountBrandBE", "TWebCountBrandBE.exportDetail");
    }

    /**
     * Resolves the function id through the base form's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
