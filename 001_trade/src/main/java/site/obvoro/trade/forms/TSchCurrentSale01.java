/*
 * Renders sales statistics grouped by brand over a year-month range, with drill-down pages for
 * monthly and daily figures. execute builds the search form, stores the chosen months and area
 * levels in the per-user buffer named "TSchCurrentSale01", calls the current-sale service and
 * draws the grid, the totals and an export link. saleYM and saleDay read those stored filters
 * back, so they show the filters of the last main search; saleDay also reads the brand from the
 * "TSchCurrentSale01.saleYM" buffer. export and exportDetails queue Excel exports of the main and
 * daily results through the export links the pages build.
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

@Webform(module = "TOrd", name = "商品品牌统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale01 extends CustomForm {
    /**
     * Used only when the currency menu is enabled for this user: it fills the currency choice map
     * and gives the default currency value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品品牌统计");

        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品品牌统计");

        // The buffer is closed by try-with-resources when the page is built, including the early
        // return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale01")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale01").buffer(buff).dataRow(new DataRow()).strict(false);
            // The area block starts hidden on phones and uses selective display on other clients;
            // the chosen value is applied only to the area block.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 商品品牌选择框
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).placeholder("请点击选择商品品牌")));

            // 年月时间选择条
            search.addBlock(formStyle.getDatetime("起始年月", "BeginYM_").placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                    .setKind(DatetimeKindEnum.YearMonth).required(true));// 定义年月控件
            // Both months default to the current year-month before loadConfig and readAll run, so
            // the form starts with a one-month range.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            search.addBlock(formStyle.getDatetime("截止年月", "EndYM_").placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                    .setKind(DatetimeKindEnum.YearMonth).required(true));// 定义年月控件
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());
            search.addBlock(formStyle.getString("区域查询", "baseArea")
                    .dialog(DialogConfig.baseAreaDialogDialog()).placeholder("请点击获取区域").readonly(true)).display(display);
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 币别赋值
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                // loadToMap fills currencyMap as a side effect, and its return value becomes the
                // default selected currency.
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString("币别", "Currency_")
                        .toMap(currencyMap));
            }
            // 加载配置
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The resolved months are written to the buffer explicitly because saleYM and saleDay
            // read BeginYM_ and EndYM_ from this buffer, not from the request.
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));

            // 根据查询结果分析数据
            DataRow headIn = new DataRow();
            // headIn carries every search value to the service, including Brand_, the months and
            // Currency_, and the area levels are added to it below.
            headIn.copyValues(search.dataRow());

            // 根据区域拆分的数组，设置查询参数及缓存
            String[] baseAreas = search.dataRow().getString("baseArea").split("->");
            // The check is needed because split drops trailing empty strings, so text such as "->"
            // yields an empty array and all area handling is skipped.
            if ((baseAreas.length) > 0) {
                headIn.setValue("Area1_", baseAreas[0]);
                // Each area level is written to the form buffer so that saleYM and saleDay can
                // reload the same filter; levels not reached here are cleared in the buffer.
                buff.setValue("Area1_", baseAreas[0]);
                buff.setValue("Area2_", "");
                buff.setValue("Area3_", "");
                buff.setValue("Area4_", "");
            }

            if ((baseAreas.length) > 1) {
                headIn.setValue("Area2_", baseAreas[1]);
                buff.setValue("Area2_", baseAreas[1]);
            }

            if ((baseAreas.length) > 2) {
                headIn.setValue("Area3_", baseAreas[2]);
                buff.setValue("Area3_", baseAreas[2]);
            }

            if ((baseAreas.length) > 3) {
                headIn.setValue("Area4_", baseAreas[3]);
                buff.setValue("Area4_", baseAreas[3]);
            }

            // 根据条件获取数据
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByBrand.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 创建数据表格
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "品牌", "Brand_", 12);
            col1.setShortName("");
            var col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            var col4 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            var col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            var col5 = new DoubleField(grid, "成本", "CostAmount_", 4);
            var col6 = new DoubleField(grid, "毛利", "Profit_", 4);
            var col7 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // The rate is printed as the raw double with "%" appended, so a stored 12.5 shows as
            // "12.5%".
            col7.createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));

            // 查看是按天统计还是按照月份统计
            var beginYm = search.dataRow().getString("BeginYM_");
            var endYm = search.dataRow().getString("EndYM_");

            // 查看明细的按钮文本
            var opera = new OperaField(grid);
            opera.setShortName("");

            // The drill-down target depends on the range. When both months are the same, each row
            // links to the daily page for that month. Otherwise each row links to the monthly
            // page, which reads the month range from the buffer.
            if (beginYm.equals(endYm)) {
                // 起止月份相同，就按天统计
                opera.setValue("内容");
                opera.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale01.saleDay");
                    url.putParam("brand", record.getString("Brand_"));
                    // tbDate carries the single yyyyMM month, which saleDay turns into the first
                    // and last day of that month.
                    url.putParam("tbDate", beginYm);
                });
            } else {
                // 起止月份不同，则按月份统计
                opera.setValue("按月统计");
                opera.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale01.saleYM");
                    url.putParam("brand", record.getString("Brand_"));
                });
            }

            // The four-line layout pairs the columns on phones; this layout is only set up for
            // phone clients.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // 总计：销售数量、备品数量、销售金额，成本，毛利，毛利率
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // SumRecord adds up each named field over all rows of dataOut; ProfitRate_ is left out
            // because rates cannot be summed.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
            var amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            var profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            // The overall rate is derived from the summed totals and is skipped when the amount is
            // zero, which avoids a division by zero. For example, profit 250 over amount 1000
            // gives 250 / 1000 * 100 = 25.
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo((profit / amount) * 100, -2));
            }

            // 创建导出按钮地址
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName("导出XLS");
            url1.setSite("TSchCurrentSale01.export");
            // The service id and export key identify this result for export(), which queues the
            // Excel file.
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            // 输出缓存中的提示信息
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 导出
    public IPage export() throws WorkingException {
        // Queues an Excel export named after the main form, served by this same export action.
        return new ExportExcelQueue(this).export("TSchCurrentSale01", "TSchCurrentSale01.export");
    }

    /**
     * Shows the selected brand month by month over the range stored by execute. Filters are read
     * in one buffer block that is closed before the saleYM buffer is opened.
     */
    public IPage saleYM() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale01", "商品品牌统计");
        header.setPageTitle("按月统计");

        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品品牌统计");

        var beginYm = "";
        var endYm = "";
        var currency = "";
        var area1 = "";
        var area2 = "";
        var area3 = "";
        var area4 = "";

        // 读取缓存中的查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale01")) {
            // These values come from the main form's buffer, so they reflect the last search made
            // in execute.
            beginYm = jspPage.getValue(buff, "BeginYM_");
            endYm = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            area1 = jspPage.getValue(buff, "Area1_");
            area2 = jspPage.getValue(buff, "Area2_");
            area3 = jspPage.getValue(buff, "Area3_");
            area4 = jspPage.getValue(buff, "Area4_");
        }

        // 在按月统计中显示
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale01.saleYM")) {
            // The brand is read from this page's own buffer under the key "brand", which the main
            // page's row links pass as a parameter.
            var brand = jspPage.getValue(buff, "brand");

            section1.addLine("当前品牌：%s", brand);
            section1.addLine("省份：%s", area1);
            section1.addLine("城市：%s", area2);
            section1.addLine("县区：%s", area3);
            section1.addLine("街道：%s", area4);

            // 如果年月为空，则默认为当前月
            if (Utils.isEmpty(beginYm))
                beginYm = new Datetime().getYearMonth();

            if (Utils.isEmpty(endYm))
                endYm = new Datetime().getYearMonth();

            // 根据年月取得起止日期
            var YearMonthBegin = new Datetime(beginYm).toMonthBof().toString();
            var YearMonthEnd = new Datetime(endYm).toMonthEof().toString();

            DataRow headIn = new DataRow();
            headIn.setValue("YearMonthBegin", YearMonthBegin);
            headIn.setValue("YearMonthEnd", YearMonthEnd);
            headIn.setValue("Brand_", brand);
            headIn.setValue("Currency_", currency);
            headIn.setValue("Area1_", area1);
            headIn.setValue("Area2_", area2);
            headIn.setValue("Area3_", area3);
            headIn.setValue("Area4_", area4);

            // This uses the history service, unlike execute, and sends explicit date bounds
            // instead of the year-month fields.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByBrand.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 创建数据表格
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "统计年月", "YearMonth", 6);
            col1.setShortName("");
            var col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            var col4 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            var col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            var col5 = new DoubleField(grid, "成本", "CostAmount_", 4);
            var col6 = new DoubleField(grid, "毛利", "Profit_", 4);
            var col7 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col7.createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));

            // 查看明细的按钮文本
            var opera = new OperaField(grid);
            opera.setShortName("");

            opera.setValue("内容");
            // Each row links to the daily page, passing the row's YearMonth as tbDate so saleDay
            // narrows the dates to that month.
            opera.createUrl((record, url) -> {
                url.setSite("TSchCurrentSale01.saleDay");
                url.putParam("brand", record.getString("Brand_"));
                url.putParam("tbDate", record.getString("YearMonth"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // 总计：销售数量、内含备品、销售金额，成本，毛利，毛利率
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The totals and the zero-amount guard on the rate follow the same rules as the main
            // page.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("内含备品").setValue(sum.getDouble("SpareNum_"));
            var amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            var profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo((profit / amount) * 100, -2));
            }
        }

        return jspPage;
    }

    /**
     * Shows the brand day by day. Its date range comes from tbDate when one is given, and
     * otherwise from the range buffered on this page.
     */
    public IPage saleDay() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale01", "商品品牌统计");
        header.setPageTitle("品牌按日统计");

        var brand = "";
        var beginYM = "";
        var endYM = "";
        var currency = "";

        // 读取按月统计中缓存的品牌
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale01.saleYM")) {
            // 品牌
            brand = jspPage.getValue(buff, "brand");
        }

        var area1 = "";
        var area2 = "";
        var area3 = "";
        var area4 = "";

        // 读取缓存中的查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale01")) {
            // 年月
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            // 币别
            currency = jspPage.getValue(buff, "Currency_");
            // 地区
            area1 = jspPage.getValue(buff, "Area1_");
            area2 = jspPage.getValue(buff, "Area2_");
            area3 = jspPage.getValue(buff, "Area3_");
            area4 = jspPage.getValue(buff, "Area4_");

            // 起止月份不同时，新增一个返回按钮，可以返回上一个界面（按月统计）
            if (!beginYM.equals(endYM)) {
                // 在左侧头部添加返回按钮
                header.addLeftMenu("TSchCurrentSale01.saleYM", "按月统计");
            }
        }

        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("品牌按日统计");

        section1.addLine("当前品牌：%s", brand);
        section1.addLine("省份：%s", area1);
        section1.addLine("城市：%s", area2);
        section1.addLine("县区：%s", area3);
        section1.addLine("街道：%s", area4);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale01.saleDay")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale01.saleDay").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // tbDate, when present, replaces the buffered range with that month's bounds. For
            // example, a tbDate of 202403 gives the first and the last day of March 2024.
            var tbDate = jspPage.getValue(buff, "tbDate");
            var dateFrom = jspPage.getValue(buff, "TBDate_From");
            var dateTo = jspPage.getValue(buff, "TBDate_To");

            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }

            // 提交查询时清空缓存中的tbDate
            if (getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }

            // 单号日期范围选择条
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").required(true).placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")));
            // The computed range is written to both the form row and the buffer before loadConfig
            // and readAll run.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);

            // 加载配置
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 根据查询结果分析数据
            DataRow headIn = new DataRow();
            // The copied row supplies TBDate_From and TBDate_To; the brand, currency and area
            // values come from the other buffers.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Brand_", brand);

            // 币别
            headIn.setValue("Currency_", currency);

            // 地区
            headIn.setValue("Area1_", area1);
            headIn.setValue("Area2_", area2);
            headIn.setValue("Area3_", area3);
            headIn.setValue("Area4_", area4);

            // A failed call shows the message and returns the page without a grid, totals or
            // export link.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.downloadDay_ByBrand.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 创建数据表格
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new DateField(grid, "统计日期", "TBDate_");
            col1.setShortName("");
            var col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            var col4 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            var col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            var col5 = new DoubleField(grid, "成本", "CostAmount_", 4);
            var col6 = new DoubleField(grid, "毛利", "Profit_", 4);
            var col7 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col7.createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));


            // The phone layout has no drill-down column because this is the lowest level.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // 总计：销售数量、备品数量、销售金额，成本，毛利，毛利率
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
            var amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            var profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            // The rate is shown only for a nonzero amount, as on the other two pages.
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo((profit / amount) * 100, -2));
            }

            // 创建导出按钮地址
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName("导出XLS");
            // The export link targets exportDetails, so the daily results are queued under the
            // saleDay form name.
            url1.setSite("TSchCurrentSale01.exportDetails");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            // 输出缓存中的提示信息
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 按天导出
    public IPage exportDetails() throws WorkingException {
        // Queues an Excel export for the daily page, served by the exportDetails action.
        return new ExportExcelQueue(this).export("TSchCurrentSale01.saleDay", "TSchCurrentSale01.exportDetails");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
