/*
 * Renders a sales report that drills down from years to the days of a month to the documents of a
 * single day. Each of the three page methods calls a local finance service, shows its rows as card
 * blocks on a phone or as a data grid otherwise, and adds an Excel export link. A matching export
 * method handles that link by queueing the export. Year rows link to downloadMonth with ym, and
 * day rows link to downloadDay with tbDate. All pages open the same per-user MemoryBuffer named
 * after this form, and downloadDay reads ym through it even though its incoming link carries only
 * tbDate. The month and day pages treat the last returned row as the totals row: they cut it from
 * the list and show its values in a totals block instead.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Prototype scope makes Spring create a fresh instance of this form each time one is requested, so
 * no state carries over between requests on the instance itself.
 */
@Webform(module = "TAcc", name = "商品年报统计", group = MenuGroupEnum.管理报表)
@Description("统计每年的收支情况")
@Permission("sell.report.total")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-10-16")
public class TWebYMDSale extends CustomForm {

    /**
     * Year-level entry page: builds a year search form, queries download_ByYear for the chosen
     * year, and renders every returned row, including the totals row, which is kept in the list
     * here rather than cut out as on the month and day pages.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // Try-with-resources closes the buffer whenever the method leaves the block, including the
        // early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, super.getUserCode(), "TWebYMDSale")) {
            jspPage.addScriptCode(html -> html.println("trPosition();"));
            // 创建表单，用于查询
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binds the search form to the per-user buffer opened above and points its submit
            // action back at this same form.
            search.buffer(buff).action("TWebYMDSale").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            // The only search field is the year, bound to Year_, placed inside the custom search
            // button block.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(searchStyle.getString("统计年份", "Year_")));
            // 初始化
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The current four-digit year is set before loadConfig and readAll run, so those later
            // steps can replace it; if they supply nothing, the query uses the current year.
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The year is passed to the service as a string under Year_, and the same Year_ key
            // names the period column in each returned row.
            ServiceSign svr = FinanceServices.TAppYMDSale.download_ByYear.callLocal(this,
                    DataRow.of("Year_", search.dataRow().getString("Year_")));
            // On failure only the service message is shown; no grid, toolbar or export link is
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phone clients get stacked card blocks, each showing one record; other clients get a
            // single table with one column per field.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString2("月份", "Year_").hideTitle(true));
                // The lambda takes no row argument and reads dataOut's current record, so each
                // value follows wherever the dataset cursor is when the chunk renders it. The
                // totals row carries the label 合计： in Year_ and gets no link; any other row links
                // to downloadMonth with ym set to its Year_ value.
                block1.slot2(chunkStyle.getCustomString("", "opera", () -> {
                    if ("合计：".equals(dataOut.getString("Year_"))) {
                        return "";
                    } else {
                        return String.format("<a href=\"TWebYMDSale.downloadMonth?ym=%s\">月报</a>", dataOut.getString("Year_"));
                    }
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style.getRowNumber("销售收入", "TOriAmount_"));
                // On the totals row the receivable cell is left blank; other rows show
                // ReceiveAmount through Utils.formatFloat with the pattern #.##.
                block2.slot1(chunkStyle.getCustomRowString("应收账款", "ReceiveAmount", () -> {
                    if ("合计：".equals(dataOut.getString("Year_"))) {
                        return "";
                    } else {
                        return Utils.formatFloat("#.##", dataOut.getDouble("ReceiveAmount"));
                    }
                }));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowNumber("销售成本", "CostAmount_"));
                block3.slot1(style.getRowNumber("费用", "FYAmount_"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style.getRowNumber("收款", "ARAmount_"));
                block4.slot1(style.getRowNumber("应收增减", "RARBAmount_"));
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(style.getRowNumber("毛利", "Profit_"));
                block5.slot1(style.getRowNumber("毛利率", "ProfitRate_"));
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(style.getRowNumber("纯利", "NetProfit_"));
                block6.slot1(style.getRowNumber("纯利率", "NetProfitRate_"));
            } else {
                // 创建表格控件
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                new ItField(grid);
                // The Year_ column gets an empty short name, which is the same treatment given to
                // the first data column on the month and day grids.
                new StringField(grid, "月份", "Year_", 4).setShortName("");
                new DoubleField(grid, "销售收入", "TOriAmount_", 4);
                AbstractField column4 = new DoubleField(grid, "应收账款", "ReceiveAmount", 4);
                // The grid gets the same rule as the phone card: a blank cell on the 合计： row and a
                // #.## formatted value everywhere else.
                column4.createText(((record, html) -> {
                    if ("合计：".equals(record.getString("Year_"))) {
                        html.print("");
                    } else {
                        html.print(Utils.formatFloat("#.##", record.getDouble("ReceiveAmount")));
                    }
                }));
                new DoubleField(grid, "销售成本", "CostAmount_", 4);
                new DoubleField(grid, "费用", "FYAmount_", 4);
                new DoubleField(grid, "收款", "ARAmount_", 4);
                new DoubleField(grid, "应收增减", "RARBAmount_", 4);
                new DoubleField(grid, "毛利", "Profit_", 4);
                new DoubleField(grid, "纯利", "NetProfit_", 4);
                new DoubleField(grid, "毛利率", "ProfitRate_", 4);
                new DoubleField(grid, "纯利率", "NetProfitRate_", 4);
                // Operation column whose static value is 月报; createText replaces that value per
                // record, writing a drill-down link or nothing.
                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                opera.setValue("月报");
                opera.createText(((record, html) -> {
                    if (!"合计：".equals(record.getString("Year_"))) {
                        // The link is only written when Year_ is not 合计：, so the totals row keeps
                        // an empty cell; Year_ fills the %s placeholder as ym.
                        html.print("<a href=\"TWebYMDSale.downloadMonth?ym=%s\">月报</a>", record.getString("Year_"));
                    }
                }));
                // The grid is registered under the id grid, matching the setId call above.
                jspPage.add("grid", grid);
            }

            // 添加工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("销售商品年报统计");
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord url = exportSection.addUrl();
            // The export link targets exportYear on this form.
            url.setName("导出到Excel").setSite("TWebYMDSale.exportYear");
            // The id and export key of this query's service result are passed as parameters of the
            // export link, so the export is tied to the query that produced this page.
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }    // 如果显示有消息，还表其等待被显示，因此将其清除
        }
        return jspPage;
    }

    // 导出为excel
    public IPage exportYear() throws WorkingException {
        return new ExportExcelQueue(this).export("TWebYMDSale", "TWebYMDSale.exportYear");
    }

    /**
     * Month page reached from the year page's links: reads ym, queries download_ByMonth, cuts the
     * totals row from the list and renders one row per day with links to downloadDay.
     */
    public IPage downloadMonth() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, super.getUserCode(), "TWebYMDSale")) {
            jspPage.addScriptCode(html -> html.println("trPosition();"));
            // ym is read through the page's getValue with this form's buffer, so a value that
            // arrived with an earlier request may still be found here.
            String ym = jspPage.getValue(buff, "ym");
            // An empty ym stops before any service call and shows only the warning message.
            if ("".equals(ym)) {
                // 返回提示，月份为空，无法查询
                jspPage.setMessage("月份为空，无法查询！");
                return jspPage;
            }
            // The title embeds ym in brackets, so a request with ym set to a given month shows
            // that month inside 【】 before 销售月报.
            header.setPageTitle(String.format("【%s】销售月报", ym));
            ServiceSign svr = FinanceServices.TAppYMDSale.download_ByMonth.callLocal(this,
                    DataRow.of("YM_", ym));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // setRecNo(size) moves the cursor to the last record. For example, 30 day rows plus
            // one totals row give size 31, the cursor lands on the totals row, and after delete 30
            // rows remain.
            dataOut.setRecNo(dataOut.size());
            DataRow total = null;
            // eof is true only when the dataset is empty. In that case an empty DataRow takes the
            // totals row's place, so the totals block below can run without a null check.
            if (!dataOut.eof()) {
                total = dataOut.current();
                // 取出最后一行合计后，从数据集中去除
                dataOut.delete();
            } else {
                total = new DataRow();
            }
            // Rewinds the cursor after the delete so rendering starts from the first day row.
            dataOut.first();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString2("日期", "TBDate_").hideTitle(true));
                // The phone link passes TBDate_ as returned by getString, while the grid below
                // formats it with getFastDate.
                block1.slot2(chunkStyle.getCustomString("", "opera", () -> {
                    if ("合计：".equals(dataOut.getString("Year_"))) {
                        return "";
                    } else {
                        return String.format("<a href=\"TWebYMDSale.downloadDay?tbDate=%s\">日报</a>",
                                dataOut.getString("TBDate_"));
                    }
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // Amounts on this page go through String.valueOf, so no rounding is applied:
                // 1234.5 shows as 1234.5 and 0.1 + 0.2 shows as 0.30000000000000004.
                block2.slot0(chunkStyle.getCustomRowString("销售收入", "TOriAmount_", () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));
                block2.slot1(chunkStyle.getCustomRowString("应收账款", "ReceiveAmount", () -> String.valueOf(dataOut.getDouble("ReceiveAmount"))));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getCustomRowString("销售成本", "CostAmount_", () -> String.valueOf(dataOut.getDouble("CostAmount_"))));
                block3.slot1(chunkStyle.getCustomRowString("费用", "FYAmount_", () -> String.valueOf(dataOut.getDouble("FYAmount_"))));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getCustomRowString("收款", "ARAmount_", () -> String.valueOf(dataOut.getDouble("ARAmount_"))));
                block4.slot1(chunkStyle.getCustomRowString("应收增减", "RARBAmount_", () -> String.valueOf(dataOut.getDouble("RARBAmount_"))));
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getCustomRowString("毛利", "Profit_", () -> String.valueOf(dataOut.getDouble("Profit_"))));
                block5.slot1(chunkStyle.getCustomRowString("毛利率", "ProfitRate_", () -> String.valueOf(dataOut.getDouble("ProfitRate_"))));
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getCustomRowString("纯利", "NetProfit_", () -> String.valueOf(dataOut.getDouble("NetProfit_"))));
                block6.slot1(chunkStyle.getCustomRowString("纯利率", "NetProfitRate_", () -> String.valueOf(dataOut.getDouble("NetProfitRate_"))));
            } else {
                // 创建表格控件
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                new ItField(grid);
                // Day column typed as a date field; its empty short name matches the first column
                // of the other two grids.
                new DateField(grid, "日期", "TBDate_").setShortName("");
                new DoubleField(grid, "销售收入", "TOriAmount_", 4);
                new DoubleField(grid, "应收账款", "ReceiveAmount", 4);
                new DoubleField(grid, "销售成本", "CostAmount_", 4);
                new DoubleField(grid, "费用", "FYAmount_", 4);
                new DoubleField(grid, "收款", "ARAmount_", 4);
                new DoubleField(grid, "应收增减", "RARBAmount_", 4);
                new DoubleField(grid, "毛利", "Profit_", 4);
                new DoubleField(grid, "纯利", "NetProfit_", 4);
                new DoubleField(grid, "毛利率", "ProfitRate_", 4);
                new DoubleField(grid, "纯利率", "NetProfitRate_", 4);
                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                opera.setValue("日报");
                // Same pattern as the year grid's operation column, but it links to downloadDay
                // with tbDate filled from getFastDate on TBDate_.
                opera.createText(((record, html) -> {
                    if (!"合计：".equals(record.getString("Year_"))) {
                        html.print("<a href=\"TWebYMDSale.downloadDay?tbDate=%s\">日报</a>", record.getFastDate("TBDate_"));
                    }
                }));
                jspPage.add("grid", grid);
            }

            // 添加工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("销售月报统计");
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord url = exportSection.addUrl();
            // The export link targets exportMonth, carrying this month query's service id and
            // export key.
            url.setName("导出到Excel").setSite("TWebYMDSale.exportMonth");
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // 合计数区块
            UISheetLine lineSection = new UISheetLine(toolbar);
            lineSection.setCaption("数据合计");
            new StrongItem(lineSection).setName("销售收入").setValue(total.getDouble("TOriAmount_"));
            new StrongItem(lineSection).setName("销售成本").setValue(total.getDouble("CostAmount_"));
            new StrongItem(lineSection).setName("费用").setValue(total.getDouble("FYAmount_"));
            new StrongItem(lineSection).setName("收款").setValue(total.getDouble("ARAmount_"));
            new StrongItem(lineSection).setName("应收增减").setValue(total.getDouble("RARBAmount_"));
            new StrongItem(lineSection).setName("毛利").setValue(total.getDouble("Profit_"));
            new StrongItem(lineSection).setName("纯利").setValue(total.getDouble("NetProfit_"));
            new StrongItem(lineSection).setName("毛利率").setValue(total.getDouble("ProfitRate_"));
            new StrongItem(lineSection).setName("纯利率").setValue(total.getDouble("NetProfitRate_"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }    // 如果显示有消息，还表其等待被显示，因此将其清除
        }
        return jspPage;
    }

    /**
     * Gives the export queue downloadMonth as the producing page, then the form name and this
     * export action, mirroring the parameters that exportYear passes.
     */
    public IPage exportMonth() throws WorkingException {
        return new ExportExcelQueue(this).export("TWebYMDSale.downloadMonth", "TWebYMDSale",
                "TWebYMDSale.exportMonth");
    }

    /**
     * Day page reached from the month page's links: queries download_ByDay for one date and lists
     * that day's documents with their partner and amounts.
     */
    public IPage downloadDay() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, super.getUserCode(), "TWebYMDSale")) {
            jspPage.addScriptCode(html -> html.println("trPosition();"));
            // Unlike downloadMonth, an empty tbDate is not checked here and is passed to the
            // service as is.
            String tbDate = jspPage.getValue(buff, "tbDate");
            String ym = jspPage.getValue(buff, "ym");
            // ym is used only to label the left-menu link back to the month page; it is not passed
            // to the day query.
            header.addLeftMenu("TWebYMDSale.downloadMonth", String.format("【%s】销售月报", ym));
            header.setPageTitle(String.format("【%s】销售日报", tbDate));
            ServiceSign svr = FinanceServices.TAppYMDSale.download_ByDay.callLocal(this,
                    DataRow.of("TBDate_", tbDate));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Same totals extraction as the month page: the last row is taken as the totals row
            // and removed, and an empty result falls back to an empty DataRow.
            dataOut.setRecNo(dataOut.size());
            DataRow total = null;
            if (!dataOut.eof()) {
                total = dataOut.current();
                // 取出最后一行合计后，从数据集中去除
                dataOut.delete();
            } else {
                total = new DataRow();
            }
            dataOut.first();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString2("单据类型", "TB_").hideTitle(true));
                // The document-number slot builds its link from the current record through
                // SsrTemplateUtils, using TBNo_ as the field to link.
                block1.slot2(chunkStyle.getCustomRowString("单据编号", "TBNo_", () ->
                        SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                // The partner code gets a full-width block of its own, between the header block
                // and the paired amount blocks.
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style.getRowString2("往来单位", "CusCode_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getCustomRowString("销售收入", "TOriAmount_", () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));
                block3.slot1(chunkStyle.getCustomRowString("应收账款", "ReceiveAmount", () -> String.valueOf(dataOut.getDouble("ReceiveAmount"))));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getCustomRowString("销售成本", "CostAmount_", () -> String.valueOf(dataOut.getDouble("CostAmount_"))));
                block4.slot1(chunkStyle.getCustomRowString("费用", "FYAmount_", () -> String.valueOf(dataOut.getDouble("FYAmount_"))));
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getCustomRowString("收款", "ARAmount_", () -> String.valueOf(dataOut.getDouble("ARAmount_"))));
                block5.slot1(chunkStyle.getCustomRowString("应收增减", "RARBAmount_", () -> String.valueOf(dataOut.getDouble("RARBAmount_"))));
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getCustomRowString("毛利", "Profit_", () -> String.valueOf(dataOut.getDouble("Profit_"))));
                block6.slot1(chunkStyle.getCustomRowString("毛利率", "ProfitRate_", () -> String.valueOf(dataOut.getDouble("ProfitRate_"))));
                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getCustomRowString("纯利", "NetProfit_", () -> String.valueOf(dataOut.getDouble("NetProfit_"))));
                block7.slot1(chunkStyle.getCustomRowString("纯利率", "NetProfitRate_", () -> String.valueOf(dataOut.getDouble("NetProfitRate_"))));
            } else {
                // 创建表格控件
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                new ItField(grid);
                new StringField(grid, "单据类型", "TB_", 4).setShortName("");
                // In the grid the document number is rendered by TBLinkField rather than as plain
                // text; this grid has no operation column because there is no further level to
                // drill into.
                new TBLinkField(grid, "单据编号", "TBNo_");
                new StringField(grid, "往来单位", "CusCode_", 4);
                new DoubleField(grid, "销售收入", "TOriAmount_", 4);
                new DoubleField(grid, "应收账款", "ReceiveAmount", 4);
                new DoubleField(grid, "销售成本", "CostAmount_", 4);
                new DoubleField(grid, "费用", "FYAmount_", 4);
                new DoubleField(grid, "收款", "ARAmount_", 4);
                new DoubleField(grid, "应收增减", "RARBAmount_", 4);
                new DoubleField(grid, "毛利", "Profit_", 4);
                new DoubleField(grid, "纯利", "NetProfit_", 4);
                new DoubleField(grid, "毛利率", "ProfitRate_", 4);
                new DoubleField(grid, "纯利率", "NetProfitRate_", 4);
                jspPage.add("grid", grid);
            }

            // 添加工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("销售日报统计");
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord url = exportSection.addUrl();
            // The export link targets exportDay with this day query's service id and export key.
            url.setName("导出到Excel").setSite("TWebYMDSale.exportDay");
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // 合计数区块
            UISheetLine lineSection = new UISheetLine(toolbar);
            lineSection.setCaption("数据合计");
            // These totals lines list the same nine values as the month page in a different order,
            // with gross and net profit and their rates placed before expenses.
            new StrongItem(lineSection).setName("销售收入").setValue(total.getDouble("TOriAmount_"));
            new StrongItem(lineSection).setName("销售成本").setValue(total.getDouble("CostAmount_"));
            new StrongItem(lineSection).setName("毛利").setValue(total.getDouble("Profit_"));
            new StrongItem(lineSection).setName("纯利").setValue(total.getDouble("NetProfit_"));
            new StrongItem(lineSection).setName("毛利率").setValue(total.getDouble("ProfitRate_"));
            new StrongItem(lineSection).setName("纯利率").setValue(total.getDouble("NetProfitRate_"));
            new StrongItem(lineSection).setName("费用").setValue(total.getDouble("FYAmount_"));
            new StrongItem(lineSection).setName("收款").setValue(total.getDouble("ARAmount_"));
            new StrongItem(lineSection).setName("应收增减").setValue(total.getDouble("RARBAmount_"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }    // 如果显示有消息，还表其等待被显示，因此将其清除
        }
        return jspPage;
    }

    /**
     * Gives downloadDay as the producing page, then the form name and this export action,
     * following the same parameter order as exportMonth.
     */
    public IPage exportDay() throws WorkingException {
        return new ExportExcelQueue(this).export("TWebYMDSale.downloadDay", "TWebYMDSale",
                "TWebYMDSale.exportDay");
    }

    /**
     * Hands every function code to the base class's default dispatch; this form adds no handling
     * of its own.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
