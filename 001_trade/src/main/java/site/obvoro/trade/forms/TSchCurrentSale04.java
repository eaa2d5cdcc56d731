/*
 * Builds a sales report per responsible salesperson, with drill-down pages by month and by day
 * plus Excel export. execute shows a search form (customer, begin and end year-month, brand,
 * salesperson, and currency when that menu is ordered) and calls
 * TAppCurrentSaleAnalyse.download_BySales. It shows one grid row per salesperson and a totals bar.
 * execute writes the chosen filters into a per-user buffer keyed "TSchCurrentSale04". saleYM and
 * saleDay read those filters back, so they depend on execute having run first. Each grid row links
 * either to saleYM, which lists months through TAppHistorySaleAnalyse, or to saleDay, which lists
 * document lines through download_BySaleDetail.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form in the management report group and guarded by the sell.report.total
 * permission. Prototype scope makes Spring build a new instance on each lookup.
 */
@Webform(module = "TOrd", name = "主责业务统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale04 extends CustomForm {
    /**
     * Injected by Spring. execute uses it only when the currency menu is ordered, to fill the
     * currency choices and pick their default value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the main page: reads the search filters, saves the month range for the drill-down
     * pages, calls the per-salesperson service, then renders the grid, totals, export link and any
     * pending message.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("主责业务统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("主责业务统计");
        section1.addLine("优惠数量和优惠金额指的是单据中临时优惠虚拟商品的数量和金额");

        // This buffer is keyed by user code and form name, and saleYM and saleDay open the same
        // key. That shared key is how BeginYM_, EndYM_, Currency_, Brand_ and CusCode_ reach the
        // drill-down pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale04")) {
            // 添加隐藏域清理方法
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale04").buffer(buff).dataRow(new DataRow()).strict(false);
            // Starts at default-hidden. On non-phone clients it becomes optional-display. The
            // value applies only to the brand and currency blocks.
            int display = ViewDisplay.默认隐藏.ordinal();

            // 给页面模板赋值
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phones keep the plain search template. Other clients switch to the "_pc" template
            // and reveal the optional fields.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 客户
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog())
                                    .placeholder("请点击获取客户")));
            // 年月
            search.addBlock(formStyle.getDatetime("起始年月", "BeginYM_").placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                    .setKind(DatetimeKindEnum.YearMonth).required(true));
            search.addBlock(formStyle.getDatetime("截止年月", "EndYM_").placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                    .setKind(DatetimeKindEnum.YearMonth).required(true));
            // Both months default to the current year-month before readAll runs, so values from
            // the request or the buffer can replace these defaults.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());
            // 品牌
            search.addBlock(formStyle.getString("商品品牌", "Brand_").placeholder("请点击选择商品品牌")
                    .dialog(DialogConfig.showBrandDialog())).display(display);
            // 搜索员工
            search.addBlock(formStyle.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog()).placeholder("请点击获取业务人员"));
            //多币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // loadToMap fills currencyMap with the choices, and its return value becomes the
                // preselected Currency_.
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString("币别", "Currency_").toMap(currencyMap)).display(display);
            }

            search.loadConfig(this);
            // Reads the submitted fields into the search row. The "submit" name tells the form
            // which request parameter marks a real search.
            search.readAll(getRequest(), "submit");

            // cache the dates
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));

            // The whole search row is passed as the service head, so every filter on the form
            // reaches the query.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_BySales.callLocal(this, search.dataRow());
            // On failure only the service message is shown. No grid, totals or export link is
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            {
                // 业务组
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                UserField col1 = new UserField(grid, "业务名称", "SalesCode_", "SalesName");
                col1.setShortName("");
                // 总数量、备品、批发金额、优惠、零售金额、总金额、成本、毛利、毛利率
                DoubleField col2 = new DoubleField(grid, "总数量", "Num_", 4);
                DoubleField col12 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
                DoubleField col3 = new DoubleField(grid, "批发金额", "OutAmount_", 4);
                DoubleField col4 = new DoubleField(grid, "优惠数量", "VirtualNum", 4);
                DoubleField col5 = new DoubleField(grid, "优惠金额", "VirtualAmount", 4);
                DoubleField col6 = new DoubleField(grid, "零售金额", "ListAmount_", 4);
                DoubleField col8 = new DoubleField(grid, "总金额", "Amount_", 4);
                DoubleField col9 = new DoubleField(grid, "成本", "CostAmount_", 4);
                DoubleField col10 = new DoubleField(grid, "毛利", "Profit_", 4);
                DoubleField col11 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
                // The commission column exists only when the corporation number equals the literal
                // "214001". The totals bar repeats the same check.
                DoubleField col13 = null; // 提成金额
                if ("214001".equals(getCorpNo())) {
                    col13 = new DoubleField(grid, "提成金额", "CommissionAmount_", 4);
                }

                // Profit rate is printed as the stored number with a "%" appended. This code
                // applies no rounding to it.
                col11.createText((ds, html) -> html.println(ds.getDouble("ProfitRate_") + "%"));

                String beginYm = search.dataRow().getString("BeginYM_");
                String endYm = search.dataRow().getString("EndYM_");
                OperaField opera = new OperaField(grid);
                opera.setShortName("");

                // The drill-down target depends on the range. When it covers a single month, each
                // row goes straight to the daily lines for that month. When it covers several
                // months, each row goes to saleYM, which lists each month and then links on to
                // saleDay.
                if (beginYm.equals(endYm)) {
                    opera.setValue("内容");
                    opera.createUrl((ds, url) -> {
                        url.setSite("TSchCurrentSale04.saleDay");
                        url.putParam("salesCode", ds.getString("SalesCode_"));
                        // tbDate carries the yyyyMM month. saleDay expands it to the first and
                        // last day of that month.
                        url.putParam("tbDate", beginYm);
                    });
                } else {
                    opera.setValue("按月统计");
                    opera.createUrl((ds, url) -> {
                        url.setSite("TSchCurrentSale04.saleYM");
                        url.putParam("salesCode", ds.getString("SalesCode_"));
                    });
                }

                // Phones get stacked lines pairing two figures each. Other clients get no explicit
                // lines, so the grid shows its fields as created.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col12).setTable(true);
                    grid.addLine().addItem(col3, col6).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col13).setTable(true);
                }

                {
                    UISheetLine section2 = new UISheetLine(toolbar);
                    section2.setCaption("数据合计");
                    // SumRecord adds up the listed fields across every row of dataOut. The bar
                    // then shows each total.
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "SpareNum_", "OutAmount_", "VirtualNum", "VirtualAmount", "ListAmount_",
                            "Amount_", "CostAmount_", "Profit_", "CommissionAmount_").run();
                    new StrongItem(section2).setName("总数量").setValue(sum.getDouble("Num_"));
                    new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
                    new StrongItem(section2).setName("批发金额").setValue(sum.getDouble("OutAmount_"));
                    new StrongItem(section2).setName("优惠数量").setValue(sum.getDouble("VirtualNum"));
                    new StrongItem(section2).setName("优惠金额").setValue(sum.getDouble("VirtualAmount"));
                    new StrongItem(section2).setName("零售金额").setValue(sum.getDouble("ListAmount_"));

                    // Amount and profit are kept in locals because the profit rate below is
                    // recomputed from the totals, not summed from the row rates.
                    double amount = sum.getDouble("Amount_");
                    new StrongItem(section2).setName("总金额").setValue(amount);
                    new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));

                    double profit = sum.getDouble("Profit_");
                    new StrongItem(section2).setName("毛利").setValue(profit);
                    // Skipped when the total amount is zero, to avoid dividing by zero. For
                    // example, profit 25 over amount 200 gives 25 / 200 * 100 = 12.5.
                    if (amount != 0)
                        new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));
                    if ("214001".equals(getCorpNo())) {
                        new StrongItem(section2).setName("提成金额").setValue(sum.getDouble("CommissionAmount_"));
                    }
                }
            }

            {
                // The export link carries the service id and export key of this query, so export()
                // can queue the same result as an Excel file.
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url = section3.addUrl();
                url.setName("导出XLS");
                url.setSite("TSchCurrentSale04.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // 消息反馈
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 显示后将信息清空
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export through ExportExcelQueue under this form's name and the export route.
     * It uses the service id and export key that execute put on the link.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale04", "TSchCurrentSale04.export");
    }

    /**
     * 业务人员按月统计
     */
    public IPage saleYM() throws ParseException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale04", "主责业务统计");
        header.setPageTitle("按月统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("主责业务统计");

        // These filters are read inside a short-lived buffer block. They are declared outside it
        // so they remain usable after that buffer closes.
        String beginYM = null;
        String endYM = null;
        String currency = null;
        String brand = null;
        String cusCode = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale04")) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            brand = jspPage.getValue(buff, "Brand_");
            cusCode = jspPage.getValue(buff, "CusCode_");
        }

        // salesCode comes from the link parameter, read through the buffer keyed
        // "TSchCurrentSale04.saleYM". saleDay reads the same key, so it keeps working when opened
        // from this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale04.saleYM")) {
            String salesCode = jspPage.getValue(buff, "salesCode");
            // Without a salesperson the service cannot be scoped, so the page returns with a
            // message instead of querying.
            if ("".equals(salesCode)) {
                jspPage.setMessage("业务人员代码不允许为空！");
                return jspPage;
            }
            String salsesName = UserList.getName(salesCode);
            section1.addLine("业务人员：%s", salsesName);
            // 选择时间
            if (Utils.isEmpty(beginYM))
                beginYM = new Datetime().getYearMonth();
            if (Utils.isEmpty(endYM))
                endYM = new Datetime().getYearMonth();

            // The yyyyMM values are widened to full datetimes: the start of the begin month and
            // the end of the end month. That way the whole of both edge months is included.
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();

            DataRow headIn = new DataRow();
            headIn.setValue("YearMonthBegin", YearMonthBegin);
            headIn.setValue("YearMonthEnd", YearMonthEnd);
            headIn.setValue("SalesCode_", salesCode);
            headIn.setValue("Currency_", currency);
            headIn.setValue("Brand_", brand);
            headIn.setValue("CusCode_", cusCode);
            // The monthly figures come from the history analysis service, not the current-sale
            // service that execute uses.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_BySales.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 业务组
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "统计年月", "YearMonth", 6);
            col1.setShortName("");
            // 总数量、备品、批发金额、优惠、零售金额、总金额、成本、毛利、毛利率
            DoubleField col2 = new DoubleField(grid, "总数量", "Num_", 4);
            DoubleField col12 = new DoubleField(grid, "备品数量", "SpareNum_", 4);
            DoubleField col3 = new DoubleField(grid, "批发金额", "OutAmount_", 4);
            DoubleField col4 = new DoubleField(grid, "优惠数量", "VirtualNum", 4);
            DoubleField col5 = new DoubleField(grid, "优惠金额", "VirtualAmount", 4);
            DoubleField col6 = new DoubleField(grid, "零售金额", "ListAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "总金额", "Amount_", 4);
            DoubleField col9 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col10 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col11 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // As on the main page, the rate is printed with a trailing "%" and no rounding here.
            col11.createText((ds, html) -> html.println(ds.getDouble("ProfitRate_") + "%"));

            DoubleField col13 = null; // 提成金额
            if ("214001".equals(getCorpNo())) {
                col13 = new DoubleField(grid, "提成金额", "CommissionAmount_", 4);
            }

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("内容");
            // Each month row links to saleDay with that row's YearMonth as tbDate. The lambda
            // captures the salesCode read above.
            opera.createUrl((ds, url) -> {
                url.setSite("TSchCurrentSale04.saleDay");
                url.putParam("salesCode", salesCode);
                url.putParam("tbDate", ds.getString("YearMonth"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col12).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col13).setTable(true);
            }

            {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "SpareNum_", "OutAmount_", "VirtualNum", "VirtualAmount", "ListAmount_",
                        "Amount_", "CostAmount_", "Profit_", "CommissionAmount_").run();
                new StrongItem(section2).setName("总数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
                new StrongItem(section2).setName("批发金额").setValue(sum.getDouble("OutAmount_"));
                new StrongItem(section2).setName("优惠数量").setValue(sum.getDouble("VirtualNum"));
                new StrongItem(section2).setName("优惠金额").setValue(sum.getDouble("VirtualAmount"));
                new StrongItem(section2).setName("零售金额").setValue(sum.getDouble("ListAmount_"));

                double amount = sum.getDouble("Amount_");
                new StrongItem(section2).setName("总金额").setValue(amount);
                new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));

                double profit = sum.getDouble("Profit_");
                new StrongItem(section2).setName("毛利").setValue(profit);
                // Same zero-amount guard as in execute. The rate is total profit over total
                // amount, times 100.
                if (amount != 0)
                    new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -2));

                if ("214001".equals(getCorpNo())) {
                    new StrongItem(section2).setName("提成金额").setValue(sum.getDouble("CommissionAmount_"));
                }
            }
        }
        return jspPage;
    }

    //按天来统计
    public IPage saleDay() throws ParseException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale04", "主责业务统计");
        header.setPageTitle("按日统计");

        // 传递过来的业务员信息
        String salesCode;
        // Reads salesCode through the saleYM buffer key, so the value is found whether the link
        // came from execute or from saleYM.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale04.saleYM")) {
            salesCode = jspPage.getValue(buff, "salesCode");
            if ("".equals(salesCode)) {
                jspPage.setMessage("业务人员代码不允许为空！");
                return jspPage;
            }
        }

        String currency = null;
        String brand = null;
        String cusCode = null;
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale04")) {
            String beginYM = jspPage.getValue(buff2, "BeginYM_");
            String endYM = jspPage.getValue(buff2, "EndYM_");
            currency = jspPage.getValue(buff2, "Currency_");
            brand = jspPage.getValue(buff2, "Brand_");
            cusCode = jspPage.getValue(buff2, "CusCode_");
            // The "按月统计" back link is added only when the saved range spans more than one month,
            // which matches how execute chose its drill-down target.
            if (!beginYM.equals(endYM)) {
                header.addLeftMenu("TSchCurrentSale04.saleYM", "按月统计");
            }
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("业务人员按日统计");
        String salesName = UserList.getName(salesCode);
        section1.addLine("业务人员：%s", salesName);

        // This page keeps its own buffer for tbDate and the TBDate_From and TBDate_To range,
        // separate from the filters of execute.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale04.saleDay")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale04.saleDay").buffer(buff).dataRow(new DataRow()).strict(false);
            // 给页面模板赋值
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            // A tbDate passed by a link overrides any saved range with that month's first and last
            // dates. For example, tbDate M yields the first day of M and the last day of M.
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // 如果调用该方法为外部传值，再次查询时则清空
            if (getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }
            // 日期
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").required(true)
                            .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")));
            // The computed dates go into both the row and the buffer before readAll, so a
            // submitted range can still replace them.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            // Copies the date range and the other form values into the service head. The fields
            // set below then overwrite the salesperson, currency, brand and customer.
            headIn.copyValues(search.dataRow());

            headIn.setValue("SalesCode_", salesCode);
            headIn.setValue("Currency_", currency);
            headIn.setValue("Brand_", brand);
            headIn.setValue("CusCode_", cusCode);

            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_BySaleDetail.callLocal(this, headIn);
            // On failure only the message is shown, as on the other pages.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 业务组
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            //单据日期、单据编号、客户简称、商品类别、品名规格、数量、赠品数、标准价、折数、单价、金额
            DateField col1 = new DateField(grid, "单据日期", "TBDate_");

            // 客户
            CusField col10 = new CusField(grid, "客户简称", "CusCode_", "CusName_");

            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_", "It_");

            AbstractField col12 = new StringField(grid, "商品类别", "Class1_", 6);
            // Joins the category levels with "-" and skips empty lower levels. For example, Class1
            // "A", Class2 "B" and Class3 "" print as "A-B".
            col12.createText((ds, html) -> {
                String partClass1 = ds.getString("Class1_");
                if (!"".equals(ds.getString("Class2_"))) {
                    partClass1 += "-" + ds.getString("Class2_");
                }
                if (!"".equals(ds.getString("Class3_"))) {
                    partClass1 += "-" + ds.getString("Class3_");
                }
                html.print(partClass1);
            });

            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col9 = new DoubleField(grid, "赠品数量", "SpareNum_", 4);

            DoubleField col5 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col6 = new DoubleField(grid, "折数", "Discount_", 4);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, "金额", "Amount_", 4);
            DoubleField col11 = null;
            // The commission ratio column uses the same corporation-number check as the other
            // pages.
            if ("214001".equals(getCorpNo())) {
                col11 = new DoubleField(grid, "提成比例", "SalesScale_", 4);
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col1, col10).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
            }

            {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                // Only quantity, free-gift quantity and amount are totalled here. The price,
                // discount and unit price columns get no totals.
                sum.addField("Num_", "SpareNum_", "Amount_").run();
                new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("赠品数量").setValue(sum.getDouble("SpareNum_"));
                new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));
            }

            {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);

                // Points the export at exportDay, carrying this query's service id and export key.
                section3.addUrl()
                        //给下载页面设置的url
                        .setSite("TSchCurrentSale04.exportDay")
                        //按钮名称
                        .setName("导出到Excel")
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
            }

            // 消息反馈
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 显示后将信息清空
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the Excel export for the daily detail under the saleDay name and the exportDay route.
     */
    public IPage exportDay() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale04.saleDay", "TSchCurrentSale04.exportDay");
    }

    /**
     * Hands dispatch of the function id to the default handling of CustomForm.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
