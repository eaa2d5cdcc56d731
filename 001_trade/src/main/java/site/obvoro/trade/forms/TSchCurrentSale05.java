/*
 * Builds a sales-by-customer report page and two drill-down pages. The main page shows a search
 * form. When the form is submitted or paged, it calls the current-sale service once per query and
 * renders a per-customer grid, a totals bar and an export link. It also writes the effective dates
 * into the user's form buffer. saleYM reads that buffer to show one customer's figures by month,
 * and saleDay reads it again, together with the customer code kept under the saleYM buffer key, to
 * list per-product totals for a date range. Each export method queues an Excel export that replays
 * its page.
 */
package site.obvoro.trade.forms;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.FlipMutiPage;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the page under module TOrd in the management report group, guarded by permission
 * sell.report.total. Prototype scope gives each request its own instance, so per-request state on
 * the form is not shared.
 */
@Webform(module = "TOrd", name = "销售客户统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope(SCOPE_PROTOTYPE)
public class TSchCurrentSale05 extends CustomForm {

    /**
     * Currency helper, used only when the currency menu is enabled: it fills the currency
     * drop-down options and supplies the default currency value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Renders the search form on every request, but queries and builds the grid, totals and export
     * link only when the request carries submit or pageno; otherwise just the form and any pending
     * message are shown.
     */
    @Override
    public IPage execute() throws ParseException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售客户统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("销售客户统计");
        // Per-user buffer keyed by this class name, so search values persist across requests.
        // saleYM and saleDay open the same key to reuse the dates, brand, category and currency
        // chosen here. The buffer is closed when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05")) {
            // Present when another page links here for a specific customer; it preselects that
            // customer in the search form.
            String cusCode = getRequest().getParameter("cusCode");
            // 清除页面上的相邻隐藏值
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale05").buffer(buff).dataRow(new DataRow()).strict(false);

            // 样式表单
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones get the compact template with optional blocks hidden by default; other
            // clients get the _pc template with optional blocks shown by choice.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            FormCodeNameField fdCusCode = formStyle.getCodeName("搜索客户", "CusCode_", new String[]{DialogConfig.showCusDialog()})
                    .placeholder("点击选择获取客户");
            // 左搜索, 右按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(fdCusCode));
            // 点击其它表格的客户名称，跳转到此表单默认选中客户
            if (cusCode != null && !"".equals(cusCode)) {
                // Looks up the customer's short name by code so the picker shows a name, not just
                // the code.
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // Written to both the form row and the buffer, so the preselected customer is
                // shown now and is still there on later requests that read the buffer.
                search.dataRow().setValue(fdCusCode.codeField(), cusCode);
                search.dataRow().setValue(fdCusCode.nameField(),
                        cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
                search.buffer().setValue(fdCusCode.codeField(), cusCode);
                search.buffer().setValue(fdCusCode.nameField(),
                        cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }

            // 日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "BeginDate_", "EndDate_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Defaults the range to the current month, so any day in a month gives its first day
            // through its last day. These are set before readAll, which reads submitted fields on
            // top of them.
            search.dataRow().setValue("BeginDate_", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("EndDate_", new Datetime().toMonthEof().getDate());

            // 业务员
            FormCodeNameField fsUserCode = formStyle.getCodeName("业务人员", "SalesCode_", new String[]{DialogConfig.showUserDialog()})
                    .placeholder("点击选择获取业务人员");
            // The display value picked above decides whether this optional block starts hidden
            // (phone) or selectable (PC).
            search.addBlock(fsUserCode).display(display);

            // 增加商品品牌查询
            search.addBlock(formStyle.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).placeholder("点击选择获取品牌").readonly(true)).display(display);

            // 增加商品类别查询
            search.addBlock(formStyle.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择大类").readonly(true));

            // 排序选择
            search.addBlock(formStyle.getString("排序选择", "Sort").toMap("", "查询所有").toMap("Amount", "按销售金额倒序").toMap("Profit", "按毛利倒序").toMap("ProfitRate", "按毛利率倒序"));
            // Default sort is by sales amount descending; the empty key means no particular
            // ordering option.
            search.dataRow().setValue("Sort", "Amount");
            // 币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString("币别", "Currency_").toMap(currencyMap))
                        .display(display);
            }

            // 指定帐套增加净销售与省份查询条件
            if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
                search.addBlock(formStyle.getString("净销售<=", "NetSale").placeholder("请输入数字"));
                // Province options come from the BaseArea bean, and each area name serves as both
                // key and label.
                BaseArea base = Application.getBean(BaseArea.class);
                FormStringField fdArea1 = formStyle.getString("省份", "Area1_");
                List<String> area1 = base.getBaseArea("Area1_");
                if (area1.size() > 0) {
                    for (String area : area1) {
                        fdArea1.toMap(area, area);
                    }
                }
                search.addBlock(fdArea1);
            }

            // 自定义查询自动读取规则
            search.loadConfig(this);

            // Reads the posted form values, with submit as the submit parameter name, so the row
            // now holds the effective search criteria.
            search.readAll(getRequest(), "submit");
            // The category is a path separated by "->", so "A->B->C" yields Class1_ A, Class2_ B
            // and Class3_ C. An empty value still splits into one empty element, so Class1_ is
            // then set to an empty string.
            String[] partClass = search.dataRow().getString("partClass").split("->");

            // Copies the effective dates back into the buffer. saleYM and saleDay read BeginDate_
            // and EndDate_ from this buffer, so without this step the drill-down pages would use
            // an older range.
            search.buffer().setValue("BeginDate_", search.dataRow().getString("BeginDate_"));
            search.buffer().setValue("EndDate_", search.dataRow().getString("EndDate_"));

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            // pageno keeps the query running while paging, and the export URL adds pageno=1 so an
            // export also goes through this branch.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                DataRow headIn = new DataRow();
                // All search fields are passed to the service, plus the split category levels
                // added just below.
                headIn.copyValues(search.dataRow());
                if (partClass.length > 0)
                    headIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    headIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    headIn.setValue("Class3_", partClass[2]);

                // Runs the per-customer analysis locally. On failure the service message is shown
                // and the page returns with only the form.
                ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByCus.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Multi-page flipping; page changes come back with pageno, which keeps the query
                // branch active.
                grid.setPage(new FlipMutiPage());

                ItField it = new ItField(grid);
                // The customer column links to CusInfo with the customer code and this form's name
                // as the return URL.
                CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusShortName_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                });

                DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
                DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
                DoubleField col9 = new DoubleField(grid, "退货数量", "BackNum_", 4);
                DoubleField col10 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
                // col12 stays null unless the corporation is in the list. It is laid out only
                // under the identical check below, so the two checks must stay in step.
                DoubleField col12 = null;
                if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
                    col12 = new DoubleField(grid, "净销售额", "NetSales", 4);
                    // Net sales are computed per row as Amount_ minus BackAmount_. For example,
                    // 1200 and 200 display as 1000 with the "0.####" pattern.
                    col12.createText(((record, html) -> html.println(Utils.formatFloat("0.####", record.getDouble("Amount_") - record.getDouble("BackAmount_")))));
                }


                DoubleField col8 = new DoubleField(grid, "备品", "SpareNum_", 4);
                DoubleField col11 = new DoubleField(grid, "备品金额", "SpareAmount_", 4);

                DoubleField col13 = new DoubleField(grid, "虚拟数量", "VirtualNum", 4);
                DoubleField col14 = new DoubleField(grid, "虚拟金额", "VirtualAmount", 4);
                DoubleField col4 = new DoubleField(grid, "调整金额", "AdjustAmount_", 4);
                DoubleField col5 = new DoubleField(grid, "成本", "CostAmount_", 4);
                DoubleField col6 = new DoubleField(grid, "毛利", "Profit_", 4);
                DoubleField col7 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);

                // The service's ProfitRate_ is printed as-is with a percent sign appended, so it
                // is treated as already being a percentage.
                col7.createText(((record, html) -> html.println(record.getDouble("ProfitRate_") + "%")));

                // Comparing the year-months of the two dates decides which drill-down page each
                // row links to.
                String beginYm = new Datetime(search.dataRow().getString("BeginDate_")).getYearMonth();
                String endYm = new Datetime(search.dataRow().getString("EndDate_")).getYearMonth();
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // 如果是同一月份则显示到品牌和商品，否则显示到月份
                if (beginYm.equals(endYm)) {
                    opera.setValue("内容");
                    opera.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale05.saleDay");
                        url.putParam("cusCode", record.getString("CusCode_"));
                        url.putParam("tbDate", beginYm);
                    });
                } else {
                    opera.setValue("按月统计");
                    opera.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale05.saleYM");
                        url.putParam("cusCode", record.getString("CusCode_"));
                    });
                }

                // Only phone clients get this multi-line grouping; the net-sales line is added
                // only when col12 was built.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
                        grid.addLine().addItem(col12).setTable(true);
                    }
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col8, col11).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                // Sums the listed fields over all rows of the result to feed the totals bar.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "SpareNum_", "SpareAmount_", "Amount_", "CostAmount_", "Profit_", "BackNum_", "BackAmount_", "VirtualNum", "VirtualAmount").run();
                new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
                double amount = sum.getDouble("Amount_");
                new StrongItem(section2).setName("销售金额").setValue(amount);
                new StrongItem(section2).setName("退货数量").setValue(sum.getDouble("BackNum_"));
                double backAmount = sum.getDouble("BackAmount_");
                new StrongItem(section2).setName("退货金额").setValue(backAmount);
                new StrongItem(section2).setName("备品").setValue(sum.getDouble("SpareNum_"));
                new StrongItem(section2).setName("备品金额").setValue(sum.getDouble("SpareAmount_"));
                new StrongItem(section2).setName("虚拟数量").setValue(sum.getDouble("VirtualNum"));
                new StrongItem(section2).setName("虚拟金额").setValue(sum.getDouble("VirtualAmount"));
                // Plugins may append their own total items here, so those appear after the virtual
                // amounts and before cost and profit.
                Plugins.attachDataTotal(this, section2, dataOut, "execute");

                new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
                double profit = sum.getDouble("Profit_");
                new StrongItem(section2).setName("毛利").setValue(profit);
                // The margin is computed on net sales. For example, profit 300, amount 1200 and
                // returns 200 give 300/1000*100 = 30 before rounding. When amount equals returns,
                // the item is omitted instead of dividing by zero.
                if ((amount - backAmount) != 0)
                    new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / (amount - backAmount) * 100, -1));

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url2 = section3.addUrl();
                url2.setName("导出XLS");
                // The export link carries the service id and export key from this call so the
                // export action can identify this query result.
                url2.setSite("TSchCurrentSale05.export");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }

            // A message left in the buffer is shown once and then cleared, so it does not reappear
            // on the next request.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export that replays the report URL with pageno=1, which makes execute take
     * its query branch, using the main form's name and this export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).headIn("_Export_", true)
                .export("TSchCurrentSale05?pageno=1", "TSchCurrentSale05", "TSchCurrentSale05.export");
    }

    /**
     * Monthly breakdown for one customer. The criteria come from the main form's buffer, and the
     * customer code comes from this page's own buffer key.
     */
    public IPage saleYM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale05", "销售客户统计");
        header.setPageTitle("按月统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("销售客户统计");

        String beginDate, endDate, brand, partClass, currency;
        // Criteria are read in their own try block, so the main buffer is closed before the saleYM
        // buffer is opened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05")) {
            beginDate = jspPage.getValue(buff, "BeginDate_");
            endDate = jspPage.getValue(buff, "EndDate_");
            brand = jspPage.getValue(buff, "Brand_");
            partClass = jspPage.getValue(buff, "partClass");
            currency = jspPage.getValue(buff, "Currency_");
        }

        // saleDay reads cusCode from this same buffer key, so the monthly and daily pages share
        // one customer selection.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05.saleYM")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code the page stops with a message and no service call.
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码不允许为空");
                return jspPage;
            }

            DataRow headIn = new DataRow();
            // The month bounds are taken straight from the main form's buffered begin and end
            // dates.
            headIn.setValue("YearMonthBegin", beginDate);
            headIn.setValue("YearMonthEnd", endDate);
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Brand_", brand);
            headIn.setValue("Currency_", currency);
            // The same "->" split as the main page; an empty category still sets Class1_ to an
            // empty string.
            String[] arr = partClass.split("->");
            if (arr.length > 0)
                headIn.setValue("Class1_", arr[0]);
            if (arr.length > 1)
                headIn.setValue("Class2_", arr[1]);
            if (arr.length > 2)
                headIn.setValue("Class3_", arr[2]);
            // Uses the history analysis service instead of the current-sale one, returning one row
            // per year-month for the customer.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCus.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "ShortName_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                // The return URL points back at this monthly page rather than the main report.
                url.putParam("url", this.getClass().getSimpleName() + ".saleYM");
            });

            StringField col2 = new StringField(grid, "统计年月", "YearMonth", 4);
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col4 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col9 = new DoubleField(grid, "退货数量", "BackNum_", 4);
            DoubleField col10 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "备品", "SpareNum_", 4);
            DoubleField col12 = new DoubleField(grid, "备品金额", "SpareAmount_", 4);
            DoubleField col13 = new DoubleField(grid, "虚拟数量", "VirtualNum", 4);
            DoubleField col14 = new DoubleField(grid, "虚拟金额", "VirtualAmount", 4);
            DoubleField col11 = new DoubleField(grid, "调整金额", "AdjustAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col7 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col7.createText(((record, html) -> html.println(record.getDouble("ProfitRate_") + "%")));

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("内容");
            // Each month row links to saleDay with the fixed customer code and that row's
            // YearMonth as tbDate. saleDay expands tbDate into the month's first and last day.
            opera.createUrl((record, url) -> {
                url.setSite("TSchCurrentSale05.saleDay");
                url.putParam("cusCode", cusCode);
                url.putParam("tbDate", record.getString("YearMonth"));
            });
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col8, col12).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col7, col11).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            // Unlike the main page, AdjustAmount_ is summed here and shown in the totals.
            sum.addField("Num_", "SpareNum_", "SpareAmount_", "Amount_", "CostAmount_", "Profit_", "BackNum_", "BackAmount_", "AdjustAmount_", "VirtualNum", "VirtualAmount")
                    .run();
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("退货数量").setValue(sum.getDouble("BackNum_"));
            double backAmount = sum.getDouble("BackAmount_");
            new StrongItem(section2).setName("退货金额").setValue(backAmount);
            new StrongItem(section2).setName("备品").setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName("备品金额").setValue(sum.getDouble("SpareAmount_"));
            new StrongItem(section2).setName("虚拟数量").setValue(sum.getDouble("VirtualNum"));
            new StrongItem(section2).setName("虚拟金额").setValue(sum.getDouble("VirtualAmount"));
            new StrongItem(section2).setName("调整金额").setValue(sum.getDouble("AdjustAmount_"));
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            // Same net-sales margin as the main page, omitted when amount minus returns is zero.
            if ((amount - backAmount) != 0)
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / (amount - backAmount) * 100, -1));

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName("导出到Excel");
            // Export link for the monthly view, carrying this call's service id and export key.
            url2.setSite("TSchCurrentSale05.saleYMExport");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export that replays the monthly page under its own export action name.
     */
    public IPage saleYMExport() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TSchCurrentSale05.saleYM", "TSchCurrentSale05.saleYMExport");
    }

    /**
     * Per-product totals for one customer over a date range. The range starts from a month passed
     * as tbDate or from this page's stored dates, and brand, category and currency start from the
     * main form's buffer.
     */
    public IPage saleDay() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale05", "销售客户统计");
        header.setPageTitle("按日统计");

        String cusCode;
        // The customer comes from the saleYM buffer key, so this page works only after a customer
        // was chosen there or linked from the main grid.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05.saleYM")) {
            cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码不允许为空！");
                return jspPage;
            }
        }

        String brand, partClass, currency;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05")) {
            // When the main range spans months, a back-link to the monthly page is added,
            // mirroring how execute chose its drill-down link.
            String beginYM = new Datetime(jspPage.getValue(buff, "BeginDate_")).getYearMonth();
            String endYM = new Datetime(jspPage.getValue(buff, "EndDate_")).getYearMonth();
            if (!beginYM.equals(endYM))
                header.addLeftMenu("TSchCurrentSale05.saleYM", "按月统计");

            brand = jspPage.getValue(buff, "Brand_");
            partClass = jspPage.getValue(buff, "partClass");
            currency = jspPage.getValue(buff, "Currency_");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("销售客户按日统计");

        //当前客户
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Shows the customer's short name in the help section so the user can see whose products
        // are listed.
        String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        section.addLine("当前客户：%s", cusName);

        // This page's own buffer holds its date range, search text and any incoming tbDate.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05.saleDay")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale05.saleDay").buffer(buff).dataRow(new DataRow()).strict(false);

            // 样式表单
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_saleDay_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_")
                    .autofocus(true));

            // A non-empty tbDate, set when arriving from a month link, overrides the stored range
            // with that month's first and last day.
            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }

            // 提交查询时清除带入的统计年月
            if (this.getRequest().getParameter("submit") != null) {
                // Clearing tbDate on submit stops the next request from replacing the user's own
                // dates with the linked month again.
                buff.setValue("tbDate", "");
            }

            // 日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "DateFrom", "DateTo").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Dates go into both the form row and the buffer before readAll, which then reads any
            // submitted values.
            search.dataRow().setValue("DateFrom", dateFrom);
            search.buffer().setValue("DateFrom", dateFrom);
            search.dataRow().setValue("DateTo", dateTo);
            search.buffer().setValue("DateTo", dateTo);

            // 品牌
            search.addBlock(formStyle.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).placeholder("点击选择获取品牌").readonly(true)).display(display);
            // Brand and category start from the main form's choices, but the user can change them
            // on this page.
            search.dataRow().setValue("Brand_", brand);
            search.buffer().setValue("Brand_", brand);

            // 类别
            search.addBlock(formStyle.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择大类").readonly(true));
            search.dataRow().setValue("partClass", partClass);
            search.buffer().setValue("partClass", partClass);

            // 自定义查询自动读取规则
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            // The split is done after readAll because the category may have been changed on this
            // page.
            String[] arr = search.dataRow().getString("partClass").split("->");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Customer and currency are set after the copy, so they always come from the buffers,
            // not from this form.
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Currency_", currency);
            if (arr.length > 0)
                headIn.setValue("Class1_", arr[0]);
            if (arr.length > 1)
                headIn.setValue("Class2_", arr[1]);
            if (arr.length > 2)
                headIn.setValue("Class3_", arr[2]);
            // Queries per-product totals for the customer within the chosen range.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByPartTotal.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "商品品牌", "Brand_", 6);
            PartClassField col2 = new PartClassField(grid, "商品类别", "Class1_", 12);
            // Shows product name and specification resolved from PartCode_.
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "出货数量", "OutNum_", 4);
            DoubleField col5 = new DoubleField(grid, "出货金额", "OutAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "退货数量", "BackNum_", 4);
            DoubleField col7 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "备品数量", "SpareNum_", 4);
            DoubleField col9 = new DoubleField(grid, "备品金额", "SpareAmount_", 4);
            DoubleField col10 = new DoubleField(grid, "虚拟数量", "VirtualNum", 4);
            DoubleField col11 = new DoubleField(grid, "虚拟金额", "VirtualAmount", 4);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Only quantity and amount fields are summed here; no cost, profit or margin totals
            // are shown for this view.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OutNum_", "OutAmount_", "BackNum_", "BackAmount_", "SpareNum_", "SpareAmount_", "VirtualNum", "VirtualAmount").run();
            new StrongItem(section2).setName("出货数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("出货金额").setValue(sum.getDouble("OutAmount_"));
            new StrongItem(section2).setName("退货数量").setValue(sum.getDouble("BackNum_"));
            new StrongItem(section2).setName("退货金额").setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName("备品金额").setValue(sum.getDouble("SpareAmount_"));
            new StrongItem(section2).setName("虚拟数量").setValue(sum.getDouble("VirtualNum"));
            new StrongItem(section2).setName("虚拟金额").setValue(sum.getDouble("VirtualAmount"));

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName("导出XLS");
            // Export link for the daily view, carrying this call's service id and export key.
            url2.setSite("TSchCurrentSale05.saleDayExport");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export that replays the daily page under its own export action name.
     */
    public IPage saleDayExport() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TSchCurrentSale05.saleDay", "TSchCurrentSale05.saleDayExport");
    }

    // 交由父类按函数名分发处理
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
