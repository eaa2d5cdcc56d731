/*
 * Builds a three-level order analysis report: per-product totals, then the order lines of one
 * product, then the shipment lines of one order line. Each level sends a DataRow of filters to a
 * finance service through callLocal, stops with the service message on failure, and renders the
 * returned DataSet. Phones get a VuiChunk card layout and other clients a grid. execute and detail
 * open a per-user MemoryBuffer under the same name, the one execute's search form is bound to, and
 * detail reads its date, customer and currency filters from it. Links carry partCode from execute
 * to detail, and tbNo/it from detail to bcDetail.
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Spring creates a new instance per request because of the prototype scope, so the injected field
 * and page state are not shared between requests. The Permission annotation gates every entry
 * point of the form under one key.
 */
@Webform(module = "TOrd", name = "订单单品分析", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
@LastModified(name="王明", date="2024-04-09")
public class TSchODProductAnalysis extends CustomForm {

    /**
     * Used only when the currency-rate menu is enabled, to fill the currency choices and supply
     * the default currency filter.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Reads the search filters and splits the category path into class levels. It then loads
     * per-product totals and renders them, and adds footer totals and an export link to the
     * toolbar.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        // 设定页面标题
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("订单单品分析");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("统计商品的数量、金额、成本、毛利等信息");

        // The buffer name matches the one in detail, so filters this search form keeps are the
        // values detail later reads back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchODProductAnalysis")) {
            // 清除history数据
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 设定检索条件的默认值
            DataRow dataRow = new DataRow();
            // Defaults cover the first through last day of the current month; they apply only when
            // the request and buffer supply nothing else.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // The default must be one of the keys offered by the sort selector below, here the
            // total-amount descending option.
            dataRow.setValue("Sort", "Amount");

            // A LinkedHashMap keeps currencies in the order loadToMap adds them, which becomes the
            // dropdown order.
            Map<String, String> fdCurrencyMap = new LinkedHashMap<>();
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // loadToMap fills fdCurrencyMap as a side effect and its return value becomes the
                // default currency, so the map is empty whenever this branch is skipped.
                dataRow.setValue("Currency_", currencyRate.loadToMap(this, fdCurrencyMap));
            }

            // 显示检索按钮
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            // Optional filters use this mode, hidden by default on phones and selectable on PC.
            // The dates, sort and search box use 0 instead, so they are placed differently from
            // these.
            int display = 0;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                // Phone and PC use different template ids, so each layout keeps its own saved
                // configuration.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.action("TSchODProductAnalysis");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // The pattern only checks the yyyy-MM-dd shape, for example four digits, dash, two,
            // dash, two; it does not check that the date exists.
            search.addBlock(style.getDate("起始日期", "TBDate_From")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(0);

            search.addBlock(style.getDate("截止日期", "TBDate_To")
                                .pattern("\\d{4}-\\d{2}-\\d{2}"))
                            .display(0);

            search.addBlock(style.getString("品名搜索", "Desc_")).display(display); // 品名搜索
            search.addBlock(style.getString("规格搜索", "Spec_")).display(display); // 规格搜索
            // The field is read-only and filled through the category dialog, which is why the
            // value is later parsed as a path joined by "->".
            search.addBlock(style.getString("商品类别", "PartClass_").
                    dialog("showProductClassDialog").readonly(true).placeholder("请点击选择大类")).display(display); // 商品类别
            search.addBlock(style.getCodeName("客户简称", "CusCode_",
                    new String[] { DialogConfig.showCusDialog() })).display(display);
            search.addBlock(style.getCodeName("业务人员", "SalesCode_",
                    new String[] { DialogConfig.showsalesmanDialog() })).display(display);

            // The empty key means no sort option is chosen; the other keys name the descending
            // sort orders passed on to the service in Sort.
            search.addBlock(style.getString("排序选择", "Sort").toMap("", "查询所有")
                            .toMap("Amount", "按总金额倒序")
                            .toMap("OutAmount", "按出货金额倒序")
                            .toMap("FinishAmount", "按结案金额倒序")
                            .toMap("Profit", "按毛利倒序")
                            .toMap("ProfitRate", "按毛利率倒序")) // 排序选择
                    .display(0);

            // Same condition as when the map was filled, so the currency selector never appears
            // with an empty option list.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString("币别", "Currency_").toMap(fdCurrencyMap)).display(display);
            }

            // Saved configuration is loaded before the request is read, so submitted values are
            // applied after it.
            search.loadConfig(this);
            // 取得前端传递的值
            search.readAll(this.getRequest(), "submit");

            // A copy is sent to the service so adding Class1_ to Class3_ does not change the
            // form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // 如果输入了分类，则计算大类、中类、小类
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // 取得ServiceSign的返回值
            ServiceSign svr = FinanceServices.TAppProductAnalyse.ODdownload.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Read once here and reused by the PC grid and the footer totals; the phone card
            // layout does not consult it.
            boolean allowViewProfit = AllowViewProfit.isOn(this);

            // Phone cards and the PC grid show the same per-product rows; only the PC branch has
            // cost, profit and rate columns and finish figures.
            if (getClient().isPhone()) {
                // 切换区域
                VuiChunk chunk = new VuiChunk(jspPage.getContent()); // 直接显示
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                // 按钮的区域
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchODProductAnalysis.detail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));

                // 单独1行显示的区域
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getString2("品牌", "Brand_"));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("总数量", "Num_"));
                block11.slot1(chunkStyle.getString2("总金额", "Amount_"));
                block11.slot2(chunkStyle.getString2("出货数量", "OutNum_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("出货金额", "OutAmount_"));
                block2.slot1(chunkStyle.getString2("未完数量", "NotFNum_"));

                // 指定帐套额外显示业务成本和业务毛利
                if("181013".equals(getCorpNo())){
                    block2.slot2(chunkStyle.getString2("业务成本", "OutSumAmount_"));
                    VuiBlock1201 block3 = new VuiBlock1201(chunk);
                    block3.slot0(chunkStyle.getString2("业务毛利", "OutSumProfit_"));
                }
                else
                {
                    // With the third slot at ratio 0, the two remaining cells share the row in a
                    // 1:2 split.
                    block2.ratio(1,2,0); // 2个格子的比例
                }
            } else {
                // 切换区域
                VuiGrid grid = new VuiGrid(jspPage.getContent()); // 直接显示
                // The grid is bound to the same DataSet later summed for the footer, so footer
                // totals cover every returned row.
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.strict(false);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("品牌", "Brand_",3)); // 品牌
                grid.addBlock(gridStyle2.getDescSpecField(dataOut, "品名规格", "PartCode_"));
                // Values are read with -2 as the second argument, the same value passed to
                // Utils.roundTo for the footer profit rate.
                grid.addBlock(gridStyle2.getCustomString("总数量", "Num_",
                        () -> "" + dataOut.getDouble("Num_", -2),4));
                grid.addBlock(gridStyle2.getCustomString("总金额", "Amount_",
                        () -> "" + dataOut.getDouble("Amount_", -2),4));

                // 如果有查看利润的权限，则显示成本、毛利与毛利率
                if(allowViewProfit) {
                    grid.addBlock(gridStyle2.getCustomString("成本", "CostAmount_",
                            () -> "" + dataOut.getDouble("CostAmount_", -2),4));
                    grid.addBlock(gridStyle2.getCustomString("毛利", "Profit_",
                            () -> "" + dataOut.getDouble("Profit_", -2),4));
                    grid.addBlock(gridStyle2.getCustomString("毛利率", "ProfitRate_",
                            () -> "" + dataOut.getDouble("ProfitRate_", -2),4));
                }

                grid.addBlock(gridStyle2.getCustomString("出货数量", "OutNum_",
                        () -> "" + dataOut.getDouble("OutNum_", -2),4));
                grid.addBlock(gridStyle2.getCustomString("出货金额", "OutAmount_",
                        () -> "" + dataOut.getDouble("OutAmount_", -2),4));

                // 指定帐套额外显示业务成本和业务毛利
                if("181013".equals(getCorpNo())) {
                    grid.addBlock(gridStyle2.getCustomString("业务成本", "OutSumAmount_",
                            () -> "" + dataOut.getDouble("OutSumAmount_", -2),4));
                    grid.addBlock(gridStyle2.getCustomString("业务毛利", "OutSumProfit_",
                            () -> "" + dataOut.getDouble("OutSumProfit_", -2),4));
                }

                grid.addBlock(gridStyle2.getCustomString("未完数量", "NotFNum_",
                        () -> "" + dataOut.getDouble("NotFNum_", -2),4));
                grid.addBlock(gridStyle2.getCustomString("结案数量", "FinishNoNum_",
                        () -> "" + dataOut.getDouble("FinishNoNum_", -2),4));
                grid.addBlock(gridStyle2.getCustomString("结案金额", "FinishAmount_",
                        () -> "" + dataOut.getDouble("FinishAmount_", -2),4));

                // The callback runs per row and links to detail with that row's PartCode_, the
                // same link the phone layout builds.
                grid.addBlock(gridStyle.getOpera(2))
                        .onCallback("url",()->
                        {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TSchODProductAnalysis.detail");
                            url.putParam("partCode", dataOut.getString("PartCode_"));
                            return url.getUrl();
                        });

                // Loaded after all blocks are added so the saved grid configuration has columns to
                // apply to.
                grid.loadConfig(this);
            }

            // 统计合计，并在页底显示
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "CostAmount_", "OutNum_", "FinishNoNum_");

            // 指定帐套额外统计业务成本和业务毛利
            if("181013".equals(getCorpNo())) {
                sum.addField("OutSumAmount_", "OutSumProfit_");
            }

            // run must follow every addField call; the getDouble calls below read its results.
            sum.run();

            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section3).setName("金额").setValue(sum.getDouble("Amount_"));

            // 如果有查看利润的权限，则显示成本、毛利与毛利率
            if(allowViewProfit) {
                new StrongItem(section3).setName("成本").setValue(sum.getDouble("CostAmount_"));
                // Example: amount 2000 and cost 1500 give profit 500 and rate 500/2000*100 = 25.
                // Amount 0 skips the division and reports 0.
                double amount = sum.getDouble("Amount_");
                double profit = amount - sum.getDouble("CostAmount_");
                new StrongItem(section3).setName("毛利").setValue(profit);
                double profitRate = 0d;
                // A zero amount would make the division yield infinity or NaN, so the rate is
                // forced to 0. A zero profit gives 0 either way.
                if(profit == 0 || amount == 0){
                    profitRate  = 0;

                }
                else {
                    profitRate  = Utils.roundTo(profit / amount * 100, -2);
                }
                new StrongItem(section3).setName("毛利率").setValue(profitRate);
            }

            new StrongItem(section3).setName("出货数量").setValue(sum.getDouble("OutNum_"));

            new StrongItem(section3).setName("结案数量").setValue(sum.getDouble("FinishNoNum_"));

            // 合计统计类的插件
            Plugins.attachDataTotal(this, section3, dataOut, "execute");

            // The export link carries the service id and export key of this query, so the export
            // uses the same result rather than the current filters.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出XLS");
            url.setSite("TSchODProductAnalysis.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // The buffered message is shown once and then cleared, so it does not reappear on the
            // next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export through ExportExcelQueue, identified by this form name and its export
     * route.
     */
    @Override
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchODProductAnalysis", "TSchODProductAnalysis.export");
    }

    /**
     * Lists the order lines of one product, filtered by the date range, customer and currency kept
     * in the shared buffer. It shows prices only when the user's price setting allows it, and
     * links shipped quantities to bcDetail.
     */
    public IPage detail() {
        // 设定页面标题
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchODProductAnalysis", "订单单品分析");
        header.setPageTitle("订单明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("统计商品的数量、金额、成本、毛利等信息");

        // Same buffer name as execute, so the filters read here are those execute's search form
        // was bound to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchODProductAnalysis")) {
            //从缓存中获取，查询的起始日期和截止日期，以及客户和币别的信息
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            String cusCode = jspPage.getValue(buff, "CusCode_");
            String currency = jspPage.getValue(buff, "Currency_");
            // Both dates are required; if either is empty the page shows only an error asking the
            // user to query again.
            if("".equals(dateFrom) || "".equals(dateTo)){
                jspPage.setMessage("缓存出错，请重新查询！");
                return jspPage;
            }
            // partCode comes from the link built in execute; without it the page returns with an
            // empty message and no list.
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("");
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", dateFrom);
            headIn.setValue("TBDate_To", dateTo);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Currency_", currency);

            // Customer and currency may be empty strings here; they are sent as read from the
            // buffer.
            ServiceSign svr = FinanceServices.TAppProductAnalyse.ODdownload_SaleDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 是否显示单价、金额
            boolean showOutUP = ShowOutUP.val(this) != TUserUPControl.upHide.ordinal();

            if (getClient().isPhone()) {
                // 切换区域
                VuiChunk chunk = new VuiChunk(jspPage.getContent()); // 直接显示
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // The customer name is escaped before being placed inside the anchor, and the link
                // opens CusInfo for the row's CusCode_.
                block.slot1(chunkStyle2.getCustomRowString("客户简称", "CusName_",
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                                    url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
                        }
                ));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle2.getCustomRowString("单据编号", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")
                        ));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block1.slot1(chunkStyle2.getCustomString("数量", "Num_",
                        () -> ""+dataOut.getDouble("Num_", -2)
                ));
                block1.slot2(chunkStyle2.getCustomString("赠品", "SpareNum_",
                        () -> ""+dataOut.getDouble("SpareNum_", -2)
                ));


                // The price and amount blocks are created only when prices may be shown, so phone
                // cards have no empty price slots.
                if(showOutUP)
                {
                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle2.getCustomString("标准价", "GoodUP_",
                            () -> ""+dataOut.getDouble("GoodUP_", -2)
                    ));
                    block4.slot1(chunkStyle2.getCustomString("折数", "Discount_",
                            () -> ""+dataOut.getDouble("Discount_", -2)
                    ));
                    block4.slot2(chunkStyle2.getCustomString("单价", "OriUP_",
                            () -> ""+dataOut.getDouble("OriUP_", -2)
                    ));

                    VuiBlock1201 block3 = new VuiBlock1201(chunk);
                    block3.slot0(chunkStyle2.getCustomString("金额", "OriAmount_",
                            () -> ""+dataOut.getDouble("OriAmount_", -2)
                    ));
                }
            } else {
                // The PC list uses DataGrid field objects, and columns appear in the order they
                // are constructed.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new CusField(grid, "客户简称", "CusCode_", "CusName_");
                new DateField(grid, "单据日期", "TBDate_");
                new TBLinkField(grid, "单据编号", "TBNo_", "It_");
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new DoubleField(grid, "数量", "Num_", 3);

                // The four price columns go between quantity and gift quantity only when prices
                // may be shown.
                if (showOutUP) {
                    new DoubleField(grid, "标准价", "GoodUP_", 4);
                    new DoubleField(grid, "折数", "Discount_", 3);
                    new DoubleField(grid, "单价", "OriUP_", 4);
                    new DoubleField(grid, "金额", "OriAmount_", 4);
                }

                new DoubleField(grid, "赠品", "SpareNum_", 4);
                // Each shipped-quantity cell links to bcDetail with its own row's TBNo_ and It_,
                // the keys bcDetail reads as tbNo and it.
                new DoubleField(grid, "已出货", "OutNum_", 4)
                        .createUrl((dataRow, url) -> {
                            url.setSite("TSchODProductAnalysis.bcDetail");
                            url.putParam("tbNo", dataRow.getString("TBNo_"));
                            url.putParam("it", dataRow.getString("It_"));
                        });

                new DoubleField(grid, "未出货已结案", "FinishNoNum_", 4);
                // The three labels are matched to the Finish_ value by their position.
                RadioField col14 = new RadioField(grid, "结案否", "Finish_", 4);
                col14.add("未完成", "已完成", "已结案");
                col14.setAlign("center");

                // The second line per row holds only the remark. Its first cell is blank, and its
                // second spans the remaining master-line columns.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                // Example: a master line of 14 fields gives a span of 13, so the remark lines up
                // under every column after the first.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Runs for each output line and hides it when the row's remark is empty, so rows
                // without remarks take a single line.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            UrlRecord url = section4.addUrl();
            url.setName("导出XLS");
            url.setSite("TSchODProductAnalysis.exportDetail");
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
     * Queues the order-line export; the first name ties it to the detail page and the last to this
     * route.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchODProductAnalysis.detail", "TSchODProductAnalysis", "TSchODProductAnalysis.exportDetail"
        );
    }

    /**
     * Lists the shipment lines of one order line identified by tbNo and it, with prices shown
     * unconditionally. It uses its own buffer name, so it does not read or overwrite the filters
     * shared by execute and detail.
     */
    public IPage bcDetail() {
        // 设定页面标题
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchODProductAnalysis", "订单单品分析");
        header.addLeftMenu("TSchODProductAnalysis.detail", "订单明细");
        header.setPageTitle("订单出货明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询订单的出货明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchODProductAnalysis.bcDetail")) {
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            // The order number and line number go into the help text, so the user can see which
            // order line is shown.
            section.addLine("订单号：%s",ordNo);
            section.addLine("序：%s", ordIt);

            // 取得ServiceSign的返回值
            ServiceSign svr = FinanceServices.TAppProductAnalyse.downloadBCDetailByOrdNo.callLocal(this, DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone cards show customer, document, quantities, prices, amount and remark for each
            // shipment line.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent()); // 直接显示
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // Same escaped customer link as in detail, built from the current row when each
                // card is rendered.
                block.slot1(chunkStyle2.getCustomRowString("客户简称", "CusName_",
                    () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("CusCode_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                            url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
                    }
                ));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle2.getCustomRowString("单据编号", "TBNo_",
                    () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")
                    ));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block1.slot1(chunkStyle2.getCustomString("数量", "Num_",
                        () -> ""+dataOut.getDouble("Num_", -2)
                ));
                block1.slot2(chunkStyle2.getCustomString("赠品", "SpareNum_",
                        () -> ""+dataOut.getDouble("SpareNum_", -2)
                ));


                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString("标准价", "GoodUP_",
                        () -> ""+dataOut.getDouble("GoodUP_", -2)
                ));
                block4.slot1(chunkStyle2.getCustomString("折数", "Discount_",
                        () -> ""+dataOut.getDouble("Discount_", -2)
                ));
                block4.slot2(chunkStyle2.getCustomString("单价", "OriUP_",
                        () -> ""+dataOut.getDouble("OriUP_", -2)
                ));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(chunkStyle2.getCustomString("金额", "OriAmount_",
                        () -> ""+dataOut.getDouble("OriAmount_", -2)
                ));

                // 单独1行显示的区域
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // 切换区域
                VuiGrid grid = new VuiGrid(jspPage.getContent()); // 直接显示
                grid.dataSet(dataOut);
                // A template id distinct from execute's grid keeps each grid's saved layout
                // separate.
                grid.templateId(this.getClass().getSimpleName() + "_bcDetail_grid");
                grid.strict(false);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();

                // 显示的项长度区域配置

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("单据日期", "TBDate_",4));

                // Document numbers use the same link helper as the phone layout, with a wider
                // column.
                grid.addBlock(gridStyle2.getCustomString("单据编号", "TBNo_",
                    () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"),6)
                );

                grid.addBlock(gridStyle2.getCustomString("客户简称", "CusName_",
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                                    url.getUrl(), escapeHtml(dataOut.getString("CusName_")));
                        },4
                    )
                );

                grid.addBlock(gridStyle2.getCustomString("数量", "Num_",
                        () -> "" + dataOut.getDouble("Num_", -2),4
                ));

                grid.addBlock(gridStyle2.getCustomString("赠品", "SpareNum_",
                        () -> "" + dataOut.getDouble("SpareNum_", -2),4
                ));

                grid.addBlock(gridStyle2.getCustomString("标准价", "GoodUP_",
                        () -> "" + dataOut.getDouble("GoodUP_", -2),4
                ));

                grid.addBlock(gridStyle2.getCustomString("折数", "Discount_",
                        () -> "" + dataOut.getDouble("Discount_", -2),4
                ));

                grid.addBlock(gridStyle2.getCustomString("单价", "OriUP_",
                        () -> "" + dataOut.getDouble("OriUP_", -2),4
                ));

                grid.addBlock(gridStyle2.getCustomString("金额", "OriAmount_",
                        () -> "" + dataOut.getDouble("OriAmount_", -2),4
                ));

                grid.addBlock(gridStyle.getString("备注", "Remark_",8));


                // Loaded after all columns are added, as in execute.
                grid.loadConfig(this);
            }

            // Same one-shot message handling as the other pages, but on this page's own buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Ampersands are replaced first so the entities made by later replacements are not escaped
     * again. Example: "A&B<C>" becomes "A&amp;B&lt;C&gt;". A null name is returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Dispatches a function id through the base class default handling; this form overrides
     * nothing.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
