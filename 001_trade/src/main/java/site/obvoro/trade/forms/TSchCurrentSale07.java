/*
 * Builds a sales report grouped by customer type, with three drill-down pages: the main summary, a
 * per-month breakdown for one type, and a per-day breakdown. execute reads a year-month range and
 * an optional currency, calls the current-sales service, and links each row either to saleDay
 * (single month) or saleYM (a span of months). Pages share state through per-user MemoryBuffer
 * entries: the main key holds BeginYM_, EndYM_ and Currency_, the ".saleYM" key holds cusLevel,
 * and the ".saleDay" key holds the day range and any month passed in as tbDate. Each page ends
 * with a totals panel and a profit-rate figure guarded against zero sales.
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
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
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form in module TOrd under the management-report menu group, gated by the
 * sell.report.total permission; prototype scope makes Spring create a new instance for each
 * lookup, so per-request state is never shared.
 */
@Webform(module = "TOrd", name = "客户类型统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale07 extends CustomForm {

    /**
     * Injected currency helper, used only when the FrmCurrencyRate menu is enabled, to fill the
     * currency choices and pick the default Currency_ value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Entry page: renders the search form, queries totals per customer type for the chosen month
     * range, and sets up the drill-down links and the export link.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("客户类型统计");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("客户类型统计");

        // The buffer key is the bare class name; saleYM and saleDay open the same key to read back
        // BeginYM_, EndYM_ and Currency_ written or loaded here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchCurrentSale07.class.getSimpleName())) {
            // 清空隐藏字段
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });
            // 搜索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // The empty DataRow is what the defaults and request values fill; the action name
            // posts back to this same form.
            search.action(TSchCurrentSale07.class.getSimpleName()).buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 按客户类型查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("客户类型", "OutUPLevel_").toMap("", "全部类型").toMap("0", "代理店").toMap("1", "专卖店").toMap("2", "零售企业客户")));
            // Both month fields are required and must match six digits (yyyyMM), which is the
            // format that the drill-down pages pass into new Datetime(...).
            search.addBlock(formStyle.getDatetime("起始年月", "BeginYM_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));
            search.addBlock(formStyle.getDatetime("截止年月", "EndYM_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));
            // Defaults to the current month for both ends, set before loadConfig and readAll so
            // that those calls can replace them.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());
            // 多币别值
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // loadToMap fills this ordered map with the currency choices and returns the value
                // used as the initial Currency_; the same map then drives the dropdown, so the
                // default is one of the listed options.
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));// 初始化币别列表
                search.addBlock(formStyle.getString("币别", "Currency_").toMap(currencyMap));// 显示币别列表
            }

            search.loadConfig(this);
            // Reads the submitted form values into the data row, keyed on the submit button
            // parameter.
            search.readAll(this.getRequest(), "submit");
            // 保存条件到内存
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));

            // The service gets the whole search row, so OutUPLevel_, BeginYM_, EndYM_ and
            // Currency_ (when present) all act as filters.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByCusLevel.callLocal(this,
                    search.dataRow());
            // On failure only the header, toolbar and the service message are shown; no grid or
            // totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // Maps the stored level code to a label by position: "0" agency store, "1" franchise
            // store, "2" retail enterprise customer, matching the search dropdown codes.
            RadioField col1 = new RadioField(grid, "客户类型", "OutUPLevel_", 6);
            col1.add("代理店", "专卖店", "零售企业客户");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // Prints the service's rate with a trailing percent sign, e.g. 25.0 shows as "25.0%";
            // the rate is not recomputed here.
            col6.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });
            String beginYm = search.dataRow().getString("BeginYM_");
            String endYm = search.dataRow().getString("EndYM_");
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // When start and end months are equal the range is one month, so the link skips the
            // monthly page and goes straight to days for that month; otherwise it opens the
            // monthly breakdown for the row's customer type.
            if (beginYm.equals(endYm)) {
                opera.setValue("内容");
                opera.createUrl((rs, url) -> {
                    url.setSite(TSchCurrentSale07.class.getSimpleName() + ".saleDay");
                    url.putParam("cusLevel", rs.getString("OutUPLevel_"));
                    // tbDate carries the yyyyMM month; saleDay turns it into the first and last
                    // day of that month.
                    url.putParam("tbDate", beginYm);
                });
            } else {
                opera.setValue("按月统计");
                opera.createUrl((rs, url) -> {
                    url.setSite(TSchCurrentSale07.class.getSimpleName() + ".saleYM");
                    // Only the level is passed; saleYM takes the month range from the main buffer
                    // instead.
                    url.putParam("cusLevel", rs.getString("OutUPLevel_"));
                });
            }

            // Phone layout stacks the columns into four lines of at most three cells; other
            // clients keep the grid's default one-row-per-record layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Sums the five numeric columns over every returned row for the totals panel.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            // Guards the division: with zero sales the rate line is omitted instead of showing an
            // infinite or NaN value. Example: profit 250 over amount 1000 gives 250 / 1000 * 100 =
            // 25, rounded by Utils.roundTo with scale -2.
            if (amount != 0)
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出XLS");
            url.setSite(TSchCurrentSale07.class.getSimpleName() + ".export");
            // The service id and its export key let the export action replay the same query for
            // the spreadsheet.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, giving the form name and the export route that the
     * toolbar link targets.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TSchCurrentSale07.class.getSimpleName(),
                TSchCurrentSale07.class.getSimpleName() + ".export");
    }

    /**
     * Monthly breakdown for one customer type over the month range saved by execute.
     */
    public IPage saleYM() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        // 页面标题
        UIHeader header = jspPage.getHeader();
        // Left menu entry leads back to the main summary page.
        header.addLeftMenu("TSchCurrentSale07", "客户类型统计");
        header.setPageTitle("按月统计");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("销售客户统计");
        // 取前表单值
        String beginYM = null;
        String endYM = null;
        String currency = null;
        // This buffer is closed before the next one is opened; only the three strings read from it
        // are kept.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchCurrentSale07.class.getSimpleName())) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
        }

        // Keyed separately as ".saleYM" so the chosen level persists for this page and is later
        // read by saleDay under the same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchCurrentSale07.class.getSimpleName() + ".saleYM")) {
            String cusLevel = jspPage.getValue(buff, "cusLevel");

            // Falls back to the current month when the main page has not stored a range yet, for
            // example when this page is opened directly.
            if (Utils.isEmpty(beginYM))
                beginYM = new Datetime().getYearMonth();
            if (Utils.isEmpty(endYM))
                endYM = new Datetime().getYearMonth();

            // Widens the yyyyMM values to full bounds: the first moment of the start month and the
            // end of the end month, so both edge months are included whole.
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();

            // Uses the history service (not the current-sales one used by execute), filtered by
            // the widened range, the level and the currency.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCusLevel.callLocal(this,
                    DataRow.of("YearMonthBegin", YearMonthBegin, "YearMonthEnd", YearMonthEnd, "OutUPLevel_", cusLevel,
                            "Currency_", currency));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "统计年月", "YearMonth", 4);
            col1.setAlign("center");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col6.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("内容");
            // Each month row links to saleDay with the same level and that row's YearMonth as
            // tbDate, so the day page opens on exactly that month.
            opera.createUrl((rs, url) -> {
                url.setSite(TSchCurrentSale07.class.getSimpleName() + ".saleDay");
                url.putParam("cusLevel", cusLevel);
                url.putParam("tbDate", rs.getString("YearMonth"));
            });

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Same totals and zero-amount guard as the main page, here summed over the monthly
            // rows.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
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

    /**
     * Daily breakdown for one customer type, reached either from execute for a single month or
     * from a row on saleYM.
     */
    public IPage saleDay() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        // 页面标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale07", "客户类型统计");
        header.setPageTitle("按日统计");

        // 取前表单值
        String cusLevel = null;
        // Reads cusLevel through the buffer keyed to saleYM, the same key saleYM uses, so the
        // level is shared between the two drill-down pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchCurrentSale07.class.getSimpleName() + ".saleYM")) {
            cusLevel = jspPage.getValue(buff, "cusLevel");
        }

        String currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchCurrentSale07.class.getSimpleName())) {
            String beginYM = jspPage.getValue(buff, "BeginYM_");
            String endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            // 面包屑
            if (!beginYM.equals(endYM)) {
                header.addLeftMenu("TSchCurrentSale07.saleYM", "客户类型按月统计");
            }
        }

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("客户类型按日统计");

        // 搜索表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TSchCurrentSale07.class.getSimpleName() + ".saleDay");) {

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(TSchCurrentSale07.class.getSimpleName() + ".saleDay").buffer(buff).dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 上一页面传入统计年月时，以该月首尾作为日期范围
            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // 如果点击了查询按钮，清空内存中保存的统计年月
            if (getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));

            // Written to both the row and the buffer before readAll, so a submitted range can
            // still replace them while the buffer keeps the latest range for return visits.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Copies the search row so the service input also carries the level and currency,
            // which are not form fields on this page.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("OutUPLevel_", cusLevel);
            headIn.setValue("Currency_", currency);

            // Day-level history query; on failure only the message is shown, as on the other
            // pages.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.downloadDay_ByCusLevel.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "单据日期", "TBDate_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "备品数量", "SpareNum_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col6.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });

            if (this.getClient().isPhone()) {
                // Phone layout has no link cell here, since the daily page is the last drill-down
                // level.
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Totals and the zero-amount guarded profit rate over the daily rows.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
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

    /**
     * Routes every function code through callDefault, which is what reaches execute, export,
     * saleYM and saleDay.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
