/*
 * Builds a purchase report that summarises purchase orders per supplier and product, with two
 * drill-down pages below it. execute gathers the criteria: date range, supplier, completion
 * status, product class, an optional currency and search text. It calls the local trade search
 * service and shows the totals either as phone cards or as a desktop grid, then adds an export
 * link. Each summary row links to detail, which reads the date range and currency from the
 * per-user buffer that execute writes under "TSchDAProductAnalysis", and lists order lines for one
 * supplier and part. Each order line links to abDetail, which lists receipts for that single line,
 * and both drill-downs show price columns only when the user's ShowInUP setting is not the hidden
 * one.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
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
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Registered as a report form in the TPur module under management reports and guarded by the
 * purchase.report.total permission; prototype scope makes Spring build a new instance each time
 * the bean is requested.
 */
@Webform(module = "TPur", name = "采购单品分析", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-21")
public class TSchDAProductAnalysis extends CustomForm {

    /**
     * Currency helper injected by Spring; execute uses it only when the FrmCurrencyRate menu is
     * enabled, to fill the currency options and choose their default.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Main summary page. The steps run in a fixed order: the form reads the request, the dates are
     * saved to the buffer, the class path is split, and only then is the service called with the
     * form row. If the service fails, the page returns with its message and has no grid and no
     * export link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("采购单品分析");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("统计商品采购单的数量、金额、入库等信息");

        // Buffer keyed by the user and "TSchDAProductAnalysis"; detail opens the same key to find
        // the dates and currency chosen here, so the two keys must stay equal. try-with-resources
        // closes it on the early return too.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDAProductAnalysis")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            // Defaults used before anything is submitted: the first and last day of the current
            // month, so a visit in mid-March gives March 1 to March 31.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TSchDAProductAnalysis");

            // 手机端搜索项默认隐藏，电脑端可选择显示
            int display = ViewDisplay.默认隐藏.ordinal();

            // The template id starts as the phone variant; the desktop branch below replaces both
            // the template id and the display mode, so the two always change together.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();

            // Both date blocks pass a fixed display value of 0 rather than the computed one. They
            // are required and must match the yyyy-mm-dd pattern.
            search.addBlock(style.getDate("起始日期", "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true))
                    .display(0);
            search.addBlock(style.getDate("截止日期", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true))
                    .display(0);
            search.addBlock(style.getCodeName("供应商名称", "SupCode_",
                            DialogConfig.showSupDialog()))
                    .display(display);
            // The empty key means no status filter; "0" or "1" is sent to the service as Finish_.
            search.addBlock(style.getString("完成状态", "Finish_")
                            .toMap("", "所有状态")
                            .toMap("0", "未完成")
                            .toMap("1", "已完成"))
                    .display(display);
            // Product class can only be chosen through the dialog because the field is read-only,
            // and its value is a path that is split at "->" further down. This block stays hidden
            // by default in both layouts.
            search.addBlock(style.getString("商品类别", "partClass")
                            .dialog(DialogConfig.showProductClassDialog()).readonly(true))
                    .display(ViewDisplay.默认隐藏.ordinal());

            // The currency block is added only when the FrmCurrencyRate menu is enabled; otherwise
            // this form neither sets Currency_ nor offers a currency choice.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> fdCurrencyMap = new LinkedHashMap<>();
                // loadToMap fills fdCurrencyMap with the options, and its return value becomes the
                // preselected Currency_.
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, fdCurrencyMap));
                search.addBlock(style.getString("币别", "Currency_").toMap(fdCurrencyMap)).display(display);
            }

            // Search text field, focused on load and wrapped with the custom search button.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品查询", "SearchText_").autofocus(true)));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The dates are copied only when the buffer has no TBDate_From yet, so detail finds a
            // range even after a first visit with no submit; after that, this block writes
            // nothing.
            if (!buff.hasValue("TBDate_From")) {
                buff.setValue("TBDate_From", search.dataRow().getString("TBDate_From"));
                buff.setValue("TBDate_To", search.dataRow().getString("TBDate_To"));
            }

            // Splits the class path taken from the row given to the form. An empty value splits
            // into one empty element, so Class1_ is set to an empty string.
            String[] partClass = dataRow.getString("partClass").split("->");
            // The cases have no break and fall through. For "A->B->C" the length is 3, so
            // Class3_=C, then Class2_=B, then Class1_=A. For "A->B" only Class2_ and Class1_ are
            // set. A path with four or more parts sets none of them.
            switch (partClass.length) {
                case 3:
                    dataRow.setValue("Class3_", partClass[2]);
                case 2:
                    dataRow.setValue("Class2_", partClass[1]);
                case 1:
                    dataRow.setValue("Class1_", partClass[0]);
                default:
                    break;
            }

            // Runs the summary query in-process with the form row, which holds the dates,
            // supplier, status, class levels, currency and search text. The returned sign also
            // supplies the id and export key for the export link.
            ServiceSign svr = TradeServices.SvrDAProductAnalysis.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // Both layouts render the same result set, so the field names below must match what
            // the search service returns.
            DataSet dataOut = svr.dataOut();

            // Phone layout: dataOut.getString in the link lambdas reads the record that is current
            // when each card renders, so each link uses that card's supplier and part.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // Operation link to detail carrying the supplier and part codes; detail stops with
                // a message if either code is empty.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchDAProductAnalysis.detail");
                    url.putParam("supCode", dataOut.getString("SupCode_"));
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                // The supplier name opens the SupInfo page for this record's supplier in a new
                // window.
                block11.slot0(chunkStyle.getRowString2("供应商简称", "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("商品类别", "partClass"));
                block2.slot1(chunkStyle.getRowString2("料号", "PartCode_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("采购数量", "Num_"));
                block3.slot1(chunkStyle.getRowNumber("采购金额", "Amount_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber("入库数量", "InNum_"));
                block4.slot1(chunkStyle.getRowNumber("入库金额", "InAmount_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber("未完数量", "NotFNum_"));
                block5.slot1(chunkStyle.getRowNumber("未完金额", "NotFAmount_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber("结案数量", "FinishNum_"));
                block6.slot1(chunkStyle.getRowNumber("结案金额", "FinishAmount_"));
            } else {
                // 输出采购单的主体资料
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Each field is handed the grid when it is built and the variable is never read
                // again, so the order of these lines is the order of the columns.
                var col1 = new ItField(grid);
                var col2 = new SupField(grid, "供应商简称", "SupCode_", "SupName_");
                var col3 = new StringField(grid, "商品类别", "partClass", 6);
                var col4 = new StringField(grid, "料号", "PartCode_", 5);
                var col5 = new DescSpecField(grid, "品名规格", "PartCode_");
                var col6 = new DoubleField(grid, "采购数量", "Num_", 4);
                var col7 = new DoubleField(grid, "采购金额", "Amount_", 4);
                var col8 = new DoubleField(grid, "入库数量", "InNum_", 4);
                var col9 = new DoubleField(grid, "入库金额", "InAmount_", 4);
                var col10 = new DoubleField(grid, "未完数量", "NotFNum_", 4);
                var col11 = new DoubleField(grid, "未完金额", "NotFAmount_", 4);
                var col12 = new DoubleField(grid, "结案数量", "FinishNum_", 4);
                var col13 = new DoubleField(grid, "结案金额", "FinishAmount_", 4);

                // Operation column with a blank short name that links each grid row to detail with
                // that record's supplier and part codes, the same target as the phone card link.
                var col = new OperaField(grid);
                col.setShortName("");
                col.createUrl((record, url) -> {
                    url.setSite("TSchDAProductAnalysis.detail");
                    url.putParam("supCode", record.getString("SupCode_"));
                    url.putParam("partCode", record.getString("PartCode_"));
                });
            }

            // The export link is reached only after a successful query and carries that call's
            // service id and export key as parameters.
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            UrlRecord url = section4.addUrl();
            url.setName("导出XLS");
            url.setSite("TSchDAProductAnalysis.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }

        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue under the "TSchDAProductAnalysis" key, naming
     * "TSchDAProductAnalysis.export", the page the export link in execute points at.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TSchDAProductAnalysis", "TSchDAProductAnalysis.export");
    }

    /**
     * Second level: purchase order lines for one supplier and one part within the range chosen on
     * the main page. Each missing input ends with a message on an otherwise empty page, without
     * calling the service.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDAProductAnalysis", "采购单品分析");
        header.setPageTitle("订单明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询商品采购明细");

        // Same buffer key as execute, so TBDate_From, TBDate_To and Currency_ can come from the
        // values saved by the last search there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDAProductAnalysis")) {

            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            String currency = jspPage.getValue(buff, "Currency_");

            // Empty dates mean the buffer holds no search, for example when the main page was
            // never opened; the user is asked to search again.
            if ("".equals(dateFrom) || "".equals(dateTo)) {
                jspPage.setMessage("缓存出错，请重新查询！");
                return jspPage;
            }

            // supCode and partCode are the parameter names set by both links in execute; each
            // empty value stops the page with its own message.
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入次页面！");
                return jspPage;
            }

            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号为空，请重新进入次页面！");
                return jspPage;
            }

            // Request row for the detail service; Currency_ is empty when the currency filter was
            // never offered.
            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", dateFrom);
            headIn.setValue("TBDate_To", dateTo);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Currency_", currency);

            ServiceSign svr = TradeServices.SvrDAProductAnalysis.searchDADetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            // Prices show unless the user's ShowInUP value equals the upHide ordinal; abDetail
            // repeats the same test.
            boolean showInUP = ShowInUP.val(this) != TUserUPControl.upHide.ordinal();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // One phone card per order line; where the management number appears depends on
                // showInUP.
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getString2("供应商简称", "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }).hideTitle(true));

                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                // The document number is built by the shared link helper from TBNo_ and It_ of the
                // current record.
                block1.slot0(chunkStyle2.getCustomRowString("单据编号", "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                }));

                // With prices, the card has three rows: date, quantity and standard price; then
                // discount, unit price and amount; then gift quantity and management number at a
                // 1:2 ratio. Without prices, the management number gets a row of its own above
                // date, quantity and gift quantity.
                if (showInUP) {
                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                    block3.slot1(chunkStyle.getNumber("数量", "Num_"));
                    block3.slot2(chunkStyle.getNumber("标准价", "GoodUP_"));

                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle.getNumber("折数", "Discount_"));
                    block4.slot1(chunkStyle.getNumber("单价", "OriUP_"));
                    block4.slot2(chunkStyle.getNumber("金额", "OriAmount_"));

                    VuiBlock2201 block5 = new VuiBlock2201(chunk);
                    block5.slot0(chunkStyle.getNumber("赠品", "SpareNum_"));
                    block5.slot1(chunkStyle.getString2("管理编号", "ManageNo_"));
                    block5.ratio(1, 2);
                } else {
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));

                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                    block3.slot1(chunkStyle.getNumber("数量", "Num_"));
                    block3.slot2(chunkStyle.getNumber("赠品", "SpareNum_"));
                }
            } else {
                // 输出采购单的主体资料
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Desktop grid columns, added in display order as in execute.
                var col1 = new ItField(grid);
                var col2 = new SupField(grid, "供应商简称", "SupCode_", "SupName_");
                var col12 = new DateField(grid, "单据日期", "TBDate_");
                var col3 = new TBLinkField(grid, "单据编号", "TBNo_", "It_");
                var col4 = new StringField(grid, "管理编号", "ManageNo_", 6);
                var col5 = new DoubleField(grid, "数量", "Num_", 3);
                // Price columns go between quantity and gift quantity only when shown, so the
                // master column count depends on this setting.
                if (showInUP) {
                    var col5_1 = new DoubleField(grid, "标准价", "GoodUP_", 4);
                    var col5_2 = new DoubleField(grid, "折数", "Discount_", 3);
                    var col5_3 = new DoubleField(grid, "单价", "OriUP_", 4);
                    var col5_4 = new DoubleField(grid, "金额", "OriAmount_", 4);
                }
                var col5_5 = new DoubleField(grid, "赠品", "SpareNum_", 4);
                var col6 = new DoubleField(grid, "已入库", "InNum_", 4);
                // The received quantity links to abDetail, the third level, passing this record's
                // order number and item.
                col6.createUrl((record, url) -> {
                    url.setSite("TSchDAProductAnalysis.abDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });
                var col7 = new DoubleField(grid, "未入库已结案", "FinishNum_", 4);
                var col14 = new RadioField(grid, "结案否", "Finish_", 4);
                col14.add("未完成", "已完成", "已结案");
                col14.setAlign("center");

                // The second grid line per record has an empty first cell under the index column,
                // followed by the remark.
                AbstractGridLine line1 = grid.getLine(1);
                var col8 = new StringField(line1, "", "_blank");
                var col9 = new StringField(line1, "备注", "Remark_");
                // The span is the master field count minus one, so it must be set after every
                // master column exists. With prices there are 14 master fields and the remark
                // spans 13; without prices there are 10 and it spans 9.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The hook runs as each line is output and sets it visible only when the record's
                // Remark_ is not empty.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }

        return jspPage;
    }

    /**
     * Third level: receipts against one purchase order line. It uses its own buffer key, so tbNo
     * and it do not depend on the main search.
     */
    public IPage abDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDAProductAnalysis", "采购单品分析");
        header.addLeftMenu("TSchDAProductAnalysis.detail", "采购明细");
        header.setPageTitle("订单入库明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询采购订单的入库明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDAProductAnalysis.abDetail")) {
            String purNo = jspPage.getValue(buff, "tbNo");
            String purIt = jspPage.getValue(buff, "it");
            // The help lines repeat the order number and item so the list can be tied to the line
            // it came from.
            section.addLine("采购单号：%s", purNo);
            section.addLine("序：%s", purIt);

            // Maps the link's tbNo and it to the service's PurNo_ and PurIt_; unlike detail, it
            // sends no date range, supplier or currency.
            ServiceSign svr = TradeServices.SvrDAProductAnalysis.searchABDetail.callLocal(this, DataRow.of(
                    "PurNo_", purNo,
                    "PurIt_", purIt
            ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            boolean showInUP = ShowInUP.val(this) != TUserUPControl.upHide.ordinal();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getString2("供应商简称", "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }).hideTitle(true));

                // Without prices, the management number gets its own row near the top. With
                // prices, it shares the last price row with the amount at a 1:2 ratio, so it
                // appears once either way.
                if (!showInUP) {
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));
                }

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block3.slot1(chunkStyle.getNumber("数量", "Num_"));
                block3.slot2(chunkStyle.getNumber("赠品", "SpareNum_"));

                if (showInUP) {
                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle.getNumber("标准价", "GoodUP_"));
                    block4.slot1(chunkStyle.getNumber("折数", "Discount_"));
                    block4.slot2(chunkStyle.getNumber("单价", "OriUP_"));

                    VuiBlock2201 block5 = new VuiBlock2201(chunk);
                    block5.slot0(chunkStyle.getNumber("金额", "OriAmount_"));
                    block5.slot1(chunkStyle.getString2("管理编号", "ManageNo_"));
                    block5.ratio(1, 2);
                }

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // 输出采购单的主体资料
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var col1 = new ItField(grid);
                var col12 = new DateField(grid, "单据日期", "TBDate_");
                var col11 = new TBLinkField(grid, "单据编号", "TBNo_", "It_");
                var col13 = new SupField(grid, "供应商简称", "SupCode_", "SupName_");
                var col4 = new DoubleField(grid, "数量", "Num_", 4);
                var col5 = new DoubleField(grid, "赠品", "SpareNum_", 4);

                // Price columns sit between gift quantity and remark only when prices are shown.
                if (showInUP) {
                    var col8 = new DoubleField(grid, "标准价", "GoodUP_", 4);
                    var col7 = new DoubleField(grid, "折数", "Discount_", 3);
                    var col6 = new DoubleField(grid, "单价", "OriUP_", 4);
                    var col3 = new DoubleField(grid, "金额", "OriAmount_", 4);
                }
                var col2 = new StringField(grid, "备注", "Remark_", 8);
            }
        }

        return jspPage;
    }

    /**
     * Routes every function id through the base class default dispatch; this form adds no special
     * cases of its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
