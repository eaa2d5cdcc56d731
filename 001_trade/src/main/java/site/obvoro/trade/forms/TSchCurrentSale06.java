/*
 * Builds a report of sales totals grouped by customer sales area over a year-month range, with
 * drill-down pages for monthly, daily and per-product figures. execute reads the search form,
 * copies BeginYM_ and EndYM_ into a per-user buffer keyed "TSchCurrentSale06", calls the area
 * service, and renders a grid, a totals panel and an Excel export link. saleYM, saleDay and
 * proDetail read the range and currency back from that buffer, so they depend on execute having
 * stored them. They also read the sales area from the buffer keyed "TSchCurrentSale06.saleYM".
 * Each row's links carry salesArea and tbDate, which the detail pages read under the same keys.
 * Every page shows its service's failure message in place of the grid, and the totals panels
 * derive the gross margin rate from summed amounts rather than from row rates.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;
import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form in the management report group and gated by the sell.report.total
 * permission. Prototype scope gives each lookup from the Spring container a fresh instance, so
 * per-request state on the form is not shared.
 */
@Webform(module = "TOrd", name = "客户区域统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale06 extends CustomForm {

    /**
     * Used only in execute, to fill the currency choices and the default currency when the
     * currency-rate menu is available.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the main area report: search form, service call on the submitted row, grid with
     * remark line and drill-down links, totals panel, export link, then any one-shot message left
     * in the buffer.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("客户区域统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("客户区域统计");

        // This buffer is keyed by the user code and the form name. saleYM, saleDay and proDetail
        // open the same key to read BeginYM_, EndYM_ and Currency_. try-with-resources closes it
        // when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchCurrentSale06")) {

            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            var search = new VuiForm(jspPage.getContent());
            // Binding the buffer lets the form keep its values between visits. A new empty DataRow
            // is used so the defaults set below are the only starting values.
            search.action("TSchCurrentSale06").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The area field is filled from the customer area dialog, not typed. It is wrapped as
            // the custom search button block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("区域选择", "SalesArea_")
                            .dialog(new String[] { DialogConfig.showCusAreaDialog() })
                            .placeholder("请点击选择客户区域")));
            // The pattern accepts exactly six digits, e.g. 202403 for March 2024. The field is
            // required, so an empty start month is rejected on the page.
            search.addBlock(formStyle.getDatetime("起始年月", "BeginYM_").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                    .required(true));
            // The current year-month is a default set before readAll, so a submitted value
            // replaces it.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            search.addBlock(formStyle.getDatetime("截止年月", "EndYM_").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                    .required(true));
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());

            // The currency selector appears only when the FrmCurrencyRate menu is ordered.
            // loadToMap fills the option map, and its return value becomes the default Currency_.
            // Without the menu, Currency_ is never set on the search row.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString("币别", "Currency_").toMap(currencyMap));
            }
            // Must run after all blocks and defaults are added, so that submitted values override
            // the defaults and the row passed to the service reflects the request.
            search.loadConfig(this).readAll(this.getRequest(), "submit");

            // The drill-down pages have no range fields of their own, so they rely on these
            // buffered values. saleDay compares the two to decide whether to offer a link back to
            // the monthly view.
            buff.setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            buff.setValue("EndYM_", search.dataRow().getString("EndYM_"));
            // The whole search row is sent, carrying the area, both year-months and the currency
            // when present. On failure the page is returned with only the message and no grid or
            // totals.
            var svr = TradeServices.TAppCurrentSaleAnalyse.download_ByCusArea.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // The master-line columns come in this order: row number, area, quantity, spare
            // quantity, amount, cost, profit, profit rate. The two link columns are appended
            // below.
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "销售区域", "SalesArea_", 12).setShortName("");
            var col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            var col8 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            var col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            var col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            var col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            var col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // Renders the stored rate as a plain number with a percent sign, e.g. 12.5 becomes
            // "12.5%". No rounding is done here.
            col6.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });

            // A second line per record holds the area remark. The empty first cell keeps cell 1
            // for the remark, and that cell spans the number of master-line fields counted at this
            // point, before the link columns are added.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "").createText((record, html) -> {
            });
            var col7 = new StringField(line1, "区域描述", "AreaRemark_");
            col7.setReadonly(true);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // Read after readAll, so the links use the submitted range, not the defaults.
            String beginYm = search.dataRow().getString("BeginYM_");
            String endYm = search.dataRow().getString("EndYM_");

            // A one-month range links straight to the daily view for that month, e.g. 202403 to
            // 202403 passes tbDate=202403. Any longer range, e.g. 202401 to 202403, links to the
            // monthly breakdown instead.
            var opera1 = new OperaField(grid).setShortName("");
            if (beginYm.equals(endYm)) {
                opera1.setValue("内容");
                opera1.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale06.saleDay");
                    url.putParam("salesArea", record.getString("SalesArea_"));
                    url.putParam("tbDate", beginYm);
                });
            } else {
                opera1.setValue("按月统计");
                opera1.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale06.saleYM");
                    url.putParam("salesArea", record.getString("SalesArea_"));
                });
            }
            // Passes only the starting month as tbDate. proDetail expands tbDate to that single
            // month, so a 202401–202403 range opens product figures for January 2024 alone.
            var opera2 = new OperaField(grid).setShortName("");
            opera2.createUrl((record, url) -> {
                opera2.setValue("商品统计");
                url.setSite("TSchCurrentSale06.proDetail");
                url.putParam("salesArea", record.getString("SalesArea_"));
                url.putParam("tbDate", beginYm);
            });
            // Phones get stacked lines: number, area and link first, then pairs of figures shown
            // as tables. The desktop layout keeps the default columns and hides the remark line
            // when a record has no remark.
            if (this.getClient().isPhone()) {
                grid.addLine()
                        .addItem(it, col1, opera1);
                grid.addLine()
                        .addItem(col2, col8)
                        .setTable(true);
                grid.addLine()
                        .addItem(col3, col4)
                        .setTable(true);
                grid.addLine()
                        .addItem(col5)
                        .setTable(true);
                grid.addLine()
                        .addItem(col6, opera2)
                        .setTable(true);
            } else {
                // Runs for each output line and reads AreaRemark_ from the current record. An
                // empty remark hides the line, so areas without a description take one row.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("AreaRemark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The totals are summed over all returned rows.
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));

            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            // The rate uses summed profit over summed amount, e.g. 300 / 1200 × 100 = 25.0,
            // rounded to two decimals. It is skipped when the amount is zero, which avoids a
            // division by zero and an infinite or NaN rate.
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));
            }

            // The link carries the service id and its export key so export() can regenerate the
            // same result set as a spreadsheet.
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            UrlRecord url = section4.addUrl();
            url.setName("导出XLS");
            url.setSite("TSchCurrentSale06.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message left under "msg" in the buffer is shown once and then cleared, so it does
            // not reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the spreadsheet export under this form's name, with TSchCurrentSale06.export as the
     * export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale06", "TSchCurrentSale06.export");
    }

    /**
     * Month-by-month breakdown for one area over the range stored by execute. Each month row links
     * to the daily view.
     */
    public IPage saleYM() throws ParseException {
        final UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale06", "客户区域统计");
        header.setPageTitle("按月统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("客户区域统计");
        // Declared outside the first buffer block because that buffer is closed before the values
        // are used.
        String beginYM = null;
        String endYM = null;
        String currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchCurrentSale06")) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
        }

        // A separate buffer key holds the selected area. saleDay and proDetail read salesArea from
        // this same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchCurrentSale06.saleYM")) {
            String salesArea = jspPage.getValue(buff, "salesArea");
            section1.addLine("当前区域：%s", salesArea);
            // If the page is reached with no stored range, the current month is used for either
            // missing bound.
            if (Utils.isEmpty(beginYM))
                beginYM = new Datetime().getYearMonth();
            if (Utils.isEmpty(endYM))
                endYM = new Datetime().getYearMonth();

            // The year-months are widened to whole months, e.g. 202401 to 202403 becomes the start
            // of January through the end of March. The service takes the bounds under the
            // YearMonthBegin and YearMonthEnd keys.
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();

            var svr = TradeServices.TAppHistorySaleAnalyse.download_ByCusArea.callLocal(this,
                    DataRow.of("YearMonthBegin", YearMonthBegin, "YearMonthEnd", YearMonthEnd, "SalesArea_", salesArea,
                            "Currency_", currency));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "统计年月", "YearMonth", 6).setShortName("");
            var col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            var col7 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            var col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            var col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            var col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            var col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col6.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });

            // Each month row opens the daily view, passing that row's own YearMonth as tbDate.
            var opera = new OperaField(grid).setShortName("");
            opera.setValue("内容");
            opera.createUrl((record, url) -> {
                url.setSite("TSchCurrentSale06.saleDay");
                url.putParam("salesArea", record.getString("SalesArea_"));
                url.putParam("tbDate", record.getString("YearMonth"));
            });

            // Only phones get a custom layout here. Other clients use the default columns.
            if (this.getClient().isPhone()) {
                grid.addLine()
                        .addItem(it, col1, opera);
                grid.addLine()
                        .addItem(col2, col7)
                        .setTable(true);
                grid.addLine()
                        .addItem(col3, col4)
                        .setTable(true);
                grid.addLine()
                        .addItem(col5, col6)
                        .setTable(true);
            }

            // The totals and the margin-rate rule are the same as in execute, with the rate
            // skipped when the amount is zero.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));

            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));
            }
        }
        return jspPage;
    }

    // 按日统计界面
    public IPage saleDay() throws ParseException {
        // Daily figures for one area between two dates. The dates start from a month passed as
        // tbDate and can then be changed through the search form.
        final UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale06", "客户区域统计");
        header.setPageTitle("客户区域按日统计");
        String salesArea = null;
        // The area comes from the saleYM buffer key even when this page is opened straight from
        // the main report.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchCurrentSale06.saleYM")) {
            salesArea = jspPage.getValue(buff, "salesArea");
        }

        String currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchCurrentSale06")) {
            String beginYM = jspPage.getValue(buff, "BeginYM_");
            String endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            // The back link to the monthly view is added only when the stored range spans more
            // than one month. This matches the choice execute makes between the two link targets.
            if (!beginYM.equals(endYM)) {
                header.addLeftMenu("TSchCurrentSale06.saleYM", "按月统计：" + salesArea);
            }
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("客户区域按日统计");
        section1.addLine("当前区域：%s", salesArea);

        // The main form's buffer key also holds tbDate and the TBDate_From and TBDate_To range for
        // this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchCurrentSale06")) {
            var search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale06.saleDay").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");

            // A pending tbDate resets the range to that whole month, e.g. 202403 gives the first
            // to the last day of March 2024. An empty tbDate keeps the stored dates.
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // On submit, tbDate is cleared so later visits keep the dates the user chose. This
            // request has already read tbDate above.
            if (this.getRequest().getParameter("submit") != null)
                buff.setValue("tbDate", "");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)));

            // Both the row and the buffer are seeded before readAll, so submitted dates override
            // them while unsubmitted visits keep the month range.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);
            search.loadConfig(this).readAll(this.getRequest(), "submit");

            // A copy is used so the area and currency added for the service do not become part of
            // the search form's row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            headIn.setValue("SalesArea_", salesArea);
            headIn.setValue("Currency_", currency);

            // The service receives the date range, the area and the currency. On failure only the
            // message is shown.
            var svr = TradeServices.TAppHistorySaleAnalyse.downloadDay_ByCusArea.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new DateField(grid, "统计日期", "TBDate_").setShortName("");
            var col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            var col7 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            var col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            var col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            var col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            var col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col6.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });

            // Phones stack the date and figures into table lines. Other clients keep the default
            // columns.
            if (this.getClient().isPhone()) {
                grid.addLine()
                        .addItem(it, col1);
                grid.addLine()
                        .addItem(col2, col7)
                        .setTable(true);
                grid.addLine()
                        .addItem(col3, col4)
                        .setTable(true);
                grid.addLine()
                        .addItem(col5, col6)
                        .setTable(true);
            }

            // The totals follow the same rules as the other pages, and the margin rate appears
            // only for a non-zero amount.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));

            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));
            }
        }
        return jspPage;
    }

    // 商品按区域统计
    public IPage proDetail() throws ParseException {
        // Per-product, per-customer figures for one area. The date range defaults to the month
        // passed as tbDate and can be narrowed by brand, product class and search text.
        final UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale06", "客户区域统计");
        header.setPageTitle("销售商品按区域统计");
        String salesArea = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchCurrentSale06.saleYM")) {
            salesArea = jspPage.getValue(buff, "salesArea");
        }

        String currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchCurrentSale06")) {
            currency = jspPage.getValue(buff, "Currency_");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("销售商品按区域统计");
        section1.addLine("当前区域：%s", salesArea);
        // This page keeps its search values under its own buffer key, separate from the main
        // report's range.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchCurrentSale06.proDetail")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchCurrentSale06.proDetail");

            // Both dates are rederived from tbDate on every visit before readAll, so only a
            // submitted value can differ from the whole-month default.
            String tbDate = jspPage.getValue(buff, "tbDate");
            var fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setAutofocus(true);
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), new Datetime(tbDate).toMonthBof().getDate());
            search.getBuffer().setValue(fdDateFrom.getField(), new Datetime(tbDate).toMonthBof().getDate());

            var fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime(tbDate).toMonthEof().getDate());
            search.getBuffer().setValue(fdDateTo.getField(), new Datetime(tbDate).toMonthEof().getDate());

            var fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");

            var fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            // The class is read-only and filled from a dialog. Its value is one to three levels
            // joined by "->".
            fdPartClass.setDialog("showProductClassDialog");

            AbstractField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());

            headIn.setValue("SalesArea_", salesArea);
            headIn.setValue("Currency_", currency);

            // The class path is split into levels, e.g. "A->B" sets Class1_=A and Class2_=B. An
            // empty value still yields one empty element, so Class1_ is then set to an empty
            // string.
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // The service receives the search fields, the area, the currency and the split class
            // levels. On failure only the message is shown.
            var svr = TradeServices.TAppHistorySaleAnalyse.downloadPro_ByCusAre.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            // These rows have no cost or profit columns, unlike the other pages.
            var col0 = new CusField(grid, "客户简称", "Code_", "ShortName_");
            var col1 = new StringField(grid, "品牌", "Brand_", 6);
            var col2 = new PartClassField(grid, "类别", "Class1_");
            var col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            var col4 = new DoubleField(grid, "数量", "Num_", 4);
            var col6 = new DoubleField(grid, "备品数量", "SpareNum_", 4);
            var col5 = new DoubleField(grid, "金额", "Amount_", 4);

            // Phones put the product description first, then customer, brand, class and the
            // figures as tables.
            if (this.getClient().isPhone()) {
                grid.addLine()
                        .addItem(it, col3);
                grid.addLine()
                        .addItem(col0, col1)
                        .setTable(true);
                grid.addLine()
                        .addItem(col2)
                        .setTable(true);
                grid.addLine()
                        .addItem(col4, col5)
                        .setTable(true);
                grid.addLine()
                        .addItem(col6)
                        .setTable(true);
            }
            // Only quantity, spare quantity and amount are totalled, so this panel shows no gross
            // margin rate.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_").run();
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));
        }
        return jspPage;
    }

    /**
     * Routes the requested function id through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
