/*
 * Renders the sales-forecast summary pages and the actions behind them, each as a method that
 * builds a page, or runs a service and redirects. The main page and the per-cost-center summary
 * call local TAppSaleForecast services with year, search text, brand and up to three product-class
 * levels, then show monthly quantity columns in a grid. Quantity links lead to per-salesperson
 * detail pages, and export links pass the service id and export key on to an Excel export queue.
 * Action methods write a "msg" value into a per-user MemoryBuffer and redirect; the page reading
 * that buffer shows the message once and then clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * Spring builds a new instance of this form for each lookup because of the prototype scope. Access
 * is gated by the "sell.report.total" permission.
 */
@Webform(module = "TOrd", name = "销售预测汇总", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSaleSummary extends CustomForm {

    /**
     * Builds the main summary grid with one row per product: twelve monthly totals, total quantity
     * and amount, sold quantity and completion rate. Phones get only a message, and the page
     * returns before any button, search form or service call is added.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.setPageTitle("销售预测汇总");
        var footer = jspPage.getFooter();

        if (this.getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
            return jspPage;
        }

        // This button submits to countSaleSummary, which queues the summary job and then redirects
        // back here with a message.
        footer.addButton("执行汇总", "FrmSaleSummary.countSaleSummary");
        // Runs the browser function lockForecast(), which is not defined in this class. The
        // server-side action that locks records is lockSaleForecast below.
        footer.addButton("锁定", "javascript:lockForecast();");

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("汇总每个商品在所有主责业务登记的销售预测数量，若在销售预测管理中有修改商品每个月的预售数量，需重新执行汇总统计。");
        section.addLine("点击锁定按钮，就会将当月所有未审核的销售预测记录全部审核锁定");

        // The buffer is named by the simple class name, "FrmSaleSummary". countSaleSummary and
        // lockSaleForecast open the same name, so the "msg" they store is what this page shows at
        // the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmSaleSummary.class.getSimpleName())) {
            jspPage.addScriptFile("js/FrmSaleForecast-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // 表单查询条件
            var search = new VuiForm(jspPage.getContent());
            // strict(false) together with an empty DataRow lets the form carry fields such as
            // Class1_ that have no block of their own.
            search.buffer(buff).action("FrmSaleSummary").dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("查询年份", "Year_"));
            // The current year is written into the row as the default before readAll fills the row
            // from the request.
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击获取品牌").readonly(true));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择商品类别").readonly(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 将搜索条件拆分下设置到DataRow中供服务使用
            String[] partClass = search.dataRow().getString("partClass").split("->");
            // headIn is the form's own row, not a copy, so the Class fields are added to the
            // search row itself. costTypeAvaiDetail copies the row into a new one instead.
            DataRow headIn = search.dataRow();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // 向TAppSaleForecast.downloadSummary服务查询数据
            ServiceSign svr = TradeServices.TAppSaleForecast.downloadSummary.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new DescSpecField(grid, "品名规格", "PartCode_");
            new DoubleField(grid, "批发价", "OutUP2_", 4);
            new DoubleField(grid, "1月", "TotalMonth1_", 4);
            new DoubleField(grid, "2月", "TotalMonth2_", 4);
            new DoubleField(grid, "3月", "TotalMonth3_", 4);
            new DoubleField(grid, "4月", "TotalMonth4_", 4);
            new DoubleField(grid, "5月", "TotalMonth5_", 4);
            new DoubleField(grid, "6月", "TotalMonth6_", 4);
            new DoubleField(grid, "7月", "TotalMonth7_", 4);
            new DoubleField(grid, "8月", "TotalMonth8_", 4);
            new DoubleField(grid, "9月", "TotalMonth9_", 4);
            new DoubleField(grid, "10月", "TotalMonth10_", 4);
            new DoubleField(grid, "11月", "TotalMonth11_", 4);
            new DoubleField(grid, "12月", "TotalMonth12_", 4);

            // A row links to detail only when its TotalNum_ is non-zero. The link carries the
            // searched year and the row's PartCode_ and opens in a new window, so zero rows show a
            // plain number.
            DoubleField col = new DoubleField(grid, "总数量", "TotalNum_", 4);
            col.createUrl((record, url) -> {
                if (record.getDouble("TotalNum_") != 0) {
                    url.setSite("FrmSaleSummary.detail");
                    url.putParam("year", search.dataRow().getString("Year_"));
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });

            new DoubleField(grid, "总金额", "TotalAmount_", 4);
            new DoubleField(grid, "已销量", "SaleNum_", 4);
            DoubleField col1 = new DoubleField(grid, "完成率", "CompleteRate_", 4);
            // The rate is printed as the raw double followed by "%", with no rounding here. For
            // example, 85.5 renders as "85.5%".
            col1.createText((record, html) -> {
                html.print(record.getDouble("CompleteRate_") + "%");
            });

            // The export link hands the id and export key of this query's service call to
            // export(), which queues the Excel job.
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            var url = section1.addUrl();
            url.setName("导出到Excel");
            url.setSite("FrmSaleSummary.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            jspPage.add("grid", grid);

            // A message left in the buffer by an action method is shown once. It is then reset to
            // "" so a reload does not repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the "FrmSaleSummary" form name, using the service and export
     * key parameters from the link on the main page.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleSummary", "FrmSaleSummary.export");
    }

    /**
     * Lists the current-month forecast, available quantity, shipped quantity and stock per product
     * and cost center. The link in the toolbar triggers refresh, which reallocates the available
     * quantities.
     */
    public IPage costTypeAvaiDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.addLeftMenu("FrmSaleSummary", "销售预测汇总");
        header.setPageTitle("商品可用量查询");

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("1.本页面用于查询各成本中心商品当前可用量");
        section1.addLine("2.重新分配可用量只能在每月1号");

        var section2 = new UISheetUrl(toolbar);
        // The browser function costTypeAvaiDetail is given the refresh action URL. What it does
        // with the URL before the request is not decided in this class.
        section2.addUrl().setSite("javascript:costTypeAvaiDetail('FrmSaleSummary.refresh')").setName("重新分配可用量");

        // This buffer name matches the one refresh writes its "msg" into, so the outcome of a
        // reallocation appears on this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleSummary.costTypeAvaiDetail")) {
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSaleSummary.costTypeAvaiDetail").dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_costTypeAvaiDetail_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // MaxRecord_ defaults to 500 before the request is read. This matches the grid page
            // size set below.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击获取品牌").readonly(true));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择商品类别").readonly(true));
            search.loadConfig(this);
            boolean submit = search.readAll(getRequest(), "submit");

            DataSet dataOut = new DataSet();
            // The service runs only on a form submit or when a pageno parameter is present for
            // paging. A first plain visit shows an empty grid without calling the service.
            if (submit || getRequest().getParameter("pageno") != null) {
                DataRow headIn = new DataRow();
                // The search values are copied into a fresh row, so the Class1_..Class3_ fields go
                // only to the service input and not into the form's row.
                headIn.copyValues(search.dataRow());
                String[] partClass = search.dataRow().getString("partClass").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                // 向TAppSaleForecast.searchCostType服务查询数据
                ServiceSign svr = TradeServices.TAppSaleForecast.searchCostType.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut.appendDataSet(svr.dataOut());
            }

            // 数据列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // The page size of 500 matches the default MaxRecord_. A full result therefore fits on
            // one page.
            grid.getPages().setPageSize(500);
            ItField it = new ItField(grid);

            DescSpecField col = new DescSpecField(grid, "品名规格", "PartCode_");
            col.setShortName("");

            StringField col2 = new StringField(grid, "成本中心", "CostName", 4);

            DoubleField col3 = new DoubleField(grid, "当月预售量", "CurrentNum");

            DoubleField col4 = new DoubleField(grid, "当月可用量", "AvaiNum_");
            // Each available-quantity cell links to FrmSaleForecast.forecastNumLog for that row's
            // PartCode_ and CostType_.
            col4.createUrl((ds, url) -> {
                url.setSite("FrmSaleForecast.forecastNumLog");
                url.putParam("partCode", ds.getString("PartCode_"));
                url.putParam("CostType_", ds.getString("CostType_"));
            });

            DoubleField col5 = new DoubleField(grid, "当月出货量", "OutNum_");
            DoubleField col6 = new DoubleField(grid, "当前库存", "Stock_");

            // On phones the columns are grouped into four display lines. On other clients the grid
            // keeps the column layout in which the fields were created.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Runs the refresh service without input, stores either its failure message or a success text
     * under "msg", and redirects. The message is then shown by costTypeAvaiDetail.
     */
    public IPage refresh() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleSummary.costTypeAvaiDetail")) {
            ServiceSign svr = TradeServices.TAppSaleForecast.refresh.callLocal(this);
            if (svr.isFail()) {
                // On failure, the text here comes from the data set returned by the service, not
                // from svr.message() as in the other methods.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "分配完毕");
            }
        }

        return new RedirectPage(this, "FrmSaleSummary.costTypeAvaiDetail");
    }


    /**
     * Shows the forecast per cost center and product for a year: monthly quantities, totals, sold
     * quantity and completion rate. Each total links to costTypeDetail.
     */
    public IPage countByCostType() {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.addLeftMenu("FrmSaleSummary", "销售预测汇总");
        header.setPageTitle("分部预售汇总");

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("查询各成本中心预售汇总");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleSummary.countByCostType")) {
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSaleSummary.countByCostType").dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_countByCostType_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("查询年份", "Year_"));
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击获取品牌").readonly(true));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择商品类别").readonly(true));
            search.loadConfig(this);

            boolean submit = search.readAll(getRequest(), "submit");

            // 将搜索条件拆分下设置到DataRow中供服务使用
            String[] partClass = search.dataRow().getString("partClass").split("->");

            DataSet dataOut = new DataSet();
            // svr stays null unless a query ran. The export link further down depends on that.
            ServiceSign svr = null;
            if (submit || getRequest().getParameter("pageno") != null) {
                // Only Year_, SearchText_, Brand_ and the split class levels are sent to the
                // service. Other fields on the form row are left out.
                DataRow headIn = new DataRow();
                headIn.setValue("Year_", search.dataRow().getString("Year_"));
                headIn.setValue("SearchText_", search.dataRow().getString("SearchText_"));
                headIn.setValue("Brand_", search.dataRow().getString("Brand_"));
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                // 向TAppSaleForecast.countByCostType服务查询数据
                svr = TradeServices.TAppSaleForecast.countByCostType.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut.appendDataSet(svr.dataOut());
            }

            // 数据列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, "成本中心", "CostName", 4);
            new DescSpecField(grid, "品名规格", "PartCode_");
            new DoubleField(grid, "批发价", "OutUP2_", 4);
            new DoubleField(grid, "1月", "CurrentMonth1_", 4);
            new DoubleField(grid, "2月", "CurrentMonth2_", 4);
            new DoubleField(grid, "3月", "CurrentMonth3_", 4);
            new DoubleField(grid, "4月", "CurrentMonth4_", 4);
            new DoubleField(grid, "5月", "CurrentMonth5_", 4);
            new DoubleField(grid, "6月", "CurrentMonth6_", 4);
            new DoubleField(grid, "7月", "CurrentMonth7_", 4);
            new DoubleField(grid, "8月", "CurrentMonth8_", 4);
            new DoubleField(grid, "9月", "CurrentMonth9_", 4);
            new DoubleField(grid, "10月", "CurrentMonth10_", 4);
            new DoubleField(grid, "11月", "CurrentMonth11_", 4);
            new DoubleField(grid, "12月", "CurrentMonth12_", 4);
            DoubleField col = new DoubleField(grid, "总数量", "CurrentTotalNum_", 4);
            // Like the main page, only non-zero totals link to costTypeDetail, carrying the
            // searched year and the row's part code.
            col.createUrl((record, url) -> {
                if (record.getDouble("CurrentTotalNum_") != 0) {
                    url.setSite("FrmSaleSummary.costTypeDetail");
                    url.putParam("year", search.dataRow().getString("Year_"));
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(grid, "总金额", "CurrentTotalAmount_", 4);
            new DoubleField(grid, "已销量", "TotalOutNum_", 4);
            DoubleField col1 = new DoubleField(grid, "完成率", "CompleteRate_", 4);
            col1.createText((record, html) -> {
                html.print(record.getDouble("CompleteRate_") + "%");
            });

            // The export link is added only after a successful query. On a first visit there is no
            // service id or export key to pass.
            if (svr != null) {
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                var url = section2.addUrl();
                url.setName("导出到Excel");
                url.setSite("FrmSaleSummary.exportCostType");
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

    /**
     * Queues the Excel export for the per-cost-center summary under the
     * "FrmSaleSummary.countByCostType" form name.
     */
    public IPage exportCostType() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleSummary.countByCostType", "FrmSaleSummary.exportCostType");
    }

    /**
     * Shows each salesperson's monthly forecast for one part and year. It is opened from the
     * total-quantity link on countByCostType, and it calls the same downloadSummaryDetail service
     * as detail.
     */
    public IPage costTypeDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.addLeftMenu("FrmSaleSummary", "销售预测汇总");
        header.addLeftMenu("FrmSaleSummary.countByCostType", "分部预售汇总");
        header.setPageTitle("分部预售明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleSummary.costTypeDetail")) {
            // partCode and year are read through getValue with this page's buffer. The link from
            // countByCostType supplies them as request parameters.
            String partCode = jspPage.getValue(buff, "partCode");
            String year = jspPage.getValue(buff, "year");

            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            section.addLine(String.format("%s年主责业务每个月的销售预售数量明细。", year));
            section.addLine("销售商品料号：" + partCode);

            ServiceSign svr = TradeServices.TAppSaleForecast.downloadSummaryDetail.callLocal(this,
                    DataRow.of("PartCode_", partCode, "Year_", year));
            // A failed call stops here, and no grid or export link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // OutUP2_ is read from the returned data set's current row and shown as the wholesale
            // price in the help text.
            section.addLine("批发价：" + dataOut.getDouble("OutUP2_"));

            // 数据列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            StringField col = new StringField(grid, "业务", "SalesCode_", 4);
            col.setAlign("center");
            // A row whose SalesName_ is "汇总：" is printed as plain text. Every other row prints its
            // SalesName_ as a link to UserInfo with SalesCode_ as the code.
            col.createText((record, html) -> {
                if (!"汇总：".equals(record.getString("SalesName_"))) {
                    html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>",
                            record.getString("SalesCode_"), record.getString("SalesName_")));
                } else
                    html.print(record.getString("SalesName_"));
            });
            new DoubleField(grid, "1月", "CurrentMonth1_", 4);
            new DoubleField(grid, "2月", "CurrentMonth2_", 4);
            new DoubleField(grid, "3月", "CurrentMonth3_", 4);
            new DoubleField(grid, "4月", "CurrentMonth4_", 4);
            new DoubleField(grid, "5月", "CurrentMonth5_", 4);
            new DoubleField(grid, "6月", "CurrentMonth6_", 4);
            new DoubleField(grid, "7月", "CurrentMonth7_", 4);
            new DoubleField(grid, "8月", "CurrentMonth8_", 4);
            new DoubleField(grid, "9月", "CurrentMonth9_", 4);
            new DoubleField(grid, "10月", "CurrentMonth10_", 4);
            new DoubleField(grid, "11月", "CurrentMonth11_", 4);
            new DoubleField(grid, "12月", "CurrentMonth12_", 4);
            new DoubleField(grid, "总数量", "CurrentTotalNum_", 4);
            new DoubleField(grid, "总金额", "CurrentTotalAmount_", 4);
            new DoubleField(grid, "已销量", "TotalOutNum_", 4);
            DoubleField col4 = new DoubleField(grid, "完成率", "TotalCompleteRate_", 4);
            col4.createText((record, html) -> {
                html.print(record.getDouble("TotalCompleteRate_") + "%");
            });

            jspPage.add("grid", grid);

            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            var url = section1.addUrl();
            url.setName("导出到Excel");
            // This page also exports through exportDetail, which queues under the
            // "FrmSaleSummary.detail" form name. It passes this call's own service id and export
            // key.
            url.setSite("FrmSaleSummary.exportDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }

        return jspPage;
    }

    /**
     * 执行汇总
     *
     * @return 对话框
     */
    public IPage countSaleSummary() {
        // Submits the yearly summary as an asynchronous job and returns at once. Finishing the job
        // is left to the queue.
        JspPageDialog jspPage = new JspPageDialog(this);

        // Same buffer name as execute, so the Year_ value bound to the main search form is the
        // year summarised here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmSaleSummary.class.getSimpleName())) {
            // 获取查询的年份，没有则设置为当前年份
            var year = jspPage.getValue(buff, "Year_");
            // With no year in the buffer, the current year is used and written back. The next read
            // of the buffer then finds it.
            if ("".equals(year)) {
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }

            // 提交到异步队列执行
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.countSaleSummary);
            svr.dataIn().head().setValue("Year_", year);
            svr.setSubject(String.format("执行销售汇总-%s", year));
            svr.exec();

            // The notice is stored before redirecting, so execute shows it on the next load and
            // then clears it.
            buff.setValue("msg", "您的汇总申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmSaleSummary");
        }
    }

    /**
     * Shows each salesperson's monthly forecast for one part and year. It is opened from the
     * total-quantity link on the main page, which passes year and partCode.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.addLeftMenu("FrmSaleSummary", "销售预测汇总");
        header.setPageTitle("汇总明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleSummary.detail")) {
            // These values come through getValue with the buffer named "FrmSaleSummary.detail",
            // which is also the form name exportDetail queues under.
            String partCode = jspPage.getValue(buff, "partCode");
            String year = jspPage.getValue(buff, "year");

            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            section.addLine(String.format("%s年各主责业务每个月的销售预售数量明细。", year));
            section.addLine("销售商品料号：" + partCode);

            // The part code and year are passed as Year_ and PartCode_ to downloadSummaryDetail. A
            // failure returns the page with only the service message.
            ServiceSign svr = TradeServices.TAppSaleForecast.downloadSummaryDetail.callLocal(this,
                    DataRow.of("PartCode_", partCode, "Year_", year));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            section.addLine("批发价：" + dataOut.getDouble("OutUP2_"));

            // 数据列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            StringField col = new StringField(grid, "业务", "SalesCode_", 4);
            col.setAlign("center");
            // The "汇总：" row prints its name as plain text, while salesperson rows link to UserInfo
            // using SalesCode_.
            col.createText((record, html) -> {
                if (!"汇总：".equals(record.getString("SalesName_"))) {
                    html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>",
                            record.getString("SalesCode_"), record.getString("SalesName_")));
                } else
                    html.print(record.getString("SalesName_"));
            });
            new DoubleField(grid, "1月", "CurrentMonth1_", 4);
            new DoubleField(grid, "2月", "CurrentMonth2_", 4);
            new DoubleField(grid, "3月", "CurrentMonth3_", 4);
            new DoubleField(grid, "4月", "CurrentMonth4_", 4);
            new DoubleField(grid, "5月", "CurrentMonth5_", 4);
            new DoubleField(grid, "6月", "CurrentMonth6_", 4);
            new DoubleField(grid, "7月", "CurrentMonth7_", 4);
            new DoubleField(grid, "8月", "CurrentMonth8_", 4);
            new DoubleField(grid, "9月", "CurrentMonth9_", 4);
            new DoubleField(grid, "10月", "CurrentMonth10_", 4);
            new DoubleField(grid, "11月", "CurrentMonth11_", 4);
            new DoubleField(grid, "12月", "CurrentMonth12_", 4);
            new DoubleField(grid, "总数量", "CurrentTotalNum_", 4);
            new DoubleField(grid, "总金额", "CurrentTotalAmount_", 4);
            new DoubleField(grid, "已销量", "TotalOutNum_", 4);
            DoubleField col4 = new DoubleField(grid, "完成率", "TotalCompleteRate_", 4);
            col4.createText((record, html) -> {
                html.print(record.getDouble("TotalCompleteRate_") + "%");
            });

            jspPage.add("grid", grid);

            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            var url = section1.addUrl();
            url.setName("导出到Excel");
            url.setSite("FrmSaleSummary.exportDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }

        return jspPage;
    }

    /**
     * Queues the Excel export for both detail pages, using the service and export key that each
     * page puts on its link.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleSummary.detail", "FrmSaleSummary.exportDetail");
    }

    /**
     * Calls lockForecast without input and records its failure message or a confirmation under
     * "msg" in the main page's buffer. It then redirects to the main page, where the message is
     * shown once.
     */
    public IPage lockSaleForecast() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmSaleSummary.class.getSimpleName())) {
            ServiceSign svr = TradeServices.TAppSaleForecast.lockForecast.callLocal(this);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "已将当月未审核记录全部审核锁定");
            return new RedirectPage(this, "FrmSaleSummary");
        }
    }

    /**
     * Routes a function id to the default dispatch in the base class. That dispatch is what maps
     * names such as "countSaleSummary" to the methods above.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
