/*
 * Builds a web report of sales totals grouped by a field the user picks, along with three
 * drill-down pages and two Excel export entry points. The main page reads the grouping and date
 * range from a search form and picks one of three local TradeServices calls according to which
 * family the grouping key belongs to. It then renders the returned rows in a grid with links into
 * the drill-downs. All four page methods open the same per-user MemoryBuffer under the key
 * TFrmSalesStatistics, and that buffer is how the main page hands its grouping and dates to the
 * pages it links to, so byCusDetail depends on execute having stored GroupField_ first. Each data
 * page ends with an export link that carries the service id and export key of the call that filled
 * its grid.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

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
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form under module TOrd in the management-report menu group and declares the
 * permission code sell.report.total for it; prototype scope makes Spring create a new instance for
 * each lookup.
 */
@Webform(module = "TOrd", name = "销售汇总统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TFrmSalesStatistics extends CustomForm {
    /**
     * Injected by Spring; supplies the currency choices and the default currency for the search
     * form, and is consulted only when the currency-rate menu is available.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Main report page: builds the search form, calls the statistics service that matches the
     * chosen grouping and renders the totals with drill-down links per row. A failed service call
     * sets the message and returns the page without a grid or export link.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售汇总统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("用于销售汇总统计");

        // Opens the per-user buffer shared with the drill-down actions; try-with-resources closes
        // it on every exit, including the early returns after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSalesStatistics")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to this same action and is bound to the shared buffer opened
            // above.
            search.buffer(buff).action("TFrmSalesStatistics").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // Copies the grouping map into a new LinkedHashMap so the dropdown lists the options
            // in getGroup's insertion order; each getGroup call builds a fresh map.
            LinkedHashMap<String, String> groupMap = new LinkedHashMap<>();
            for (String class1 : this.getGroup().keySet()) {
                groupMap.put(class1, this.getGroup().get(class1));
            }
            // The search button is attached to the grouping selector, whose options are the ten
            // keys of getGroup.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("分类选择", "GroupField_").toMap(groupMap)));
            // Class1_ is set as the starting grouping before readAll runs; it belongs to the
            // product family below, so GetTotal_Product is called unless a different value is
            // read.
            search.dataRow().setValue("GroupField_", "Class1_");

            search.addBlock(style.getDate("起始日期", "TBDate_From")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // The start date defaults to the beginning of the current month and the end date below
            // to its end, as Datetime.toMonthBof and toMonthEof compute them; the pattern accepts
            // only digit groups of four, two and two joined by hyphens.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());

            search.addBlock(style.getDate("截止日期", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // The currency selector is added only when the currency-rate menu is available to this
            // form; otherwise Currency_ never enters the data row and so is absent from the
            // service input built below.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString("币别", "Currency_").toMap(currencyRate.getCurrencyMap(this)));
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }

            // Defaults must be in place before loadConfig and readAll, because readAll runs last
            // and whatever it reads from the submitted request takes the place of those defaults.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Stores the grouping and dates actually used so the drill-down actions, which open
            // the same buffer key, can rebuild the same filter; byCusDetail reads GroupField_
            // straight from the buffer, so it relies on this step.
            search.buffer().setValue("GroupField_", search.dataRow().getString("GroupField_"));
            search.buffer().setValue("TBDate_From", search.dataRow().getString("TBDate_From"));
            search.buffer().setValue("TBDate_To", search.dataRow().getString("TBDate_To"));

            String groupField = search.dataRow().getString("GroupField_");
            ServiceSign svr = null;
            // Starts as an empty DataSet so the grid always has a source object to bind to.
            DataSet dataOut = new DataSet();
            DataRow headIn = new DataRow();
            // The service input is a copy of the whole form row, so the dates, the grouping key
            // and, when the selector is shown, Currency_ all reach the service.
            headIn.copyValues(search.dataRow());
            // 商品信息分组
            if ("Class1_".equals(groupField) || "Brand_".equals(groupField)
                    || "PartType_".equals(groupField) || "SalesStatus_".equals(groupField)) {
                // Product-based groupings (category, brand, part type, sales status) use
                // GetTotal_Product; the three family checks test disjoint key sets, so at most one
                // service call runs.
                svr = TradeServices.TAppSalesStatistics.GetTotal_Product.callLocal(this, headIn);
                // On failure the service's message is shown and the method returns the bare page,
                // skipping the grid and the export link; the other two branches behave the same
                // way.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    dataOut = svr.dataOut();
                }
            }
            // 单据信息分组
            if ("TB_".equals(groupField) || "OrdType_".equals(groupField)
                    || "SalesCode_".equals(groupField)) {
                // Document-based groupings (document type, order source, responsible salesperson)
                // go to GetTotal_TB.
                svr = TradeServices.TAppSalesStatistics.GetTotal_TB.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    dataOut = svr.dataOut();
                }
            }
            // 客户信息分组
            if ("SalesArea_".equals(groupField) || "CusType_".equals(groupField)
                    || "OutUPLevel_".equals(groupField)) {
                // Customer-based groupings (area, customer type, price level) go to GetTotal_Cus.
                svr = TradeServices.TAppSalesStatistics.GetTotal_Cus.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    dataOut = svr.dataOut();
                }
            }

            // Columns are declared in report order: sales, shipment, return, virtual and
            // cost/profit figures; Name_ is the row label that the drill-down links below pass on.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 销售信息
            StringField col1 = new StringField(grid, "名称", "Name_", 4);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            // 出货信息
            DoubleField col4 = new DoubleField(grid, "出货数量", "BCNum_", 4);
            DoubleField col5 = new DoubleField(grid, "出货金额", "BCAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "出货比例", "BCScale_", 4);
            // Renders the shipment ratio rounded with Utils.roundTo(..., -2), followed by a space
            // and a percent sign; the percent sign is passed as an argument so println's format
            // string never holds a bare %. The return, virtual and profit ratio columns below use
            // the same renderer.
            col6.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("BCScale_"), -2);
                h.println("%s %s", val, "%");
            });
            // 退货信息
            DoubleField col7 = new DoubleField(grid, "退货数量", "AGNum_", 4);
            DoubleField col8 = new DoubleField(grid, "退货金额", "AGAmount_", 4);
            DoubleField col9 = new DoubleField(grid, "退货比例", "AGScale_", 4);
            col9.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("AGScale_"), -2);
                h.println("%s %s", val, "%");
            });
            // 虚拟销售信息
            DoubleField col14 = new DoubleField(grid, "虚拟数量", "VirtualNum", 4);
            DoubleField col15 = new DoubleField(grid, "虚拟金额", "VirtualAmount", 4);
            DoubleField col16 = new DoubleField(grid, "虚拟比例", "VirtualScale", 4);
            col16.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("VirtualScale"), -2);
                h.println("%s %s", val, "%");
            });
            // 成本毛利信息
            DoubleField col10 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col11 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col12 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            DoubleField col13 = new DoubleField(grid, "毛利比例", "ProfitScale_", 4);
            col13.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("ProfitScale_"), -2);
                h.println("%s %s", val, "%");
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setWidth(6);
            // Lambdas may capture only effectively final locals, and dataOut is reassigned above,
            // so a final alias is taken here.
            DataSet dataOutFinal = dataOut;
            opera.createText((r, h) -> {
                // The renderer runs for each record as the grid walks dataOut, so the current
                // record number shows where it is; the record whose recNo equals size(), the last
                // one, gets no links.
                if (dataOutFinal.recNo() != dataOutFinal.size()) {
                    UrlRecord url1 = new UrlRecord();
                    // byCusDetail and byBrandClass read the label from the parameter value, and
                    // bySalesClass reads it from the parameter name, matching the keys put on
                    // these three URLs.
                    url1.setSite("TFrmSalesStatistics.byCusDetail");
                    url1.putParam("value", r.getString("Name_"));
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("TFrmSalesStatistics.bySalesClass");
                    url2.putParam("name", r.getString("Name_"));
                    UrlRecord url3 = new UrlRecord();
                    url3.setSite("TFrmSalesStatistics.byBrandClass");
                    url3.putParam("value", r.getString("Name_"));
                    // Only the salesperson grouping offers the category drill-down through
                    // bySalesClass, and only the brand grouping offers it through byBrandClass;
                    // every other grouping links just to the per-customer detail.
                    if ("SalesCode_".equals(groupField)) {
                        h.println("<a href='%s'>%s</a> | <a href='%s'>%s</a>", url1.getUrl(), "内容", url2.getUrl(), "大类");
                    } else if ("Brand_".equals(groupField)) {
                        h.println("<a href='%s'>%s</a> | <a href='%s'>%s</a>", url1.getUrl(), "内容", url3.getUrl(), "大类");
                    } else {
                        h.println("<a href='%s'>%s</a>", url1.getUrl(), "内容");
                    }
                }
            });

            // Phone clients get the fields packed into lines of one or two, with the label line
            // first, together with the numbering field and the action links; on other clients no
            // lines are added here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col14, col15}).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col11}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col12, col13}).setTable(true);
            }

            // The export link carries the id and export key of whichever statistics service filled
            // the grid, so the export request refers to that same service call.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出XLS");
            url.setSite("TFrmSalesStatistics.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A one-time message left in the buffer under msg is shown and then cleared, so it
            // does not appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the main report through ExportExcelQueue, naming this form and its
     * export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmSalesStatistics", "TFrmSalesStatistics.export");
    }

    /**
     * Per-customer breakdown of one row of the main report. The row label arrives as value, while
     * the grouping, dates and currency come through the shared buffer that execute fills.
     */
    public IPage byCusDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesStatistics", "销售汇总统计");
        header.setPageTitle("按客户统计");
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSalesStatistics")) {
            String value = jspPage.getValue(buff, "value");
            // Read from the buffer directly rather than through getValue, so this is the grouping
            // that was last stored in the buffer.
            String groupField = buff.getString("GroupField_");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            String currency = jspPage.getValue(buff, "Currency_");

            Map<String, String> group = this.getGroup();
            // groupName is used only to title the help line; for example, a Brand_ row labelled X
            // gives 【商品品牌/X】按客户统计.
            String groupName = group.get(groupField);

            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(String.format("【%s/%s】按客户统计", groupName, value));

            // An empty start or end date stops here with a message asking the user to query again,
            // before any service call is made.
            if ("".equals(dateFrom) || "".equals(dateTo)) {
                jspPage.setMessage("时间格式有误，请重新查询！");
                return jspPage;
            }

            // Value_ is the row label being drilled into, and GroupField_ tells the service which
            // field that label belongs to.
            DataRow headIn = new DataRow();
            headIn.setValue("GroupField_", groupField);
            headIn.setValue("TBDate_From", dateFrom);
            headIn.setValue("TBDate_To", dateTo);
            headIn.setValue("Value_", value);
            headIn.setValue("Currency_", currency);

            ServiceSign svr = TradeServices.TAppSalesStatistics.Search_Cus_Detail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "客户简称", "CusCode_", 6);
            col1.setShortName("");
            // Every row except the last links the customer short name to the CusInfo page for that
            // customer code in a new window; the last row prints its CusCode_ as plain text.
            col1.createText((r, h) -> {
                if (dataOut.recNo() != dataOut.size()) {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("CusInfo");
                    url1.putParam("code", r.getString("CusCode_"));
                    url1.setTarget("_blank");
                    h.println("<a href='%s'>%s</a>", url1.getUrl(), r.getString("CusShortName_"));
                } else {
                    h.println(r.getString("CusCode_"));
                }
            });
            DoubleField col2 = new DoubleField(grid, "总数量", "Num_", 4);
            DoubleField col3 = new DoubleField(grid, "总金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "销售比例", "AmountScale_", 4);
            // Sales share is printed with the same rounding and percent suffix as the ratio
            // columns in execute.
            col4.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("AmountScale_"), -2);
                h.println("%s %s", val, "%");
            });
            DoubleField col9 = new DoubleField(grid, "出货数量", "BCNum_", 4);
            DoubleField col10 = new DoubleField(grid, "出货金额", "BCAmount_", 4);
            DoubleField col11 = new DoubleField(grid, "退货数量", "AGNum_", 4);
            DoubleField col12 = new DoubleField(grid, "退货金额", "AGAmount_", 4);
            DoubleField col13 = new DoubleField(grid, "虚拟数量", "VirtualNum", 4);
            DoubleField col14 = new DoubleField(grid, "虚拟金额", "VirtualAmount", 4);
            DoubleField col5 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col7 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            DoubleField col8 = new DoubleField(grid, "毛利比例", "ProfitScale_", 4);
            col8.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("ProfitScale_"), -2);
                h.println("%s %s", val, "%");
            });
            // Uses the same phone packing as execute, with the profit ratio alone on the final
            // line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col9, col10}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col11, col12}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col13, col14}).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // Exports from this page go to exportDetails and refer to this page's own service
            // call.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出XLS");
            url.setSite("TFrmSalesStatistics.exportDetails");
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
     * Queues the export of the per-customer page; besides its own export action, it names both the
     * drill-down page and the main form.
     */
    public IPage exportDetails() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmSalesStatistics.byCusDetail", "TFrmSalesStatistics",
                "TFrmSalesStatistics.exportDetails");
    }

    /**
     * Category breakdown for one brand. Unlike byCusDetail, this page has its own date form, so
     * the range can be changed here; the brand arrives as value.
     */
    public IPage byBrandClass() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesStatistics", "销售汇总统计");
        header.setPageTitle("按品牌/查看商品大类");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按品牌/查看商品大类");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSalesStatistics")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmSalesStatistics.byBrandClass").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_byBrandClass_search");

            String value = jspPage.getValue(buff, "value");
            section1.addLine("商品品牌：" + value);
            // Falls back to the start of the current month when the start date read is empty; the
            // end date below does the same with the end of the month.
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                buff.setValue("dateFrom", dateFrom);
            }
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            if ("".equals(dateTo)) {
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateTo", dateTo);
            }

            // Here the search button sits on the start-date field and neither date is marked
            // required; empty values have already been replaced above.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDate("起始日期", "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search.dataRow().setValue("TBDate_From", dateFrom);

            search.addBlock(style.getDate("截止日期", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", dateTo);

            // readAll runs after the defaults are set, so a resubmitted date replaces them, and
            // the service call below takes its dates from the form row rather than from the local
            // variables.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Currency_ is read through getValue with the buffer rather than from a form field,
            // since this page has no currency selector.
            ServiceSign svr = TradeServices.TAppSalesStatistics.Search_BrandClass.callLocal(this,
                    DataRow.of("Name_", value,
                            "Currency_", jspPage.getValue(buff, "Currency_"),
                            "TBDate_From", search.dataRow().getString("TBDate_From"),
                            "TBDate_To", search.dataRow().getString("TBDate_To")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Each grid row is a product category; this page adds no row links.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col2 = new StringField(grid, "大类", "Class1_", 6);
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, "总数量", "Num_", 4);
            DoubleField col4 = new DoubleField(grid, "总金额", "Amount_", 4);
            DoubleField col5 = new DoubleField(grid, "销售比例", "AmountScale_", 4);
            col5.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("AmountScale_"), -2);
                h.println("%s %s", val, "%");
            });
            DoubleField col10 = new DoubleField(grid, "出货数量", "BCNum_", 4);
            DoubleField col11 = new DoubleField(grid, "出货金额", "BCAmount_", 4);
            DoubleField col12 = new DoubleField(grid, "退货数量", "AGNum_", 4);
            DoubleField col13 = new DoubleField(grid, "退货金额", "AGAmount_", 4);
            DoubleField col14 = new DoubleField(grid, "虚拟数量", "VirtualNum", 4);
            DoubleField col15 = new DoubleField(grid, "虚拟金额", "VirtualAmount", 4);
            DoubleField col6 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col8 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            DoubleField col9 = new DoubleField(grid, "毛利比例", "ProfitScale_", 4);
            col9.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("ProfitScale_"), -2);
                h.println("%s %s", val, "%");
            });
            // Phone layout pairs the figures two per line, with the profit ratio alone at the end.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col11}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col12, col13}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col14, col15}).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Category breakdown for one responsible salesperson. It mirrors byBrandClass but is keyed by
     * the parameter name and calls Search_SalesClass.
     */
    public IPage bySalesClass() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesStatistics", "销售汇总统计");
        header.setPageTitle("按主责业务统计/查看商品大类");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按主责业务统计/查看商品大类");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSalesStatistics")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmSalesStatistics.bySalesClass").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_bySalesClass_search");

            // The salesperson label arrives as name, matching the link built in execute for the
            // SalesCode_ grouping.
            String name = jspPage.getValue(buff, "name");
            section1.addLine("主责业务：" + name);
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                buff.setValue("dateFrom", dateFrom);
            }
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            if ("".equals(dateTo)) {
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateTo", dateTo);
            }

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDate("起始日期", "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search.dataRow().setValue("TBDate_From", dateFrom);

            search.addBlock(style.getDate("截止日期", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", dateTo);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The service input has the same four keys as in byBrandClass: the label, the dates
            // from the form row after readAll, and the currency read through getValue.
            ServiceSign svr = TradeServices.TAppSalesStatistics.Search_SalesClass.callLocal(this, DataRow.of("Name_", name,
                    "TBDate_From", search.dataRow().getString("TBDate_From"),
                    "TBDate_To", search.dataRow().getString("TBDate_To"),
                    "Currency_", jspPage.getValue(buff, "Currency_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // Both the salesperson label and the category are shown on each row.
            StringField col1 = new StringField(grid, "主责业务", "Name_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "大类", "Class1_", 4);
            DoubleField col3 = new DoubleField(grid, "总数量", "Num_", 4);
            DoubleField col4 = new DoubleField(grid, "总金额", "Amount_", 4);
            DoubleField col5 = new DoubleField(grid, "销售比例", "AmountScale_", 4);
            col5.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("AmountScale_"), -2);
                h.println("%s %s", val, "%");
            });
            DoubleField col10 = new DoubleField(grid, "出货数量", "BCNum_", 4);
            DoubleField col11 = new DoubleField(grid, "出货金额", "BCAmount_", 4);
            DoubleField col12 = new DoubleField(grid, "退货数量", "AGNum_", 4);
            DoubleField col13 = new DoubleField(grid, "退货金额", "AGAmount_", 4);
            DoubleField col14 = new DoubleField(grid, "虚拟数量", "VirtualNum", 4);
            DoubleField col15 = new DoubleField(grid, "虚拟金额", "VirtualAmount", 4);

            DoubleField col6 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col8 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            DoubleField col9 = new DoubleField(grid, "毛利比例", "ProfitScale_", 4);
            col9.createText((r, h) -> {
                double val = Utils.roundTo(r.getDouble("ProfitScale_"), -2);
                h.println("%s %s", val, "%");
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                // Unlike the other pages, pairs here put the higher-numbered column first, such as
                // the sales ratio before the total amount and profit before cost.
                grid.addLine().addItem(new AbstractField[]{col5, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col9, col8}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col11}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col12, col13}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col14, col15}).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Single source of the ten grouping keys and their labels. Insertion order fixes the dropdown
     * order in execute, and a key gets data only if it also appears in one of execute's three
     * family checks; a fresh map is built on each call.
     */
    private Map<String, String> getGroup() {
        Map<String, String> group = new LinkedHashMap<>();
        group.put("Class1_", "商品大类");
        group.put("Brand_", "商品品牌");
        group.put("PartType_", "商品类别");
        group.put("SalesStatus_", "销售类别");
        group.put("TB_", "单据单别");
        group.put("OrdType_", "订单来源");
        group.put("SalesCode_", "主责业务");
        group.put("SalesArea_", "客户区域");
        group.put("CusType_", "客户类型");
        group.put("OutUPLevel_", "取价类别");
        return group;
    }

    /**
     * Dispatch by function id is left entirely to CustomForm.callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
