/*
 * Produces a sales report for product part codes across a range of months, with two levels of
 * drill-down and Excel export. execute shows a search form for part, start and end month, sort
 * order and, when enabled, currency. It calls the part-level sales analysis service, then renders
 * a grid, a totals strip and an export link. The chosen month range and currency are kept in a
 * per-user memory buffer keyed "TSchCurrentSale03", which saleYM and saleDay read back later. So
 * execute normally runs before the drill-down pages. saleDay takes its part code from the buffer
 * keyed "TSchCurrentSale03.saleYM", so the two detail pages share that value as well.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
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
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a management-report page behind the sell.report.total permission. Prototype scope
 * gives each request its own form instance, so the injected rate helper and any per-request state
 * are not shared between requests.
 */
@Webform(module = "TOrd", name = "商品料号统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale03 extends CustomForm {

    /**
     * Used only in execute, and only when the currency menu is enabled, to fill the currency
     * dropdown and its default value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        // The page is built first so that every early return still hands back a page with its
        // header, help text and any message.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品料号统计");
        var toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("商品料号统计");

        // The try-with-resources closes the buffer on every exit path, including the early return
        // after a failed service call. The same key is opened read-only by saleYM and saleDay to
        // pick up BeginYM_, EndYM_ and Currency_.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, super.getUserCode(), "TSchCurrentSale03");) {
            var search = new VuiForm(jspPage.getContent()).action("TSchCurrentSale03").buffer(buff)
                    .dataRow(new DataRow()).strict(false);
            // Phones get the hidden display mode and the plain template. Desktops switch to the
            // selectable display mode and a "_pc" template, and the second templateId call
            // replaces the first.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();

            // The part code field is read-only, so it can only be filled through the product
            // dialog behind the custom search button.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品料号", "PartCode_")
                    .placeholder("请点击选择商品料号").dialog(DialogConfig.showProductDialog()).readonly(true)));

            // The pattern accepts exactly six digits, year then month, for example 202403.
            search.addBlock(
                    formStyle.getDatetime("起始年月", "BeginYM_").setKind(DatetimeKindEnum.YearMonth)
                            .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                            .required(true));

            search.addBlock(
                    formStyle.getDatetime("截止年月", "EndYM_").setKind(DatetimeKindEnum.YearMonth)
                            .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                            .required(true));
            // Both months default to the current year-month. These defaults are set before
            // readAll, so values from the request or the buffer replace them.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());

            // The empty key means no sort is requested. The other keys ask for descending order by
            // amount, profit or profit rate.
            search.addBlock(formStyle.getString("排序选择", "Sort")
                    .toMap("", "查询所有")
                    .toMap("Amount", "按销售金额倒序")
                    .toMap("Profit", "按毛利倒序")
                    .toMap("ProfitRate", "按毛利率倒序"));

            search.dataRow().setValue("Sort", "Amount");

            // The currency block only appears when the FrmCurrencyRate menu is enabled for this
            // account. loadToMap fills the option map and returns the default currency, which
            // becomes the field's initial value. Without this branch Currency_ is never set in the
            // row.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                String currency = currencyRate.loadToMap(this, currencyMap);
                search.dataRow().setValue("Currency_", currency);
                search.addBlock(formStyle.getString("币别", "Currency_").toMap(currencyMap)).display(display);
            }
            // loadConfig runs before readAll, so the saved form configuration is in place before
            // request and buffer values are merged over the defaults.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The final month range is copied into the shared buffer after readAll. This lets
            // saleYM and saleDay see what the user actually searched, not the defaults.
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));

            // The whole search row goes to the service, so PartCode_, the month range, Sort and
            // Currency_ (when present) all shape the result.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByPart.callLocal(this, search.dataRow());
            // On failure only the search form and the service message are shown. No grid, totals
            // or export link are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // One grid row per part. The columns below read the field names returned by the
            // service.
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");

            var col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            var col8 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            var col3 = new DoubleField(grid, "零售价", "ListUP_", 4);
            var col4 = new DoubleField(grid, "销售金额", "Amount_", 4);
            var col5 = new DoubleField(grid, "成本", "CostAmount_", 4);
            var col6 = new DoubleField(grid, "毛利", "Profit_", 4);
            var col7 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // The stored rate is printed as-is with a percent sign appended, so a value of 12.5
            // displays as "12.5%".
            col7.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });

            String beginYm = search.dataRow().getString("BeginYM_");
            String endYm = search.dataRow().getString("EndYM_");

            // 操作引导
            var opera = new OperaField(grid);
            opera.setShortName("");
            // When the range covers a single month, each row links straight to the daily detail
            // for that month, passing it as tbDate (for example 202403). A wider range links to
            // the monthly breakdown instead.
            if (beginYm.equals(endYm)) {
                opera.setValue("内容");
                opera.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale03.saleDay");
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.putParam("tbDate", beginYm);
                });
            } else {
                opera.setValue("按月统计");
                opera.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale03.saleYM");
                    url.putParam("partCode", record.getString("PartCode_"));
                });
            }
            // Phones get a stacked layout of five lines per record. On other clients no lines are
            // added and the grid keeps its default column layout.
            if (super.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col8).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Only the five additive columns are summed. The profit rate is not summed; it is
            // recomputed from the totals below.
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("内含备品").setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            // The amount check avoids dividing by zero. For example, a profit of 250 on an amount
            // of 1000 gives 250 / 1000 × 100 = 25 before rounding.
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));
            }
            // The export link carries the service id and export key from this call. export() then
            // hands them to the export queue with this page's route.
            var section3 = new UISheetExportUrl(toolbar);
            var exportUrl = section3.addUrl();
            exportUrl.setName("导出XLS");
            exportUrl.setSite("TSchCurrentSale03.export");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());
            // The message acts as a one-shot notice: it is shown once, then cleared in the buffer
            // so it does not reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export, naming the report route whose search it belongs to and the route
     * that serves the export.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale03", "TSchCurrentSale03.export");
    }

    // *****************************************************************************************************************//
    // 按月分销售日期分析
    // *****************************************************************************************************************//
    public IPage saleYM() throws ParseException {
        // Monthly breakdown for one part over the month range last searched in execute. Each month
        // links on to saleDay.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // Adds a left-menu link back to the main report.
        header.addLeftMenu("TSchCurrentSale03", "商品料号统计");
        header.setPageTitle("按月统计");
        var toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("商品料号统计");

        // The range and currency are read from the main report's buffer, which is closed before
        // this page's own buffer is opened.
        String beginYM = null, endYM = null, currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, super.getUserCode(), "TSchCurrentSale03")) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
        }

        // This page's buffer holds the part code. saleDay also reads it from here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, super.getUserCode(), "TSchCurrentSale03.saleYM")) {
            String partCode = jspPage.getValue(buff, "partCode");

            // The help line shows the part's description and spec from getPartInfo. On a lookup
            // failure getPartInfo sets a page message instead.
            section1.addLine("当前商品：%s", this.getPartInfo(jspPage, partCode));

            // Both months fall back to the current year-month when the buffer holds no value, for
            // example when execute has not run in this session.
            if (Utils.isEmpty(beginYM)) {
                beginYM = new Datetime().getYearMonth();
            }

            if (Utils.isEmpty(endYM)) {
                endYM = new Datetime().getYearMonth();
            }

            // The months are widened to whole-month bounds. For example, 202401 to 202403 becomes
            // the start of January through the end of March.
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();

            var svr = TradeServices.TAppHistorySaleAnalyse.download_ByPart
                    .callLocal(this, DataRow.of("YearMonthBegin", YearMonthBegin, "YearMonthEnd", YearMonthEnd, "PartCode_", partCode, "Currency_", currency));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            // Each grid row is one month of the range, labelled by its YearMonth value.
            var col1 = new StringField(grid, "统计年月", "YearMonth", 6);
            col1.setShortName("");
            var col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            var col7 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            var col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            var col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            var col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            var col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col6.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });

            // 操作引导
            var opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("内容");
            // Each month links to saleDay with that row's month as tbDate. The part code is
            // captured from this request.
            opera.createUrl((final DataRow record, final UrlRecord url) -> {
                url.setSite("TSchCurrentSale03.saleDay");
                url.putParam("partCode", partCode);
                url.putParam("tbDate", record.getString("YearMonth"));
            });
            if (super.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // Totals and the recomputed profit rate work the same way as on the main report,
            // including the zero-amount check.
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("内含备品").setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            if (amount != 0)
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));
        }
        return jspPage;
    }

    // *****************************************************************************************************************//
    // 按日分销售分析
    // *****************************************************************************************************************//
    public IPage saleDay() throws ParseException {
        // Document-level detail for one part over a date range, with its own search form and
        // export.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale03", "商品料号统计");
        header.setPageTitle("按日统计");
        var toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("商品料号按日统计");

        String partCode = null;
        // The part code is read from the buffer keyed by the monthly page, not from this page's
        // own buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, super.getUserCode(), "TSchCurrentSale03.saleYM")) {
            partCode = jspPage.getValue(buff, "partCode");
        }

        section1.addLine("当前商品：%s", this.getPartInfo(jspPage, partCode));

        String currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, super.getUserCode(), "TSchCurrentSale03")) {
            String beginYM = jspPage.getValue(buff, "BeginYM_");
            String endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            // The back link to the monthly breakdown is only added when the saved range spans more
            // than one month. This mirrors the link choice execute makes.
            if (!beginYM.equals(endYM))
                header.addLeftMenu("TSchCurrentSale03.saleYM", "按月统计");
        }

        // This page's own buffer keeps tbDate, the two dates and the one-shot message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, super.getUserCode(), "TSchCurrentSale03.saleDay")) {
            var search = new VuiForm(jspPage.getContent()).action("TSchCurrentSale03.saleDay").buffer(buff)
                    .dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            var formStyle = search.defaultStyle();
            // tbDate carries a month from a drill-down link. TBDate_From and TBDate_To hold the
            // range saved from an earlier search on this page.
            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");

            // A month from a link overrides the saved dates with that month's first and last day,
            // for example 202402 becomes 2024-02-01 to 2024-02-29.
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }

            // After the user submits, tbDate is cleared in the buffer, so later visits keep the
            // user's own dates instead of snapping back to the linked month.
            if (super.getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .required(true).placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")));

            // The dates are written to both the row and the buffer before readAll, so on submit
            // the request's dates replace them.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search row is copied into a new row, so adding PartCode_ and Currency_ does not
            // change the form's own data.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("Currency_", currency);
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByPartDetail.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new DateField(grid, "单据日期", "TBDate_");
            col1.setShortName("");
            // The document number column is rendered as a link field.
            var col2 = new TBLinkField(grid, "单据编号", "TBNo_");
            var col3 = new DoubleField(grid, "销售数量", "Num_", 4);
            var col8 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            var col4 = new DoubleField(grid, "销售金额", "Amount_", 4);
            var col5 = new DoubleField(grid, "成本", "CostAmount_", 4);
            var col6 = new DoubleField(grid, "毛利", "Profit_", 4);
            var col7 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col7.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });

            // Phone layout pairs the columns across four table lines after the header line. Other
            // clients keep the default grid.
            if (super.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col8, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            // The same totals and zero-guarded profit rate as the other two pages.
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("内含备品").setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            if (amount != 0)
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));

            // The export link points at exportDay, which pairs it with this page's route.
            var section4 = new UISheetExportUrl(toolbar);
            var exportUrl = section4.addUrl();
            exportUrl.setName("导出XLS");
            exportUrl.setSite("TSchCurrentSale03.exportDay");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Same queue as export(), but tied to the daily detail route and its export route.
     */
    public IPage exportDay() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale03.saleDay", "TSchCurrentSale03.exportDay");
    }


    /**
     * Looks up one part and returns its description, with the spec appended after a full-width
     * comma when present. It returns null and sets a page message when the call fails or no part
     * matches.
     */
    private String getPartInfo(UICustomPage jspPage, String partCode) {
        var svr = StockServices.TAppPartStock.download.callLocal(this,
                DataRow.of("Code_", partCode));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return null;
        }

        DataSet dataOut = svr.dataOut();
        // eof on the fresh result means the service found no part for the code.
        if (dataOut.eof()) {
            jspPage.setMessage("该商品不存在，请重新选择商品！");
            return null;
        }

        // 品名规格
        String desc = dataOut.getString("Desc_");
        String spec = dataOut.getString("Spec_");
        // An empty spec leaves the description alone. Otherwise, for example, "Bolt" and "M6"
        // become "Bolt，M6".
        if (!"".equals(spec)) {
            desc += "，" + spec;
        }
        return desc;
    }

    /**
     * Every function id is passed straight to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
