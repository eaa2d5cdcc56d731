/*
 * Builds a per-product purchase analysis report and a per-product purchase detail page. execute
 * collects filters (brand, class path, supplier, date range, optional currency, sort order) in a
 * search form bound to a per-user memory buffer. It calls the local purchase-analysis download
 * service and shows quantity and amount totals, then renders either a phone card list or a desktop
 * grid. Each row links to detail, which opens the same user-form buffer under the same key, reads
 * the product code and filters, and lists individual purchase documents from the detail service.
 * Plugins implementing the nested interface are loaded per page and called at fixed points to add
 * totals and columns.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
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
 * Prototype scope gives each request its own instance, so the injected field and any per-call
 * state are not shared between users. Access is gated by the purchase report permission.
 */
@Webform(module = "TPur", name = "单品进货分析", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-12-18")
public class TSchPurchaseAnalysis extends CustomForm {

    /**
     * Injected currency helper, used only when the customer has ordered the currency-rate menu, to
     * fill the currency choices and their starting value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Main report page. The steps run in a fixed order: build the search form, read the request
     * into it, fill missing dates in the buffer, call the service, add totals, then add the list
     * and the export link.
     */
    @Override
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 页面名称
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("单品进货分析");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("点击明细链接查看进货明细。");
        // The buffer is keyed by the user code and this form's name, and detail opens the same
        // key. Values kept here by the search form can therefore be read on the detail page. The
        // try block closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchPurchaseAnalysis")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // Starting values for the search row: from the first day of the current month to
            // today, sorted by total quantity, with a 500-record limit passed on to the service.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Sort", "Num");
            dataRow.setValue("MaxRecord_", 500);

            // 自定义查询条件栏
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TSchPurchaseAnalysis");
            // Optional filters are selectable on desktop and hidden by default on phones. Both
            // date fields use display(0) and get no such switch.
            int display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            }
            var style = search.defaultStyle();
            // 商品品牌
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()));
            // 商品类别
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog("showProductClassDialog").placeholder("所有大类").readonly(true));
            // 供货商
            search.addBlock(style.getCodeName("选择供应商", "SupCode_", DialogConfig.showSupDialog()))
                    .display(display);
            // 起始日期
            search.addBlock(style.getDate("起始日期", "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // 截止日期
            search.addBlock(style.getDate("截止日期", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // 订购了币别汇率菜单时才能自选币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> fdCurrencyMap = new LinkedHashMap<>();
                // loadToMap fills the option map and returns the value that becomes the starting
                // Currency_. The map keeps insertion order, so options appear in the order they
                // were loaded.
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, fdCurrencyMap));
                search.addBlock(style.getString("币别", "Currency_").toMap(fdCurrencyMap)).display(display);
            }
            // 排序选择
            search.addBlock(style.getString("排序选择", "Sort")
                    .toMap("ClassDescSpec", "按类别及品名规格")
                    .toMap("Amount", "按总金额倒序")
                    .toMap("Num", "按总数量倒序")).display(display);
            // 商品搜索按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "SearchText_")
                    .dialog(DialogConfig.showProductDialog())));

            // 读取数据
            search.loadConfig(this);
            // Reads submitted values into the search row only when the request carries "submit".
            // The values read are kept in the buffer bound above.
            search.readAll(getRequest(), "submit");

            // Puts default dates into the buffer when it has none, so that the detail page reading
            // dates from the buffer still gets a range.
            DataRow rebuff = buff.getRecord();
            if (!rebuff.hasValue("TBDate_From")) {
                rebuff.setValue("TBDate_From", new Datetime().toMonthBof());
            }
            if (!rebuff.hasValue("TBDate_To")) {
                rebuff.setValue("TBDate_To", new FastDate());
            }
            // 商品类型查询 处理
            DataRow headIn = new DataRow();
            // The service input starts as a copy of every search value, so filters such as Brand_,
            // SupCode_, Sort and MaxRecord_ reach the service unchanged.
            headIn.copyValues(search.dataRow());
            // 商品类别最多取3层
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
            // 读取数据
            ServiceSign svr = FinanceServices.TAppPurchaseAnalyse.download.callLocal(this, headIn);
            // On service failure only the header, help and search form are shown. No totals, list
            // or export link are added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Totals every row of the result. NotTaxAmount_ is not displayed here but is summed so
            // plugins receiving sumRecord can use it.
            SumRecord sumRecord = new SumRecord(dataOut);
            sumRecord.addField("Num_", "Amount_","NotTaxAmount_");
            sumRecord.run();

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            Double sumNum = sumRecord.getDouble("Num_");
            new StrongItem(section1).setName("数量").setValue(sumNum);
            Double sumAmount = sumRecord.getDouble("Amount_");
            new StrongItem(section1).setName("金额").setValue(sumAmount);

            // 此处提供扩展点
            List<TSchPurchaseAnalysis_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TSchPurchaseAnalysis_executeImpl.class);
            pluginsList.forEach(plugins -> plugins.execute_addSumRecord(sumRecord, section1));

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                // 1、序号 / 品名规格 / 明细链接
                var block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The link supplier reads dataOut's current record, so it yields the product code
                // of whichever row the chunk is rendering.
                block3.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("TSchPurchaseAnalysis.detail");
                    url.putParam("code", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }).text("明细"));
                // 2、品牌 / 编号 / 总数量
                var block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("商品品牌", "Brand_"));
                block11.slot1(chunkStyle.getString2("商品编号", "PartCode_"));
                block11.slot2(chunkStyle.getNumber("总数量", "Num_"));

                // 3、总金额 / 进货价 / 上次进货价
                var block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("总金额", "Amount_"));
                block21.slot1(chunkStyle.getString2("进货价", "InUP_"));
                block21.slot2(chunkStyle.getNumber("上次进货价", "LastInUP_"));

                // 此处提供扩展点
                pluginsList.forEach(plugins -> plugins.execute_addPhoneColumn(chunk, chunkStyle));

                // 4、商品类别
                var block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle.getRowString2("商品类别", "Class1_"));
            } else {
                // Desktop grid. Plugin columns are inserted between the amount column and the
                // price columns because the grid shows fields in creation order.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "商品编号", "PartCode_", 6);
                new StringField(grid, "商品品牌", "Brand_", 4);
                new PartClassField(grid, "商品类别", "Class1_", 8);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new DoubleField(grid, "总数量", "Num_");
                new DoubleField(grid, "总金额", "Amount_");

                // 此处提供扩展点
                pluginsList.forEach(plugins -> plugins.execute_addColumn(grid));

                new DoubleField(grid, "进货价", "InUP_", 4);
                new DoubleField(grid, "上次进货价", "LastInUP_", 5);
                OperaField col8 = new OperaField(grid);
                col8.setValue("明细");
                // Each row's link passes its product code as "code" to detail.
                col8.createUrl((record, url) -> {
                    url.setSite("TSchPurchaseAnalysis.detail");
                    url.putParam("code", record.getString("PartCode_"));
                });
            }
            // The export link carries the service id and export key from this call, so the export
            // can refer back to the same query.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl().setSite("TSchPurchaseAnalysis.export")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // One-shot message: it is shown once and then cleared in the buffer so it does not
            // reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 重置变量
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes this form's name and export site to the Excel export queue, which handles the export
     * request.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchPurchaseAnalysis", "TSchPurchaseAnalysis.export");
    }

    /**
     * Purchase detail for one product, reached from the "明细" links on the main page.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 页面名称
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchPurchaseAnalysis", "单品进货分析");
        header.setPageTitle("进货明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchPurchaseAnalysis")) {
            // 商品编号url获取
            String partCode = jspPage.getValue(buff, "code");
            String supCode = jspPage.getValue(buff, "SupCode_");

            // 查询条件栏
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            String currency = jspPage.getValue(buff, "Currency_");

            // 检查信息
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编码不存在，请确认！");
                return jspPage;
            }
            // Missing dates default to month start and today and are written back to the buffer,
            // so later visits keep the same range.
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                buff.setValue("TBDate_From", dateFrom);
            }
            if ("".equals(dateTo)) {
                dateTo = new Datetime().getDate();
                buff.setValue("TBDate_To", dateTo);
            }

            DataRow headIn = new DataRow();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("TBDate_From", dateFrom);
            headIn.setValue("TBDate_To", dateTo);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Currency_", currency);

            // 读取数据
            ServiceSign svr = FinanceServices.TAppPurchaseAnalyse.download_PurchaseDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 数据求和
            SumRecord sumRecord = new SumRecord(dataOut);
            // Totals every row. NotTaxOriAmount_ is summed for plugin use but not displayed here.
            sumRecord.addField("Num_", "SpareNum_", "OriAmount_","NotTaxOriAmount_");
            sumRecord.run();

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            Double sumNum = sumRecord.getDouble("Num_");
            new StrongItem(section1).setName("数量").setValue(sumNum);

            Double sumOriAmount = sumRecord.getDouble("OriAmount_");
            new StrongItem(section1).setName("金额").setValue(sumOriAmount);

            // 此处提供扩展点
            List<TSchPurchaseAnalysis_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TSchPurchaseAnalysis_executeImpl.class);
            // Plugin totals are placed after quantity and amount and before the gift quantity
            // item, because items appear in the order they are created.
            pluginsList.forEach(plugins -> plugins.execute_addDetailSumRecord(sumRecord, section1));

            Double sumSpareNum = sumRecord.getDouble("SpareNum_");
            new StrongItem(section1).setName("赠品数量").setValue(sumSpareNum);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                // 1、序号 / 单据编号
                var block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // Builds the document-number link from the row currently being rendered.
                block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> {
                return SsrTemplateUtils.getTBlinkField(dataOut.current(),"TBNo_");
                }));
                // 2、单据日期 / 供应商简称 / 数量
                var block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block1.slot1(chunkStyle.getString2("供应商简称", "SupName_").url("_blank", () -> {
                    var url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block1.slot2(chunkStyle.getString2("数量", "Num_"));

                // 3、标准价 / 折数 / 单价
                var block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber("标准价", "GoodUP_"));
                block2.slot1(chunkStyle.getNumber("折数", "Discount_"));
                block2.slot2(chunkStyle.getNumber("单价", "OriUP_"));

                // 4、金额 / 赠品
                var block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getNumber("金额", "OriAmount_"));
                block3.slot1(chunkStyle.getNumber("赠品数量", "SpareNum_"));
                // Amount and gift quantity share the row at a 1:2 width ratio.
                block3.ratio(1, 2);

                // 此处提供扩展点
                pluginsList.forEach(plugins -> plugins.execute_addDetailPhoneColumn(chunk, chunkStyle));

                // 5、备注
                var block41 = new VuiBlock1101(chunk);
                block41.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new DateField(grid, "单据日期", "TBDate_");
                new SupField(grid, "供应商简称", "SupCode_", "SupName_");
                new TBLinkField(grid, "单据编号", "TBNo_");
                new DoubleField(grid, "数量", "Num_");
                new DoubleField(grid, "标准价", "GoodUP_");
                new DoubleField(grid, "折数", "Discount_");
                new DoubleField(grid, "单价", "OriUP_");
                new DoubleField(grid, "金额", "OriAmount_");

                // 此处提供扩展点
                pluginsList.forEach(plugins -> plugins.execute_addDetailColumn(grid));

                new DoubleField(grid, "赠品数量", "SpareNum_", 4);
                // A second grid line per record holds the remark. Cell 0 is a blank filler, and
                // cell 1 spans as many columns as the master line has fields, including plugin
                // columns. For example, with 10 fields the remark spans 10 columns.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Before each record is output, the remark line is hidden when Remark_ is empty,
                // so rows without remarks take one line.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    /**
     * Delegates function dispatch for funcId to the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Extension hooks for this report. An implementation must provide all six methods. The main
     * page calls the totals hook and then either the phone or the grid hook, and the detail page
     * calls the three detail hooks in the same pattern.
     */
    public interface TSchPurchaseAnalysis_executeImpl extends PluginsImpl {

        // 小屏版本列表字段扩展点
        void execute_addPhoneColumn(VuiChunk chunk, SsrBlockStyleDefault chunkStyle);

        // 大屏版本列表扩展点（新增列）
        void execute_addColumn(DataGrid grid);

        // 数据合计扩展点
        void execute_addSumRecord(SumRecord sumRecord, UISheetLine section);

        // 明细页面大屏版本列表字段扩展点
        void execute_addDetailColumn(DataGrid grid);

        // 明细页面小屏版本列表字段扩展点
        void execute_addDetailPhoneColumn(VuiChunk chunk, SsrBlockStyleDefault chunkStyle);

        // 明细页面数据合计扩展点
        void execute_addDetailSumRecord(SumRecord sumRecord, UISheetLine section);

    }

}
