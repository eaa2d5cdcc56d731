/*
 * Builds the report pages for sales analysis of a single product. execute renders a search form, a
 * totals bar whose items all start at zero, and a client-side component; it passes that component
 * the session token and option flags, and it calls no data service itself. The drill-down pages
 * detail, area, sales, partType and cus each read a part code and a date range through a per-user
 * memory buffer. Each calls one local service, draws either a phone card layout or a desktop grid,
 * and sums columns into a totals bar. Each also adds an export link that carries the service id
 * and export key, and a matching export method queues the Excel export. The buffer keyed
 * "TSchProductAnalysis" is shared: execute's search form uses it, and detail and the statistics
 * pages reopen it to read the currency and the filters.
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
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.core.AuiConfig;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIVersionReact;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Spring creates a new instance of this form for each bean lookup because of the prototype scope,
 * so the injected field and per-request state are never shared between requests. The form is
 * registered under module TOrd with the permission code sell.report.total.
 */
@Webform(module = "TOrd", name = "单品销售分析", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-11-29")
public class TSchProductAnalysis extends CustomForm {
    /**
     * Injected currency-rate helper. Only execute uses it, and only when the FrmCurrencyRate menu
     * is ordered, to fill the currency choices and to supply the default Currency_ value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Main page. It sets up the toolbar help, plugin links, the search form with its defaults, the
     * component hand-off, zero-valued total items and the export links, all inside one
     * try-with-resources buffer so that the buffer is closed before the page is returned.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("单品销售分析");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("销售数量栏位中已不包含赠品数量");

        UISheetUrl section3 = new UISheetUrl(toolbar);
        // Every registered plugin of the nested interface may append links to section3. The list
        // can be empty, in which case this sheet simply stays without plugin links.
        List<TSchProductAnalysis_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TSchProductAnalysis_executeImpl.class);
        pluginsList.forEach(item -> item.execute_attachSheetUrl(section3));

        // The key is the user code plus "TSchProductAnalysis", the same key that detail and the
        // statistics pages open later, so filters chosen here (Brand_, CusCode_, SalesCode_,
        // PartClass_, Currency_) reach them through this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
            // print followed by println emits both script calls on a single output line.
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });

            // Holds the initial values handed to the search form through search.dataRow below;
            // values that readAll later loads can replace them.
            DataRow dataRow = new DataRow();

            // 币别
            Map<String, String> fdCurrencyMap = new LinkedHashMap<>();
            // loadToMap fills fdCurrencyMap and returns the value that becomes the default
            // Currency_. When the menu is not ordered, the map stays empty and the currency block
            // at the later matching check is not added either.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                dataRow.setValue("Currency_", currencyRate.loadToMap(this, fdCurrencyMap));

            // The default range comes from the current Datetime via toMonthBof and toMonthEof,
            // converted with getDate.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // "Amount" matches a key of the sort choices added below, so the form starts on that
            // option.
            dataRow.setValue("Sort", "Amount");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            // Turns off strict field checking for the form, so fields missing from the data row do
            // not stop it.
            search.strict(false);
            search.dataRow(dataRow);
            int display;
            // Phone and PC differ in two ways: the display value given to optional filters and the
            // template id. With a runtime class named TSchProductAnalysis, the ids are
            // TSchProductAnalysis_execute_search and TSchProductAnalysis_execute_search_pc.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.action("TSchProductAnalysis");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "SearchText_").autofocus(true)));
            // Both date blocks require a value matching four, two and two digits separated by
            // hyphens. They are passed a fixed display(0), while the optional filters below
            // receive the display value chosen for the client type.
            search.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog())).display(display);
            search.addBlock(style.getString("商品类别", "PartClass_").dialog("showProductClassDialog")).display(display);
            search.addBlock(style.getString("品名搜索", "Desc_")).display(display);
            search.addBlock(style.getString("规格搜索", "Spec_")).display(display);
            search.addBlock(style.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getString("商品库别", "WHCode_").dialog(DialogConfig.showPartStockDialog()).placeholder("点击选择仓别")).display(display);
            search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            // The sales-status filter appears only for the corporation numbers listed in
            // isCustomer. The empty key stands for all sales status choices.
            if (isCustomer()) {
                search.addBlock(style.getString("销售类别", "SalesStatus_").toMap("", "所有销售类别").toMap("0", "普通").toMap("1", "新品").toMap("2", "热销").toMap("3", "特价").toMap("4", "经典")).display(display);
            }
            // An empty key means no ordering option. The others select ordering by total amount,
            // by profit, by profit rate or by quantity, each descending per its label.
            search.addBlock(style.getString("排序选择", "Sort").toMap("", "查询所有").toMap("Amount", "按总金额倒序").toMap("Profit", "按毛利倒序").toMap("ProfitRate", "按毛利率倒序").toMap("Num", "按销售数量倒序")).display(0);
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString("币别", "Currency_").toMap(fdCurrencyMap)).display(display);
            }
            // Area and customer type are read-only text boxes, so values arrive only through their
            // dialogs.
            search.addBlock(style.getString("地区搜索", "searchArea").dialog("showAreaDialog").readonly(true)).display(display);
            search.addBlock(style.getString("客户类别", "CusType_").dialog("showCusTypeDialog").readonly(true)).display(display);
            // The numeric CusNum filter is added only when the current corporation number equals
            // 131001.
            if ("131001".equals(getCorpNo())) {
                search.addBlock(style.getNumber("销售家数<", "CusNum")).display(display);
            }
            // The saved configuration is loaded after every block has been added. readAll is then
            // called with the request and the submit name submit1.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit1");

            // 可用库存模式开启
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            // 是否允许查看利润
            boolean allowViewProfit = AllowViewProfit.isOn(this);
            // 发送组件
            UIVersionReact script = new UIVersionReact(jspPage.getContent(), "page");
            // Hands the session token, corporation number, the two option flags and the customer
            // flag to the component registered under AuiConfig.TSchProductAnalysis. These are the
            // only values execute passes beyond the page itself.
            script.addReact(AuiConfig.TSchProductAnalysis, DataRow.of(
                    "token", getSession().getToken(),
                    "corpNo", getCorpNo(),
                    "avaiStockOption", avaiStockOption,
                    "allowViewProfit", allowViewProfit,
                    "isCustomer", isCustomer()
            ));

            // Each total item is created with value 0.0 and an id such as outNum or totalAmount;
            // execute never computes a total on the server.
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("销售数量").setValue(0.0).setId("outNum");
            new StrongItem(section1).setName("销售金额").setValue(0.0).setId("outAmount");
            new StrongItem(section1).setName("退货数量").setValue(0.0).setId("backNum");
            new StrongItem(section1).setName("退货金额").setValue(0.0).setId("backAmount");
            new StrongItem(section1).setName("赠品数量").setValue(0.0).setId("spareNum");
            new StrongItem(section1).setName("总金额").setValue(0.0).setId("totalAmount");
            // Cost and profit totals are added only when the user option allowing profit viewing
            // is on, matching the allowViewProfit flag sent to the component.
            if (allowViewProfit) {
                new StrongItem(section1).setName("成本").setValue(0.0).setId("costAmount");
                new StrongItem(section1).setName("毛利").setValue(0.0).setId("profit");
            }

            // The record-count item is added only for non-phone clients.
            if (!getClient().isPhone()) {
                new StrongItem(section1).setName("总记录数").setValue(0.0).setId("dataSize");
            }
            // Three extra cost and profit items are added only for non-phone clients of
            // corporation 181013.
            if (!getClient().isPhone() && "181013".equals(getCorpNo())) {
                new StrongItem(section1).setName("赠品成本").setValue(0.0).setId("spareCostAmount");
                new StrongItem(section1).setName("业务成本").setValue(0.0).setId("outSumAmount");
                new StrongItem(section1).setName("业务毛利").setValue(0.0).setId("outSumProfit");
            }
            // The stock total is added for corporation 168001 on any client type.
            if ("168001".equals(getCorpNo())) {
                new StrongItem(section1).setName("库存汇总").setValue(0.0).setId("stockNum");
            }

            // The two export links share the site TSchProductAnalysis.export and differ only in
            // the templateId parameter, which export() reads back to choose the Excel template.
            UISheetUrl section4 = new UISheetUrl(toolbar);
            UrlRecord url1 = section4.addUrl();
            url1.setName("导出XLS");
            url1.setId("exportFile");
            url1.setSite("TSchProductAnalysis.export");
            url1.putParam("templateId", "TSchProductAnalysis.export");

            UrlRecord url2 = section4.addUrl();
            url2.setName("导出XLS（品名规格合并）");
            url2.setId("exportFileMergeDescSpec");
            url2.setSite("TSchProductAnalysis.export");
            url2.putParam("templateId", "TSchProductAnalysis.exportMergeDescSpec");

            // A plain navigation link to TSchTypePart with no parameters.
            UrlRecord url3 = section4.addUrl();
            url3.setName("型号商品料号统计");
            url3.setSite("TSchTypePart");
        }
        return jspPage;
    }

    /**
     * Reads the templateId parameter set by one of the two links in execute and passes it,
     * together with the fixed name TSchProductAnalysis, to ExportExcelQueue.export.
     */
    public IPage export() throws WorkingException {
        String templateId = getRequest().getParameter("templateId");
        return new ExportExcelQueue(this).export("TSchProductAnalysis", templateId);
    }

    /**
     * Detail query by part code. Its buffer key is separate from the main page's, so its filters
     * are independent. A service is called only when the request carries submit or pageno.
     */
    public IPage partAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductAnalysis", "单品销售分析");
        header.setPageTitle("单品销售明细查询");
        var toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("1、为确保查询速度和系统负载，请以商品料号作为查询条件");
        section.addLine("2、每次查询时，日期范围与商品搜索栏不允许为空进行查询");
        section.addLine("3、时间查询范围最多允许查询最近5年的数据，如果需要查询多个年份，请分多段进行查询，时间跨度太大，会影响系统负载");

        // The buffer key ends in .partAnalysis, so dates and codes entered here do not overwrite
        // those stored for execute.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis.partAnalysis")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProductAnalysis.partAnalysis");

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The month bounds are written before readAll, so they act only as defaults that
            // readAll may replace.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            // The part code field is required; the help lines above tell the user that dates and
            // this field must not be empty.
            new StringField(search, "商品料号", "SearchText_").setPlaceholder("请输入商品料号").setAutofocus(true).setRequired(true);
            CodeNameField fdCusCode = new CodeNameField(search, "客户搜索", "CusCode_");
            fdCusCode.setPlaceholder("点击选择获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            CodeNameField fdSalesCode = new CodeNameField(search, "业务人员", "SalesCode_");
            fdSalesCode.setPlaceholder("请点击获取业务人员");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // On a plain first visit neither parameter is present, so only the form is drawn. A
            // search click sets submit and a page change sets pageno, and either one runs the
            // query again.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // The whole current search row (dates, part code, customer, salesperson) is passed
                // as the service's head.
                ServiceSign svr = CustomServices.TApp131001.searchPartSaleDetail.callLocal(this, search.current());
                // On failure the message is shown and the method returns without a grid, totals or
                // export link. The msg check at the end is then skipped as well.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // The columns are attached to the grid as they are created, in this order.
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "商品编号", "PartCode_", 5);
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");
                DateField col3 = new DateField(grid, "单据日期", "TBDate_");
                CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                UserField col5 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                DoubleField col6 = new DoubleField(grid, "销售数量", "Num_", 4);
                DoubleField col7 = new DoubleField(grid, "销售金额", "Amount_", 4);
                DoubleField col8 = new DoubleField(grid, "退货数量", "BackNum_", 4);
                DoubleField col9 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
                DoubleField col10 = new DoubleField(grid, "净销售额", "NetSales", 4);
                DoubleField col11 = new DoubleField(grid, "赠品数量", "SpareNum_", 4);
                DoubleField col12 = new DoubleField(grid, "赠品金额", "SpareAmount_", 4);

                // Only phone clients get explicit line grouping. For example, the third line pairs
                // customer and salesperson, and net sales has a line of its own.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                }
                var section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                // Sums the seven listed columns over all rows of dataOut. For example, rows with
                // Num_ 3 and 5 give a sales-quantity total of 8.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "Amount_", "BackNum_", "BackAmount_", "SpareNum_", "SpareAmount_", "NetSales").run();
                new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("销售金额").setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName("退货数量").setValue(sum.getDouble("BackNum_"));
                new StrongItem(section2).setName("退货金额").setValue(sum.getDouble("BackAmount_"));
                new StrongItem(section2).setName("净销售金额").setValue(sum.getDouble("NetSales"));
                new StrongItem(section2).setName("赠品数量").setValue(sum.getDouble("SpareNum_"));
                new StrongItem(section2).setName("赠品金额").setValue(sum.getDouble("SpareAmount_"));

                // The export link carries this query's service id and export key as the service
                // and exportKey parameters.
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url2 = section3.addUrl();
                url2.setName("导出XLS");
                url2.setSite("TSchProductAnalysis.exportPartAnalysis");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            // A message stored under msg is shown once and then blanked in the buffer, so the next
            // render does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an export named after partAnalysis, using the exportPartAnalysis template name.
     */
    public IPage exportPartAnalysis() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TSchProductAnalysis.partAnalysis", "TSchProductAnalysis.exportPartAnalysis");
    }

    /**
     * Detail list for one part. It reads the part code, the dates and the main page's filters from
     * the shared buffer, calls the sale-detail service, and adds links to the four statistics
     * pages for the same part and dates.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductAnalysis", "单品销售分析");
        header.setPageTitle("销售明细");

        // showOutUP is false only when the user's ShowOutUP value equals the ordinal of upHide. In
        // that case the standard price, discount, unit price and amount cells render as empty
        // strings.
        boolean showOutUP = ShowOutUP.val(this) != TUserUPControl.upHide.ordinal();
        // Opens the same key as execute, so Brand_, CusCode_, SalesCode_, PartClass_ and Currency_
        // come from the main search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
            String partCode = jspPage.getValue(buff, "partCode");
            // Without a part code nothing else is built: the page holds only the header and this
            // message.
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }

            jspPage.addScriptCode((output) -> {
                output.print("clearNearHidden();");
                output.println("trPosition();");
            });

            var search = jspPage.createSearch(buff);
            search.setAction("TSchProductAnalysis.detail");

            // These buffered dates pre-fill the fields. Unlike cus, no default date is supplied
            // when they are empty.
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");

            DateField fdDateFrom = new DateField(search, "单号起始", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), dateFrom);

            DateField fdDateTo = new DateField(search, "单号截止", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), dateTo);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // Built after readAll, so the date fields already hold the submitted values when
            // getDate is read.
            DataRow headIn = new DataRow();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("TBDate_From", fdDateFrom.getDate());
            headIn.setValue("TBDate_To", fdDateTo.getDate());
            headIn.setValue("Brand_", buff.getString("Brand_"));
            headIn.setValue("CusCode_", buff.getString("CusCode_"));// 客户
            headIn.setValue("SalesCode_", buff.getString("SalesCode_"));// 业务人员
            headIn.setValue("Currency_", jspPage.getValue(buff, "Currency_"));// 币别
            // Splits the class path on "->". For example, A->B sets Class1_ to A and Class2_ to B
            // and leaves Class3_ unset.
            String[] partClass = buff.getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // A failure shows the service message and returns before any content, toolbar link or
            // total is added.
            ServiceSign svr = FinanceServices.TAppProductAnalyse.download_SaleDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone clients get stacked card blocks per row; other clients get a templated grid
            // with the same fields plus a remark column.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);     // 不严格检查字段是否存在
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // Links the customer name to CusInfo with the row's CusCode_. Both the URL and the
                // name pass through escapeHtml before they are formatted into the anchor.
                block.slot1(chunkStyle2.getCustomRowString("客户简称", "CusName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()), escapeHtml(dataOut.getString("CusName_")));
                }));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                // The document number cell is built by SsrTemplateUtils.getTBlinkField from the
                // current row's TBNo_ and It_.
                block1.slot1(chunkStyle2.getCustomString("单据编号", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                block1.slot2(chunkStyle2.getCustomString("数量", "Num_", () -> "" + dataOut.getDouble("Num_", -2)));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle2.getCustomString("赠品", "SpareNum_", () -> "" + dataOut.getDouble("SpareNum_", -2)));
                // Price columns stay in the layout when hidden; the supplier returns an empty
                // string instead of the value.
                block2.slot1(chunkStyle2.getCustomString("标准价", "GoodUP_", () -> {
                    if (!showOutUP) return "";
                    return "" + dataOut.getDouble("GoodUP_", -2);
                }));
                block2.slot2(chunkStyle2.getCustomString("折数", "Discount_", () -> {
                    if (!showOutUP) return "";
                    return "" + dataOut.getDouble("Discount_", -2);
                }));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle2.getCustomString("单价", "OriUP_", () -> {
                    if (!showOutUP) return "";
                    return "" + dataOut.getDouble("OriUP_", -2);
                }));
                block3.slot1(chunkStyle2.getCustomString("金额", "OriAmount_", () -> {
                    if (!showOutUP) return "";
                    return "" + dataOut.getDouble("OriAmount_", -2);
                }));
                // Sets the two slots of this block to a 1 to 2 ratio.
                block3.ratio(1, 2);

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                // Template id from the runtime class name, for example
                // TSchProductAnalysis_detail_grid.
                grid.templateId(this.getClass().getSimpleName() + "_detail_grid");
                grid.strict(false);     // 不严格检查字段是否存在
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("单据日期", "TBDate_", 4));
                grid.addBlock(gridStyle2.getCustomString("单据编号", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
                grid.addBlock(gridStyle2.getCustomString("客户简称", "CusName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()), escapeHtml(dataOut.getString("CusName_")));
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("数量", "Num_", () -> "" + dataOut.getDouble("Num_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("赠品", "SpareNum_", () -> "" + dataOut.getDouble("SpareNum_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("标准价", "GoodUP_", () -> {
                    if (!showOutUP) return "";
                    return "" + dataOut.getDouble("GoodUP_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("折数", "Discount_", () -> {
                    if (!showOutUP) return "";
                    return "" + dataOut.getDouble("Discount_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("单价", "OriUP_", () -> {
                    if (!showOutUP) return "";
                    return "" + dataOut.getDouble("OriUP_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("金额", "OriAmount_", () -> {
                    if (!showOutUP) return "";
                    return "" + dataOut.getDouble("OriAmount_", -2);
                }, 4));
                grid.addBlock(gridStyle.getString("备注", "Remark_", 8));
                // loadConfig runs after every block has been added.
                grid.loadConfig(this);
            }
            var toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("单品销售明细");

            UISheetUrl section2 = new UISheetUrl(toolbar);

            // Each of the four links passes partCode and the currently shown dates. The target
            // pages open their own buffer keys and read these three values through getValue.
            UrlRecord url1 = section2.addUrl();
            url1.setSite("TSchProductAnalysis.area");
            url1.setName("按地区统计");
            url1.putParam("partCode", partCode);
            url1.putParam("dateFrom", fdDateFrom.getString());
            url1.putParam("dateTo", fdDateTo.getString());

            UrlRecord url2 = section2.addUrl();
            url2.setSite("TSchProductAnalysis.sales");
            url2.setName("按业务人员统计");
            url2.putParam("partCode", partCode);
            url2.putParam("dateFrom", fdDateFrom.getString());
            url2.putParam("dateTo", fdDateTo.getString());

            UrlRecord url3 = section2.addUrl();
            url3.setSite("TSchProductAnalysis.partType");
            url3.setName("按商品类型统计");
            url3.putParam("partCode", partCode);
            url3.putParam("dateFrom", fdDateFrom.getString());
            url3.putParam("dateTo", fdDateTo.getString());

            UrlRecord url5 = section2.addUrl();
            url5.setSite("TSchProductAnalysis.cus");
            url5.setName("按客户统计");
            url5.putParam("partCode", partCode);
            url5.putParam("dateFrom", fdDateFrom.getString());
            url5.putParam("dateTo", fdDateTo.getString());

            // The export link carries the sale-detail service id and export key.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url4 = section3.addUrl();
            url4.setName("导出XLS");
            url4.setSite("TSchProductAnalysis.exportDetails");
            url4.putParam("service", svr.id());
            url4.putParam("exportKey", svr.getExportKey());

            // Only quantity, gift quantity and OriAmount_ are summed here.
            SumRecord sumRecord = new SumRecord(dataOut);
            sumRecord.addField("Num_", "SpareNum_", "OriAmount_").run();
            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption("数据合计");
            new StrongItem(section4).setName("总数量").setValue(sumRecord.getDouble("Num_"));
            new StrongItem(section4).setName("总赠品").setValue(sumRecord.getDouble("SpareNum_"));
            new StrongItem(section4).setName("总金额").setValue(sumRecord.getDouble("OriAmount_"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Unlike the other export methods, this one passes three names to the export queue: the detail
     * key, the main form name and the export template.
     */
    public IPage exportDetails() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TSchProductAnalysis.detail", "TSchProductAnalysis", "TSchProductAnalysis.exportDetails");
    }

    /**
     * Statistics by sales area for one part. The currency comes from the main buffer, while the
     * part code and dates come from the area page's own buffer.
     */
    public IPage area() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductAnalysis", "单品销售分析");
        header.addLeftMenu("TSchProductAnalysis.detail", "销售明细");
        header.setPageTitle("按地区统计");

        String currency;
        // This buffer is closed before the area buffer is opened, so only the currency value
        // leaves the block; it applies the currency chosen on the main page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
            currency = jspPage.getValue(buff, "Currency_");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis.area")) {
            String partCode = jspPage.getValue(buff, "partCode");
            // An empty part code stops the page here with only the header and the message.
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }

            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProductAnalysis.area");

            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");

            DateField fdDateFrom = new DateField(search, "单号起始", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), dateFrom);

            DateField fdDateTo = new DateField(search, "单号截止", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), dateTo);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // The service head carries just the part code, the two dates read back from the fields
            // and the currency.
            ServiceSign svr = FinanceServices.TAppProductAnalyse.download_AreaList.callLocal(this, DataRow.of(
                    "PartCode_", partCode,
                    "TBDate_From", fdDateFrom.getDate(),
                    "TBDate_To", fdDateTo.getDate(),
                    "Currency_", currency
            ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 是否允许查看利润
            boolean allowViewProfit = AllowViewProfit.isOn(this);
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);     // 不严格检查字段是否存在
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString2("区域", "SalesArea_"));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle2.getCustomString("数量", "Num_", () -> "" + dataOut.getDouble("Num_", -2)));
                block1.slot1(chunkStyle2.getCustomString("金额", "Amount_", () -> "" + dataOut.getDouble("Amount_", -2)));
                // Cost, profit and profit-rate cells return an empty string when profit viewing is
                // off, so the columns stay in the layout but show nothing.
                block1.slot2(chunkStyle2.getCustomString("成本", "CostAmount_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("CostAmount_", -2);
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle2.getCustomString("毛利", "Profit_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("Profit_", -2);
                }));
                block2.slot1(chunkStyle2.getCustomString("毛利率", "ProfitRate_", () -> {
                    if (!allowViewProfit) return "";
                    // The rate is printed with a percent sign appended. For example, 25.5 becomes
                    // 25.5%.
                    return dataOut.getDouble("ProfitRate_", -2) + "%";
                }));
                block2.ratio(1, 2);

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("描述", "AreaRemark_"));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_area_grid");
                grid.strict(false);     // 不严格检查字段是否存在
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("区域", "SalesArea_", 4));
                grid.addBlock(gridStyle2.getCustomString("数量", "Num_", () -> "" + dataOut.getDouble("Num_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("金额", "Amount_", () -> "" + dataOut.getDouble("Amount_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("成本", "CostAmount_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("CostAmount_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("毛利", "Profit_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("Profit_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("毛利率", "ProfitRate_", () -> {
                    if (!allowViewProfit) return "";
                    return dataOut.getDouble("ProfitRate_", -2) + "%";
                }, 4));
                grid.addBlock(gridStyle.getString("描述", "AreaRemark_", 8));
                grid.loadConfig(this);
            }
            var toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("单品销售明细（按销售区域统计）");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // All four columns are summed even when profit viewing is off; only the display of
            // cost and profit is skipped.
            SumRecord sum = new SumRecord(dataOut).addField("Num_", "Amount_", "CostAmount_", "Profit_");
            sum.run();
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));
            if (allowViewProfit) {
                new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
                new StrongItem(section2).setName("毛利").setValue(sum.getDouble("Profit_"));
            }

            // The export link carries this area query's service id and export key.
            UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
            UrlRecord url5 = section5.addUrl();
            url5.setName("导出XLS");
            url5.setSite("TSchProductAnalysis.exportArea");
            url5.putParam("service", svr.id());
            url5.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an export named after the area page, using the exportArea template name.
     */
    public IPage exportArea() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProductAnalysis.area", "TSchProductAnalysis.exportArea");
    }

    /**
     * Statistics by salesperson for one part. The flow matches area, with its own buffer key
     * TSchProductAnalysis.sales, a sales-list service, and extra wholesale and retail amount
     * columns.
     */
    public IPage sales() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductAnalysis", "单品销售分析");
        header.addLeftMenu("TSchProductAnalysis.detail", "销售明细");
        header.setPageTitle("按业务人员统计");

        String currency;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
            currency = jspPage.getValue(buff, "Currency_");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis.sales")) {
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }

            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProductAnalysis.sales");

            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");

            DateField fdDateFrom = new DateField(search, "单号起始", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), dateFrom);

            DateField fdDateTo = new DateField(search, "单号截止", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), dateTo);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            ServiceSign svr = FinanceServices.TAppProductAnalyse.download_SalesList.callLocal(this, DataRow.of(
                    "PartCode_", partCode,
                    "TBDate_From", fdDateFrom.getDate(),
                    "TBDate_To", fdDateTo.getDate(),
                    "Currency_", currency));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 是否允许查看利润
            boolean allowViewProfit = AllowViewProfit.isOn(this);
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);     // 不严格检查字段是否存在
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // A non-empty SalesCode_ that does not end in 0000 becomes a link to UserInfo. For
                // example, A01 is linked, while an empty code or A0000 shows only the escaped
                // SalesName.
                block.slot1(chunkStyle2.getCustomString("", "SalesName", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        // The target is set on the UrlRecord and is also written literally into
                        // the anchor tag.
                        url.setTarget("_blank");
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()), escapeHtml(dataOut.getString("SalesName")));
                    } else {
                        return escapeHtml(dataOut.getString("SalesName"));
                    }
                }));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle2.getCustomString("总数量", "Num_", () -> "" + dataOut.getDouble("Num_", -2)));
                block1.slot1(chunkStyle2.getCustomString("批发金额", "OutAmount_", () -> "" + dataOut.getDouble("OutAmount_", -2)));
                block1.slot2(chunkStyle2.getCustomString("零售金额", "ListAmount_", () -> "" + dataOut.getDouble("ListAmount_", -2)));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString("总金额", "Amount_", () -> "" + dataOut.getDouble("Amount_", -2)));
                block4.slot1(chunkStyle2.getCustomString("成本", "CostAmount_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("CostAmount_", -2);
                }));
                block4.slot2(chunkStyle2.getCustomString("毛利", "Profit_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("Profit_", -2);
                }));

                // The profit rate has a single-slot block of its own.
                VuiBlock1201 block2 = new VuiBlock1201(chunk);
                block2.slot0(chunkStyle2.getCustomString("毛利率", "ProfitRate_", () -> {
                    if (!allowViewProfit) return "";
                    return dataOut.getDouble("ProfitRate_", -2) + "%";
                }));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_area_grid");
                grid.strict(false);     // 不严格检查字段是否存在
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle2.getCustomString("业务名称", "SalesName", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        url.setTarget("_blank");
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()), escapeHtml(dataOut.getString("SalesName")));
                    } else {
                        return escapeHtml(dataOut.getString("SalesName"));
                    }
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("总数量", "Num_", () -> "" + dataOut.getDouble("Num_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("批发金额", "OutAmount_", () -> "" + dataOut.getDouble("OutAmount_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("零售金额", "ListAmount_", () -> "" + dataOut.getDouble("ListAmount_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("总金额", "Amount_", () -> "" + dataOut.getDouble("Amount_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("成本", "CostAmount_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("CostAmount_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("毛利", "Profit_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("Profit_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("毛利率", "ProfitRate_", () -> {
                    if (!allowViewProfit) return "";
                    return dataOut.getDouble("ProfitRate_", -2) + "%";
                }, 4));
                grid.loadConfig(this);
            }
            var toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("单品销售明细（按销售区域统计）");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Sums six columns; cost and profit totals are shown only when profit viewing is on.
            SumRecord sum = new SumRecord(dataOut).addField("Num_", "OutAmount_", "ListAmount_", "Amount_", "CostAmount_", "Profit_");
            sum.run();
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("批发金额").setValue(sum.getDouble("OutAmount_"));
            new StrongItem(section2).setName("零售金额").setValue(sum.getDouble("ListAmount_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));
            if (allowViewProfit) {
                new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
                new StrongItem(section2).setName("毛利").setValue(sum.getDouble("Profit_"));
            }

            UISheetExportUrl section6 = new UISheetExportUrl(toolbar);
            UrlRecord url6 = section6.addUrl();
            url6.setName("导出XLS");
            // The export link carries the sales-list service id and export key.
            url6.setSite("TSchProductAnalysis.exportPerson");
            url6.putParam("service", svr.id());
            url6.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an export named after the sales page, using the exportPerson template name.
     */
    public IPage exportPerson() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProductAnalysis.sales", "TSchProductAnalysis.exportPerson");
    }

    /**
     * Statistics by product type for one part. It uses its own buffer key and the part-type
     * service, whose quantity, amount, cost and profit columns carry a T prefix, for example
     * TNum_.
     */
    public IPage partType() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductAnalysis", "单品销售分析");
        header.addLeftMenu("TSchProductAnalysis.detail", "销售明细");
        header.setPageTitle("按商品类型统计");

        String currency;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
            currency = jspPage.getValue(buff, "Currency_");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis.partType")) {
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }

            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProductAnalysis.partType");

            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");

            DateField fdDateFrom = new DateField(search, "单号起始", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), dateFrom);

            DateField fdDateTo = new DateField(search, "单号截止", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), dateTo);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            ServiceSign svr = FinanceServices.TAppProductAnalyse.download_PartType.callLocal(this, DataRow.of(
                    "PartCode_", partCode,
                    "TBDate_From", fdDateFrom.getDate(),
                    "TBDate_To", fdDateTo.getDate(),
                    "Currency_", currency));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 是否允许查看利润
            boolean allowViewProfit = AllowViewProfit.isOn(this);
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);     // 不严格检查字段是否存在
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // The type name is shown without its title in the phone card.
                block.slot1(chunkStyle.getString2("商品类型", "PartType_").hideTitle(true));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                // Reads TNum_ and TAmount_, not Num_ and Amount_, because the part-type service
                // returns the T-prefixed names.
                block1.slot0(chunkStyle2.getCustomString("数量", "TNum_", () -> "" + dataOut.getDouble("TNum_", -2)));
                block1.slot1(chunkStyle2.getCustomString("金额", "TAmount_", () -> "" + dataOut.getDouble("TAmount_", -2)));
                block1.slot2(chunkStyle2.getCustomString("成本", "TCostAmount_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("TCostAmount_", -2);
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle2.getCustomString("毛利", "TProfit_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("TProfit_", -2);
                }));
                block2.slot1(chunkStyle2.getCustomString("毛利率", "ProfitRate_", () -> {
                    if (!allowViewProfit) return "";
                    return dataOut.getDouble("ProfitRate_", -2) + "%";
                }));
                block2.ratio(1, 2);
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_partType_grid");
                grid.strict(false);     // 不严格检查字段是否存在
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("商品类型", "PartType_", 6));
                grid.addBlock(gridStyle2.getCustomString("数量", "TNum_", () -> "" + dataOut.getDouble("TNum_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("金额", "TAmount_", () -> "" + dataOut.getDouble("TAmount_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("成本", "TCostAmount_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("TCostAmount_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("毛利", "TProfit_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("TProfit_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("毛利率", "ProfitRate_", () -> {
                    if (!allowViewProfit) return "";
                    return dataOut.getDouble("ProfitRate_", -2) + "%";
                }, 4));
                grid.loadConfig(this);
            }
            var toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("单品销售明细（按销售区域统计）");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The sums use the T-prefixed column names; summing Num_ here would not match this
            // service's output.
            SumRecord sum = new SumRecord(dataOut).addField("TNum_", "TAmount_", "TCostAmount_", "TProfit_");
            sum.run();
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("TNum_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("TAmount_"));
            if (allowViewProfit) {
                new StrongItem(section2).setName("成本").setValue(sum.getDouble("TCostAmount_"));
                new StrongItem(section2).setName("毛利").setValue(sum.getDouble("TProfit_"));
            }

            // The export link carries the part-type service id and export key.
            UISheetExportUrl section7 = new UISheetExportUrl(toolbar);
            UrlRecord url7 = section7.addUrl();
            url7.setName("导出XLS");
            url7.setSite("TSchProductAnalysis.exportType");
            url7.putParam("service", svr.id());
            url7.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an export named after the partType page, using the exportType template name.
     */
    public IPage exportType() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProductAnalysis.partType", "TSchProductAnalysis.exportType");
    }

    /**
     * Statistics by customer for one part. It follows the same flow as area, except that empty
     * buffered dates default to today.
     */
    public IPage cus() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductAnalysis", "单品销售分析");
        header.addLeftMenu("TSchProductAnalysis.detail", "销售明细");
        header.setPageTitle("按客户统计");

        String currency;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis")) {
            currency = jspPage.getValue(buff, "Currency_");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProductAnalysis.cus")) {
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }

            jspPage.addScriptCode((output) -> {
                output.println("clearNearHidden();");
                output.println("trPosition();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProductAnalysis.cus");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            // An empty buffered date is replaced by today's date, so a first visit queries a
            // single-day range from today to today.
            if (Utils.isEmpty(dateFrom)) {
                dateFrom = new Datetime().getDate();
            }

            String dateTo = jspPage.getValue(buff, "dateTo");
            if (Utils.isEmpty(dateTo)) {
                dateTo = new Datetime().getDate();
            }

            DateField fdDateFrom = new DateField(search, "单号起始", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), dateFrom);

            DateField fdDateTo = new DateField(search, "单号截止", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), dateTo);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.TAppProductAnalyse.download_cus.callLocal(this, DataRow.of(
                    "PartCode_", partCode,
                    "TBDate_From", fdDateFrom.getDate(),
                    "TBDate_To", fdDateTo.getDate(),
                    "Currency_", currency));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 是否允许查看利润
            boolean allowViewProfit = AllowViewProfit.isOn(this);
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);     // 不严格检查字段是否存在
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // Customer names link to CusInfo with the row's code, escaped the same way as on
                // the detail page.
                block.slot1(chunkStyle2.getCustomRowString("客户简称", "CusName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()), escapeHtml(dataOut.getString("CusName_")));
                }));
                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle2.getCustomString("数量", "Num_", () -> "" + dataOut.getDouble("Num_", -2)));
                block1.slot1(chunkStyle2.getCustomString("金额", "Amount_", () -> "" + dataOut.getDouble("Amount_", -2)));
                block1.slot2(chunkStyle2.getCustomString("成本", "CostAmount_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("CostAmount_", -2);
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle2.getCustomString("毛利", "Profit_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("Profit_", -2);
                }));
                block2.slot1(chunkStyle2.getCustomString("毛利率", "ProfitRate_", () -> {
                    if (!allowViewProfit) return "";
                    return dataOut.getDouble("ProfitRate_", -2) + "%";
                }));
                block2.ratio(1, 2);
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_cus_grid");
                grid.strict(false);     // 不严格检查字段是否存在
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle2.getCustomString("客户简称", "CusName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()), escapeHtml(dataOut.getString("CusName_")));
                }, 6));
                grid.addBlock(gridStyle2.getCustomString("数量", "Num_", () -> "" + dataOut.getDouble("Num_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("金额", "Amount_", () -> "" + dataOut.getDouble("Amount_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("成本", "CostAmount_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("CostAmount_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("毛利", "Profit_", () -> {
                    if (!allowViewProfit) return "";
                    return "" + dataOut.getDouble("Profit_", -2);
                }, 4));
                grid.addBlock(gridStyle2.getCustomString("毛利率", "ProfitRate_", () -> {
                    if (!allowViewProfit) return "";
                    return dataOut.getDouble("ProfitRate_", -2) + "%";
                }, 4));
                grid.loadConfig(this);
            }
            var toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("单品销售明细（按客户统计）");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Sums quantity, amount, cost and profit over every returned customer row.
            SumRecord sum = new SumRecord(dataOut).addField("Num_", "Amount_", "CostAmount_", "Profit_");
            sum.run();
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));
            if (allowViewProfit) {
                new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
                new StrongItem(section2).setName("毛利").setValue(sum.getDouble("Profit_"));
            }

            // The export link carries the customer service id and export key.
            UISheetExportUrl section7 = new UISheetExportUrl(toolbar);
            UrlRecord url7 = section7.addUrl();
            url7.setName("导出XLS");
            url7.setSite("TSchProductAnalysis.exportCus");
            url7.putParam("service", svr.id());
            url7.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an export named after the cus page, using the exportCus template name.
     */
    public IPage exportCus() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProductAnalysis.cus", "TSchProductAnalysis.exportCus");
    }

    /**
     * Escapes the five characters that matter in HTML text and in double- or single-quoted
     * attributes. Null is returned as null, and any other character passes through unchanged.
     * Example: a&"b becomes a&amp;&quot;b.
     */
    private static String escapeHtml(String text) {
        // A null input is returned as-is, so callers formatting it with %s would print the text
        // null.
        if (text == null)
            return text;
        // The initial capacity equals the input length; the builder grows when an entity replaces
        // a character.
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 是否是客户权限
    private boolean isCustomer() {
        // Returns true only when the current corporation number is one of the six listed. The
        // result decides whether the sales-status filter is added and is sent to the component as
        // isCustomer.
        return List.of("171003", "173022", "212021","240058","240059", "911001").contains(getCorpNo());
    }

    /**
     * Extension point found through PluginsFactory in execute; each implementation receives the
     * toolbar link sheet and may add links to it.
     */
    public interface TSchProductAnalysis_executeImpl extends PluginsImpl {
        void execute_attachSheetUrl(UISheetUrl sheet);
    }

    /**
     * Forwards funcCode unchanged to the parent form's callDefault and returns its result.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
