/*
 * Serves the order shortfall analysis pages: a search page listing owed quantities per product, a
 * per-product detail page, and Excel and PDF exports of those results. execute builds the filter
 * form, sends its values to the OrdOwnSearch service, renders the rows as a phone chunk or a
 * desktop grid, and saves the filter row as JSON under searchData in a per-user memory buffer
 * named TSchOrdOwe. detail reads that saved filter back, adds one product code and calls
 * OrdOwnDetail, so it depends on execute having run earlier for the same user. The export actions
 * reuse the service id and export key placed on the page links, and exportPdf reports problems by
 * writing msg into the shared buffer and redirecting to execute, which shows it once and clears
 * it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.ScrollMutiPage;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.trade.report.TSchOrdOweReport;

/**
 * Prototype scope makes Spring create a new instance each time the bean is looked up, so per-call
 * state is not shared between lookups; users need the sell.report.process permission.
 */
@Webform(module = "TOrd", name = "订单欠货分析", group = MenuGroupEnum.管理报表)
@Permission("sell.report.process")
@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
@LastModified(name = "王小明", date = "2023-09-06")
public class TSchOrdOwe extends CustomForm {

    /**
     * Builds the search page: filter form, service call, result list, totals, links to the detail,
     * PDF and Excel actions, and any pending message left by exportPdf.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("订单欠货分析");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // The help lines define owed quantity as unfinished quantity minus stock, so an order line
        // with 10 unfinished and 4 in stock shows 6 owed.
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("未完数量即订单未完成数量");
        section.addLine("欠货数量=未完数量-库存数量");

        // The buffer is keyed by user code and the form name TSchOrdOwe, the same key detail and
        // exportPdf open, and try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdOwe")) {

            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // Defaults are set before readAll so request values can replace them: order numbers
            // matching OD* and a date range from the first to the last day of the current month.
            DataRow current = new DataRow();
            current.setValue("TBNo_", "OD*");
            current.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            current.setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.action("TSchOrdOwe");

            // Phones hide the optional filters by default and use their own form template;
            // desktops show them as selectable and use the _pc template.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            SsrFormStyleDefault formStyleDefault = search.defaultStyle();
            search.addBlock(style.getString("订单单号", "TBNo_")).option("option", "0").display(0);
            search.addBlock(style.getString("客户订单", "CusPurNo_")).display(display);
            SsrBlock cusCodeTl = search.addBlock(
                    style.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog()));
            cusCodeTl.option("placeholder", "请点击获取客户");
            cusCodeTl.display(display);

            search.addBlock(style.getDateRange("单号起始", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(0);
            SsrBlock saleTl = search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog()));
            saleTl.option("placeholder", "请点击获取业务人员");
            saleTl.display(display);

            search.addBlock(style.getDateRange("欠货起始", "OweDate_From", "OweDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(display);
            search.addBlock(style.getString("品名查询", "Desc_")).display(display);
            search.addBlock(style.getString("规格查询", "Spec_")).display(display);

            SsrBlock brandTl = search.addBlock(
                    style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()));
            brandTl.option("placeholder", "请点击选择商品品牌");
            brandTl.display(display);

            SsrBlock classTl = search.addBlock(
                    style.getString("商品类别", "PartClass_").dialog("showProductClassDialog"));
            classTl.option("placeholder", "请点击选择大类");
            classTl.option("readonly", "true");
            classTl.display(display);
            
            SsrBlock userTl = search.addBlock(
                    style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()));
            userTl.option("placeholder", "请点击获取制单人员");
            userTl.display(display);

            // Owe status choices: empty selects all rows, 0 means stock is on hand but not
            // shipped, 1 means short of stock and not shipped.
            FormStringField oweStatus = style.getString("欠货状态", "OweStatus_");
            oweStatus.toMap("", "所有");
            oweStatus.toMap("0", "有库存未出");
            oweStatus.toMap("1", "缺货未出");
            search.addBlock(oweStatus).display(display);
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyleDefault.getBoolean("欠货数量为0不显示", "oweNumBeZero"));

            // loadConfig and readAll come after every block is added, so each field can take its
            // value from the submitted request into current.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The service input head is a copy of current after readAll, so it carries both the
            // defaults and the filters the user submitted.
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.copyValues(current);
            // split the product class path into up to three levels
            String[] partClass = current.getString("PartClass_")
                    .split("->");
            // Each level found fills the next class field: A->B->C gives Class1_ A, Class2_ B and
            // Class3_ C, a fourth level is ignored, and an empty value splits into one empty
            // element, so Class1_ is set empty.
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // The filter JSON is saved before the service call, so it is stored even when the
            // search fails; detail rebuilds its input from this value.
            buff.setValue("searchData", dataIn.json());

            // On failure only the message is shown and the method returns before the list, totals,
            // export links or stored msg are added.
            ServiceSign svr = TradeServices.TAppTranOD.OrdOwnSearch.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone layout: each record becomes a stacked card of blocks instead of a grid row.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock3201 block8 = new VuiBlock3201(chunk);
                block8.slot0(chunkStyle.getIt());
                block8.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                // The callback reads PartCode_ from whichever record of dataOut is current when it
                // runs, giving a detail link for that product.
                block8.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchOrdOwe.detail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("商品编号", "PartCode_"));
                block11.slot1(chunkStyle.getString2("单位", "Unit_"));
                block11.slot2(chunkStyle2.getCustomString("未完数量", "Num_", () -> {
                    return "" + dataOut.getDouble("Num_", -2);
                }));

                // The second card row holds owed quantity and stock, laid out at a 1:2 width
                // ratio.
                VuiBlock2201 block21 = new VuiBlock2201(chunk);
                block21.slot0(chunkStyle2.getCustomString("欠货数量", "OweNum_", () -> {
                    return "" + dataOut.getDouble("OweNum_", -2);
                }));
                block21.slot1(chunkStyle2.getCustomString("库存数量", "Stock_", () -> {
                    return "" + dataOut.getDouble("Stock_", -2);
                }));
                block21.ratio(1, 2);
                
            } else {
                // Desktop layout: a grid with scroll paging, its own template, and columns whose
                // saved configuration is applied by loadConfig.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new ScrollMutiPage());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.strict(false);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("商品编号", "PartCode_", 6));
                grid.addBlock(gridStyle2.getDescSpecField(dataOut, "品名规格", "PartCode_"));
                grid.addBlock(gridStyle.getString("单位", "Unit_", 3));
                grid.addBlock(gridStyle2.getCustomString("未完数量", "Num_", () -> "" + dataOut.getDouble("Num_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("欠货数量", "OweNum_", () -> "" + dataOut.getDouble("OweNum_", -2), 4));
                grid.addBlock(gridStyle2.getCustomString("库存数量", "Stock_", () -> "" + dataOut.getDouble("Stock_", -2), 4));
                // As on phones, the operation column links each row to detail with its own product
                // code.
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchOrdOwe.detail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                });
                grid.loadConfig(this);
            }

            // Totals cover every record in dataOut, for example rows owing 3 and 5 give an owed
            // total of 8; stock is not totalled.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OweNum_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("未完数量合计").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("欠货数量合计").setValue(sum.getDouble("OweNum_"));

            // Links to the sales order form and the customer PDF; the PDF link carries the service
            // id and export key that exportPdf needs to rerun the search.
            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName("销售订单");
            url1.setSite("TFrmTranOD");

            // exportPdf refuses to print unless the search had a customer selected, and then sends
            // the user back here with a message.
            UrlRecord url3 = section3.addUrl();
            url3.setName("打印客户欠货汇总");
            url3.setSite("TSchOrdOwe.exportPdf");
            url3.putParam("service", svr.id());
            url3.putParam("exportKey", svr.getExportKey());
            url3.setTarget("_blank");

            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section4.addUrl();
            url2.setName("导出到文件");
            url2.setSite("TSchOrdOwe.exportOrdOwe");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // A message left in the buffer, such as one from exportPdf, is shown once and then
            // blanked so it does not return on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the search results, naming this form and the action that serves
     * the export.
     */
    public IPage exportOrdOwe() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchOrdOwe", "TSchOrdOwe.exportOrdOwe");
    }

    /**
     * Shows every order line behind one product's shortfall, using the filters last saved by
     * execute plus the product code from the link.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdOwe", "订单欠货分析");
        header.setPageTitle("订单欠货明细");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url1 = section.addUrl();
        url1.setName("销售订单");
        url1.setSite("TFrmTranOD");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdOwe")) {
            // Without a product code no detail query is run; only the error message is shown.
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空");
                return jspPage;
            }

            // searchData is the JSON execute stored; detail relies on that call having happened
            // for the same user, since nothing else writes it here.
            String searchData = buff.getString("searchData");

            DataSet dataSet = new DataSet();
            dataSet.setJson(searchData);

            // The saved filter head is copied and PartCode_ is set on top, so the detail query
            // keeps the same dates, customer and class limits as the list it came from.
            DataRow headIn = new DataRow();
            headIn.copyValues(dataSet.head());
            headIn.setValue("PartCode_", partCode);

            // A failed detail query shows its message and skips the list and the export link.
            ServiceSign svr = TradeServices.TAppTranOD.OrdOwnDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // The order number is rendered as a link by the template helper from the current
                // record.
                block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_").row());

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                // The customer cell is built as raw HTML, so both the URL and the customer name
                // pass through escapeHtml before being placed in the anchor.
                block2.slot0(chunkStyle2.getCustomString("客户名称", "CusName", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()),
                            escapeHtml(dataOut.getString("CusName")));
                }));
                block2.slot1(chunkStyle.getString2("交期", "OutDate_"));
                block2.slot2(chunkStyle2.getCustomString("订单数", "Num_", () -> "" + dataOut.getDouble("Num_", -2)));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("已出数", "OutNum_", () -> "" + dataOut.getDouble("OutNum_", -2)));
                block3.slot1(chunkStyle2.getCustomString("未完数", "NotFNum_", () -> "" + dataOut.getDouble("NotFNum_", -2)));
                block3.slot2(chunkStyle2.getCustomString("库存量", "Stock_", () -> "" + dataOut.getDouble("Stock_", -2)));

                VuiBlock1201 block4 = new VuiBlock1201(chunk);
                block4.slot0(chunkStyle2.getCustomString("待进货量", "PurNum_", () -> "" + dataOut.getDouble("PurNum_", -2)));

            } else {
                // Desktop detail grid: main columns show order, customer, product, delivery date
                // and quantities.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, "订单单号", "TBNo_");
                new CusField(grid, "客户名称", "CusCode_", "CusName");
                new DescSpecField(grid, "品名规格", "PartCode_");
                new DateField(grid, "交期", "OutDate_");
                new DoubleField(grid, "订单数", "Num_", 4);
                new DoubleField(grid, "已出数", "OutNum_", 4);
                new DoubleField(grid, "未完数", "NotFNum_", 4);
                new DoubleField(grid, "库存量", "Stock_", 4);
                new DoubleField(grid, "待进货量", "PurNum_", 4);

                // Less used columns go into an expandable area under each row instead of the main
                // grid.
                ExpendField expend = new ExpendField(grid, "更多", "", 3);
                expend.setShortName("");
                new StringField(grid.getExpender(), "单位", "Unit_", 3);
                new UserField(grid.getExpender(), "业务人员", "SalesCode_", "SalesName_");
                new DoubleField(grid.getExpender(), "可用库存", "AvaiStock_", 3);
                new DateField(grid.getExpender(), "单据日期", "TBDate_");
                new StringField(grid.getExpender(), "客户订单号", "CusPurNo_", 3);
                new DoubleField(grid.getExpender(), "包装数量", "Num1_", 3);
                new BooleanField(grid.getExpender(), "结案状态", "Finish_", 3);
            }

            // The detail export link carries this detail call's service id and export key.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section2.addUrl();
            url2.setName("导出到文件");
            url2.setSite("TSchOrdOwe.exportOrdOweDetail");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());


            // Same one-time message handling as execute.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the detail results, passing the detail page, the search form and
     * the export action.
     */
    public IPage exportOrdOweDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchOrdOwe.detail", "TSchOrdOwe", "TSchOrdOwe.exportOrdOweDetail");
    }

    /**
     * Reruns a stored search and writes a customer shortfall PDF straight to the response.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        ReportOptions app = new ReportOptions(this);
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        // The service is chosen by the id passed on the link, not fixed in code.
        LocalService svr = new LocalService(this, service);
        // The export key buffer holds the search input saved with that key; the search form buffer
        // is opened only to leave an error message for execute.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey);
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdOwe")) {

            // Input is cleared before the stored JSON is loaded, so only the saved search row and
            // its values reach the service.
            svr.dataIn().clear();
            DataSet ds = svr.dataIn();

            ds.setJson(buff.getString("data"));
            DataRow record = ds.head();
            // A report without a customer is refused: the message is stored and the user is
            // redirected to the search page, which displays it.
            if(!record.hasValue("CusCode_")){
                buffSearch.setValue("msg", "请选择客户查询再进行打印！");
                return new RedirectPage(this, "TSchOrdOwe");
            }

            // A failed rerun is reported the same way, through msg and a redirect.
            if (!svr.exec()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TSchOrdOwe");
            }

            TSchOrdOweReport export = new TSchOrdOweReport(getResponse());
            DataSet dataOut = svr.dataOut();
            // Each record is numbered with its record number in the It_ field used by the report.
            while (dataOut.fetch()){
                dataOut.setValue("It_", dataOut.recNo());
            }
            // The report header gets the date range, customer code and the customer name saved
            // under CusCode__name from the search input, plus the company name from report
            // options.
            DataRow record2 = dataOut.head();
            record2.setValue("TBDate_From", record.getFastDate("TBDate_From"));
            record2.setValue("TBDate_To", record.getFastDate("TBDate_To"));
            record2.setValue("CusName_", record.getString("CusCode__name"));
            record2.setValue("CorpName_", app.getCorpName());
            record2.setValue("CusCode_", record.getString("CusCode_"));

            export.export(dataOut);
        }
        // Null is returned because the report has already been written to the response.
        return null;
    }

    /**
     * Hands the function id to the default dispatcher of the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * This escapes the five HTML-special characters, so a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. A null input is returned as null, and other characters pass through
     * unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        // Capacity starts at the input length and grows when a character expands into an entity.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
