/*
 * Serves a sales report that totals quantity, spare units, amount, cost, profit and profit rate
 * per product class, with drill-down from class to month and from month to day. execute builds the
 * search form, calls the by-class analysis service and shows one row per class, each linking to
 * saleYM or saleDay. saleYM and saleDay take their filters from the per-user buffer named
 * "TSchCurrentSale02", which execute also opens. saleDay also reads the class from the
 * "TSchCurrentSale02.saleYM" buffer. export and exportDetails queue spreadsheet exports for the
 * class and daily views.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.forms.BaseArea;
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
 * Web form gated by the "sell.report.total" permission; it has prototype scope, so each request
 * gets its own instance and the injected currencyRate is the only field.
 */
@Permission("sell.report.total")
@Webform(module = "TOrd", name = "商品大类统计", group = MenuGroupEnum.管理报表)
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TSchCurrentSale02 extends CustomForm {

    /**
     * Used only when the currency menu is enabled, to fill the currency choices and the default
     * currency for the search form.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the main page. It reads the search filters, calls the by-class analysis service and
     * renders one grid row per class with a totals block and an export link. If the service fails,
     * it returns the page with only the service message.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品大类统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品大类统计");
        // The buffer key is the user code plus the form name. saleYM and saleDay open the same key
        // to reuse the filters chosen here, so renaming it breaks the drill-down pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),"TSchCurrentSale02")) {

            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("page_main();");
            });


            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) relaxes the form's field checking; the form reads and writes its
            // values through buff.
            search.action("TSchCurrentSale02").buffer(buff).dataRow(new DataRow()).strict(false);
            // Optional filters start hidden on phones and are selectable on other clients; the PC
            // case also switches to a separate template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The class field is read-only and filled through the class dialog, so users pick a
            // class rather than type one.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品大类", "Class1_")
                    .dialog(new String[] {DialogConfig.showPartClassDialog()}).readonly(true).placeholder("请点击选择大类")));
            // The begin and end months are required and must match six digits (yyyyMM), for
            // example 202403.
            search.addBlock(formStyle.getDatetime("起始年月", "BeginYM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}")
                    .required(true));
            search.addBlock(formStyle.getDatetime("截止年月", "EndYM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}")
                    .required(true));
            // Both months default to the current year-month before the form reads the request, so
            // a first visit reports the current month only.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());
            search.addBlock(formStyle.getCodeName("搜索客户", "CusCode_", new String[] {DialogConfig.showCusDialog()})
                    .placeholder("点击选择获取客户"))
                    .display(display);
            // 一、如果开启币别管理机能时则以币别进行分类
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", this.currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString("币别", "Currency_")
                        .toMap(currencyMap))
                        .display(display);
            }
            // Builds the province → city → county cascade. Each level's choices come from
            // getBaseArea, keyed by the values chosen above it.
            LinkedHashMap<String, String> area1Map = new LinkedHashMap<>();
            LinkedHashMap<String, String> area2Map = new LinkedHashMap<>();
            LinkedHashMap<String, String> area3Map = new LinkedHashMap<>();
            BaseArea base = Application.getBean(BaseArea.class);
            // Top-level provinces come from the "Area1_" key; an empty list leaves the province
            // map empty.
            List<String> area1List = base.getBaseArea("Area1_");
            if (area1List.size() > 0) {
                for (String area : area1List) {
                    area1Map.put(area, area);
                }
            }
            String area1Name = "";
            // A value in the current request wins over the one saved in the buffer. With neither,
            // area1Name stays "" and the city list gets only the "(无)" placeholder.
            if (Utils.isNotEmpty(getRequest().getParameter("Area1_"))) {
                area1Name = getRequest().getParameter("Area1_");
            } else if (Utils.isNotEmpty(buff.getString("Area1_"))) {
                area1Name = buff.getString("Area1_");
            }
            // getBaseArea is queried only when a province is known, so it is never called with an
            // empty key.
            if (!"".equals(area1Name)) {
                List<String> area2 = base.getBaseArea(area1Name);
                for (var area : area2)
                    area2Map.put(area, area);
            } else {
                area2Map.put("(无)", "(无)");
            }
            String area2Name = "";
            if (Utils.isNotEmpty(getRequest().getParameter("Area2_"))) {
                area2Name = getRequest().getParameter("Area2_");
            } else if (Utils.isNotEmpty(buff.getString("Area2_"))) {
                area2Name = buff.getString("Area2_");
            }
            if (!"".equals(area2Name)) {
                // County lookups use the province and city joined by a backtick, for example
                // province "A" and city "B" give the key "A`B". If no province was found, the key
                // starts with the backtick.
                List<String> area3 = base.getBaseArea(String.format("%s`%s", area1Name, area2Name));
                for (String area : area3)
                    area3Map.put(area, area);
            } else {
                area3Map.put("(无)", "(无)");
            }
            // The area fields use display 0 on every client, unlike the other optional filters,
            // which follow the phone/PC display choice.
            search.addBlock(formStyle.getString("省份", "Area1_")
                    .toMap(area1Map)).display(0);
            search.addBlock(formStyle.getString("城市", "Area2_")
                    .toMap(area2Map)).display(0);
            search.addBlock(formStyle.getString("县区", "Area3_")
                    .toMap(area3Map)).display(0);
            search.addBlock(formStyle.getString("客户类别", "CusType_")
                    .dialog(new String[] {DialogConfig.showCusTypeDialog()})).display(display);

            // Config is loaded and the request read only after all blocks and defaults exist, so
            // values submitted with "submit" can replace the defaults set above.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The month range is copied into the buffer explicitly after reading, so saleYM and
            // saleDay, which read BeginYM_ and EndYM_ from this buffer, see the range just used.
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));

            // The service runs locally with the whole search row, so every filter above, including
            // currency and area, reaches it unchanged.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByClass.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "大类", "Class1_", 12);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // The profit rate cell prints the stored value with a percent sign, for example 12.5
            // becomes "12.5%". The value is not recomputed here.
            col6.createText((field, html) -> {
                html.println(field.getDouble("ProfitRate_") + "%");
            });

            String beginYm = search.dataRow().getString("BeginYM_");
            String endYm = search.dataRow().getString("EndYM_");
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // A single-month range links straight to daily detail, passing that month as tbDate. A
            // multi-month range links to the monthly breakdown, passing only the class.
            if (beginYm.equals(endYm)) {
                opera.setValue("内容");
                opera.createUrl((field, url) -> {
                    url.setSite("TSchCurrentSale02.saleDay");
                    url.putParam("partClass", field.getString("Class1_"));
                    url.putParam("tbDate", beginYm);
                });
            } else {
                opera.setValue("按月统计");
                opera.createUrl((field, url) -> {
                    url.setSite("TSchCurrentSale02.saleYM");
                    url.putParam("partClass", field.getString("Class1_"));
                });
            }
            // On phones the columns are regrouped into four rows: serial, class and link, then
            // two-column pairs shown as tables. Other clients keep the default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            // Totals are summed over the returned rows for the listed fields only. ProfitRate_ is
            // left out because rates cannot be added.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();

            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            // The overall rate is total profit over total amount times 100, for example 250 over
            // 1000 gives 25. It is skipped when the amount is 0 so no division by zero is shown.
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出XLS");
            url.setSite("TSchCurrentSale02.export");
            // The export link carries the service id and export key from this call, so the export
            // uses the same query that produced the page.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message stored in the buffer is shown once and then cleared, so it does not appear
            // again on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export for this form through its export action, using the service and
     * exportKey parameters from the link on the main page.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale02", "TSchCurrentSale02.export");
    }

    /**
     * Shows one class broken down by month over the range saved by execute, with the same columns,
     * totals and rate rule as the main page. Each month links to saleDay.
     */
    public IPage saleYM() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale02", "商品大类统计");
        header.setPageTitle("按月统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品大类统计");

        String beginYM = null;
        String endYM = null;
        String currency = null;
        String cusCode = null;
        String area1 = null;
        String area2 = null;
        String area3 = null;
        String cusType = null;
        // Filters are read from execute's buffer and the buffer is closed before the month page's
        // own buffer opens. Each filter keeps null if its read is not reached.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),"TSchCurrentSale02")) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            cusCode = jspPage.getValue(buff, "CusCode_");
            area1 = jspPage.getValue(buff, "Area1_");
            area2 = jspPage.getValue(buff, "Area2_");
            area3 = jspPage.getValue(buff, "Area3_");
            cusType = jspPage.getValue(buff, "CusType_");
        }

        // This buffer name is also read by saleDay to recover the current class.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),"TSchCurrentSale02.saleYM")) {
            String partClass = jspPage.getValue(buff, "partClass");
            section1.addLine("当前大类：%s", partClass);
            // 取得起始年月
            if (Utils.isEmpty(beginYM)) {
                beginYM = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(endYM)) {
                endYM = new Datetime().getYearMonth();
            }
            // The range is widened to the start of the begin month and the end of the end month,
            // so a range from 202401 to 202403 covers three whole months.
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();

            DataRow headIn = new DataRow();
            headIn.setValue("YearMonthBegin", YearMonthBegin);
            headIn.setValue("YearMonthEnd", YearMonthEnd);
            headIn.setValue("Class1_", partClass);
            headIn.setValue("Currency_", currency);
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Area1_", area1);
            headIn.setValue("Area2_", area2);
            headIn.setValue("Area3_", area3);
            headIn.setValue("CusType_", cusType);
            // Unlike execute, this calls the history service with an explicit row built from the
            // buffered filters plus the class, not with a search form row.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByClass.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "统计年月", "YearMonth", 6);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col6.createText((field, html) -> {
                html.println(field.getDouble("ProfitRate_") + "%");
            });

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("内容");
            // Each month row links to daily detail with that row's YearMonth as tbDate and the
            // class captured from this page.
            opera.createUrl((field, url) -> {
                url.setSite("TSchCurrentSale02.saleDay");
                url.putParam("partClass", partClass);
                url.putParam("tbDate", field.getString("YearMonth"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            // Totals follow the same rule as the main page: summed columns, with the rate computed
            // only when the amount is non-zero.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();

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

    /**
     * Shows one class broken down by day. The class comes from the month page's buffer, the other
     * filters from execute's buffer, and the date range from the daily form.
     */
    public IPage saleDay() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale02", "商品大类统计");
        header.setPageTitle("商品大类按日统计");

        String partClass = null;
        String cusCode = null;
        String area1 = null;
        String area2 = null;
        String area3 = null;
        String cusType = null;
        // The class is read through the buffer named after saleYM, which saleYM also uses for
        // partClass.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchCurrentSale02.saleYM")) {
            partClass = jspPage.getValue(buff, "partClass");
        }

        String currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchCurrentSale02")) {
            String beginYM = jspPage.getValue(buff, "BeginYM_");
            String endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            cusCode = jspPage.getValue(buff, "CusCode_");
            area1 = jspPage.getValue(buff, "Area1_");
            area2 = jspPage.getValue(buff, "Area2_");
            area3 = jspPage.getValue(buff, "Area3_");
            cusType = jspPage.getValue(buff, "CusType_");
            // When the saved range spans more than one month, the header also links back to the
            // monthly view for this class.
            if (!beginYM.equals(endYM)) {
                header.addLeftMenu("TSchCurrentSale02.saleYM", "按月统计：" + partClass);
            }
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品大类按日统计");
        section1.addLine("当前大类：%s", partClass);

        // The daily page keeps its own buffer, so its dates and tbDate do not overwrite the
        // filters kept by execute.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchCurrentSale02.saleDay")) {

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale02.saleDay").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            // An incoming tbDate (a year-month from a drill-down link) replaces the saved dates
            // with that whole month, from its first to its last day.
            if (!("".equals(tbDate))) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // On a form submit, tbDate is cleared so that later submissions use the dates the user
            // typed instead of resetting to the linked month.
            if (getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)));
            // The chosen dates are written to both the form row and the buffer before readAll, so
            // the form shows them and they persist when nothing new is submitted.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            // The request row is copied first, then the class and buffered filters are set, so
            // those values replace any same-named fields from the form.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Class1_", partClass);
            headIn.setValue("Currency_", currency);
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Area1_", area1);
            headIn.setValue("Area2_", area2);
            headIn.setValue("Area3_", area3);
            headIn.setValue("CusType_", cusType);

            // The daily variant of the history service returns one row per TBDate_ date.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.downloadDay_ByClass.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "统计日期", "TBDate_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col6.createText((field, html) -> {
                html.println(field.getDouble("ProfitRate_") + "%");
            });
            // Day rows have no drill-down link, so the phone layout's first row holds only the
            // serial and the date.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            // Totals follow the same rule as the other views, with the rate shown only when the
            // total amount is non-zero.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();

            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("内含备品").setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出XLS");
            // The daily export goes to exportDetails, not export, and carries this call's service
            // id and export key.
            url.setSite("TSchCurrentSale02.exportDetails");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export of the daily view, pairing the saleDay form with the exportDetails
     * action.
     */
    public IPage exportDetails() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale02.saleDay", "TSchCurrentSale02.exportDetails");
    }

    /**
     * Dispatches the requested function id through the default handler in the parent, which is how
     * actions such as saleYM, saleDay and export are reached.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
