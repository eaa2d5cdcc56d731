/*
 * Builds the stock cost summary report and its companion pages on top of the trade and stock
 * services. execute reads search criteria into a DataRow, asks the trade service for summary rows
 * and shows them either as stacked blocks on phones or as a summed grid elsewhere, with toolbar
 * links to the allocation summary, grid customisation and Excel export. costCalculate and
 * createAcc start service actions, write a result message into a per-user memory buffer and
 * redirect. The page they redirect to (execute or stockAccTotal) reads that message from the same
 * buffer key, shows it once and clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableStockCostCWCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceItField;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.entity.StockAccTotalEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype-scoped form, so each request gets its own instance; the permission key gates all the
 * public entry points below.
 */
@Webform(module = "McProduceCost", name = "存货成本汇总表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-12-12")
public class FrmStockCostTotal extends CustomForm {
    /**
     * Main report page: builds the help text, search form, optional warehouse filter, the service
     * query, a phone or desktop layout, toolbar links and the stock and amount totals. The service
     * call must come after readAll, because the search row it sends is only complete once request
     * and buffer values are merged in.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The second help line gives the rule behind the 成本差异率 column: the end unit price minus
        // the standard cost, divided by the standard cost.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看存货成本汇总记录");
        section1.addLine("成本差异率=（期末单价-标准成本）/标准成本");
        // The buffer key is this class's simple name, the same key costCalculate writes its
        // message under, so that message appears here after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmStockCostTotal.class.getSimpleName())) {

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/TFrmInitCost.js");

            // This row holds the search defaults and is later filled from the request; the same
            // object goes to searchTotal as the query input.
            DataRow current = new DataRow();
            // The default cost month is one month before the current date, in year-month form, to
            // match the yyyyMM pattern the field enforces.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // Caps the rows loaded to 500 unless the request or buffer supplies another maxRecord;
            // the product search button below also refers to this field.
            current.setValue("maxRecord", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmStockCostTotal.class.getSimpleName());
            // On phones the optional filters use the hidden-by-default display mode and a phone
            // template; other clients switch both the display mode and the template to the PC
            // variants.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmStockCostTotal.class.getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmStockCostTotal.class.getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // 商品搜索
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString("商品搜索", "part_code_"), "maxRecord"));
            // 成本年月
            search.addBlock(style.getString("成本年月", "ym_").patten("\\d{4}\\d{2}")
                    .placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()).required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            // 商品品牌
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog()).readonly(true)).display(display);
            // 商品类别
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog()).readonly(true)).display(display);
            // 商品来源
            Map<String, String> partSourceMap = new LinkedHashMap<>();
            // The empty key comes first so the unfiltered choice is the first option;
            // LinkedHashMap keeps insertion order for the dropdown.
            partSourceMap.put("", "所有类别");
            partSourceMap.put("0", "外购件");
            partSourceMap.put("1", "自制件");
            partSourceMap.put("2", "委外件");
            partSourceMap.put("3", "客供件");
            search.addBlock(style.getString("商品来源", "PartSource_").toMap(partSourceMap)).display(display);
            // 仓别开关
            if (EnableStockCostCWCode.isOn(this)) {
                // getAllCW puts an all-warehouses entry with an empty code first, then each
                // warehouse, so the map's first option means no filter.
                List<CWCode_Recoder> CWCode_list = getAllCW();
                Map<String, String> cwCodeMap = new LinkedHashMap<>();
                for (CWCode_Recoder list : CWCode_list) {
                    cwCodeMap.put(list.getCode(), list.getName());
                }
                // 仓别查询
                search.addBlock(style.getString("仓别查询", "cw_code_").toMap(cwCodeMap)).display(display);
            }
            // 差异范围
            Map<String, String> differenceMap = new LinkedHashMap<>();
            // Keys are percentage thresholds as strings; the empty key means no variance filter.
            differenceMap.put("", "全部");
            differenceMap.put("10", "大于10%");
            differenceMap.put("20", "大于20%");
            differenceMap.put("30", "大于30%");
            differenceMap.put("50", "大于50%");
            search.addBlock(style.getString("差异范围", "difference_inup_").toMap(differenceMap)).display(display);

            // Config is loaded before readAll, and strict is turned off, so submitted values are
            // read into current even for fields that config may hide.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.SvrStockInitCost.searchTotal.callLocal(this, current);
            // On failure the page returns early with the service message, so no footer button,
            // grid, toolbar links or totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFooter footer = jspPage.getFooter();
            // The footer button calls a script function that presumably opens the hidden
            // selectPart panel written below; that function and partSubmit come from the script
            // files added above.
            footer.addButton("成本计算", "javascript:selectPart()");
            jspPage.appendContent(html -> {
                // Hidden panel for choosing one product; leaving the product empty is described to
                // the user as calculating all products.
                html.println("<div id='selectPart' style='display: none;'>");
                html.println("<div>");
                html.println("<input type='hidden' id='newPartCode' name='newPartCode'/>");
                html.println("商　　品：<input id='newPartCodeName' name='newPartCodeName'");
                html.println("readonly='readonly' placeholder='不选计算所有商品'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newPartCode,newPartCodeName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<button onclick='partSubmit(\"%s\")'>确认</button>", jsString(current.getString("ym_")));
                html.println("</div>");
            });

            // Phone clients get a stacked card per record built from two-slot blocks; all other
            // clients get the configurable grid.
            if (this.getClient().isPhone()) {
                {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowString2("成本年月", "ym_"));
                    block2.slot1(chunkStyle.getRowString2("品牌", "Brand_"));

                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkCommonStyle.getCustomRowString("类别", "class", () -> {
                        // Joins the class levels with dashes, down to the deepest non-empty level:
                        // Class1_ A, Class2_ B, empty Class3_ gives "A-B", and only Class1_ set
                        // gives "A". The lambda reads dataOut's current record.
                        if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                            return String.format("%s-%s-%s", dataOut.getString("Class1_"),
                                    dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                        } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                            return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                        } else {
                            return String.format("%s", dataOut.getString("Class1_"));
                        }
                    }));

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                    block4.slot1(chunkStyle.getRowString2("仓别", "cw_code_"));

                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(chunkStyle.getRowNumber("期初库存", "init_stock_"));
                    block5.slot1(chunkStyle.getRowNumber("期初单价", "init_inup_"));

                    VuiBlock2101 block6 = new VuiBlock2101(chunk);
                    block6.slot0(chunkStyle.getRowNumber("期初金额", "init_amount_"));
                    block6.slot1(chunkStyle.getRowNumber("进货加权价", "WAP_"));

                    VuiBlock2101 block7 = new VuiBlock2101(chunk);
                    block7.slot0(chunkStyle.getRowNumber("进货数量", "num_AB_"));
                    block7.slot1(chunkStyle.getRowNumber("进货金额", "amount_AB_"));

                    VuiBlock2101 block8 = new VuiBlock2101(chunk);
                    block8.slot0(chunkStyle.getRowNumber("销售数量", "num_BC_"));
                    block8.slot1(chunkStyle.getRowNumber("销售成本金额", "amount_BC_"));

                    VuiBlock2101 block9 = new VuiBlock2101(chunk);
                    block9.slot0(chunkStyle.getRowNumber("零售数量", "num_BE_"));
                    block9.slot1(chunkStyle.getRowNumber("零售成本金额", "amount_BE_"));

                    VuiBlock2101 block10 = new VuiBlock2101(chunk);
                    block10.slot0(chunkStyle.getRowNumber("进货退回数量", "num_BG_"));
                    block10.slot1(chunkStyle.getRowNumber("进货退回金额", "amount_BG_"));

                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    block11.slot0(chunkStyle.getRowNumber("进货退回成本金额", "cost_amount_BG_"));
                    block11.slot1(chunkStyle.getRowNumber("销售退回数量", "num_AG_"));

                    VuiBlock2101 block12 = new VuiBlock2101(chunk);
                    block12.slot0(chunkStyle.getRowNumber("销售退回金额", "amount_AG_"));
                    block12.slot1(chunkStyle.getRowNumber("销售退回成本金额", "cost_amount_AG_"));

                    VuiBlock2101 block13 = new VuiBlock2101(chunk);
                    block13.slot0(chunkStyle.getRowNumber("零售退回数量", "num_AI_"));
                    block13.slot1(chunkStyle.getRowNumber("零售退回金额", "amount_AI_"));

                    VuiBlock2101 block14 = new VuiBlock2101(chunk);
                    block14.slot0(chunkStyle.getRowNumber("零售退回成本金额", "cost_amount_AI_"));
                    block14.slot1(chunkStyle.getRowNumber("其他入库数量", "num_AO_"));

                    VuiBlock2101 block15 = new VuiBlock2101(chunk);
                    block15.slot0(chunkStyle.getRowNumber("其他入库金额", "amount_AO_"));
                    block15.slot1(chunkStyle.getRowNumber("其他出库数量", "num_BO_"));

                    VuiBlock2101 block16 = new VuiBlock2101(chunk);
                    block16.slot0(chunkStyle.getRowNumber("其他出库金额", "amount_BO_"));
                    block16.slot1(chunkStyle.getRowNumber("盘盈亏数", "num_AE_"));

                    VuiBlock2101 block17 = new VuiBlock2101(chunk);
                    block17.slot0(chunkStyle.getRowNumber("盘盈亏额", "amount_AE_"));
                    block17.slot1(chunkStyle.getRowNumber("领料数量", "num_BA_"));

                    VuiBlock2101 block18 = new VuiBlock2101(chunk);
                    block18.slot0(chunkStyle.getRowNumber("领料金额", "amount_BA_"));
                    block18.slot1(chunkStyle.getRowNumber("完工入库数量", "num_AD_"));

                    VuiBlock2101 block19 = new VuiBlock2101(chunk);
                    block19.slot0(chunkStyle.getRowNumber("完工入库金额", "amount_AD_"));
                    block19.slot1(chunkStyle.getRowNumber("杂项领料数量", "num_BI_"));

                    VuiBlock2101 block20 = new VuiBlock2101(chunk);
                    block20.slot0(chunkStyle.getRowNumber("杂项领料金额", "amount_BI_"));
                    block20.slot1(chunkStyle.getRowNumber("报损数量", "num_BR_"));

                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(chunkStyle.getRowNumber("报损金额", "amount_BR_"));
                    block21.slot1(chunkStyle.getRowNumber("拆装数量", "num_AL_"));

                    VuiBlock2101 block22 = new VuiBlock2101(chunk);
                    block22.slot0(chunkStyle.getRowNumber("拆装金额", "amount_AL_"));
                    block22.slot1(chunkStyle.getRowNumber("调拨数量", "num_AH_"));

                    VuiBlock2101 block23 = new VuiBlock2101(chunk);
                    block23.slot0(chunkStyle.getRowNumber("调拨金额", "amount_AH_"));
                    block23.slot1(chunkStyle.getRowNumber("存货调整金额", "adjust_amount_"));

                    VuiBlock2101 block24 = new VuiBlock2101(chunk);
                    block24.slot0(chunkStyle.getRowNumber("期末库存", "stock_"));
                    block24.slot1(chunkStyle.getRowNumber("期末加权价", "inup_"));

                    VuiBlock2101 block25 = new VuiBlock2101(chunk);
                    block25.slot0(chunkStyle.getRowNumber("期末金额", "amount_"));
                    // The ratio slot is set twice; the second call supplies a text version that
                    // appends a percent sign to the raw difference_inup_ value.
                    block25.slot1(chunkStyle.getRowNumber("单价差异比例", "difference_inup_"));
                    block25.slot1(
                            chunkCommonStyle.getCustomRowString("单价差异比例", "difference_inup_", () -> dataOut.getDouble("difference_inup_") + "%"));
                }
            } else {
                // Desktop grid: the template id combines the class name with execute_grid, and
                // that id is what the grid-customisation page configures.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                // 合计项
                grid.addBlock(new FinanceItField().sum().width(3)).display(0);
                grid.addBlock(style2.getString("成本年月", "ym_", 5, AlginEnum.center.name()));
                grid.addBlock(style2.getString("品牌", "Brand_", 5));

                // Same class-joining rule as the phone block, with a column width of 12.
                grid.addBlock(style3.getCustomString("类别", "class", () -> {
                    String class1 = dataOut.getString("Class1_");
                    String class2 = dataOut.getString("Class2_");
                    String class3 = dataOut.getString("Class3_");

                    if (Utils.isNotEmpty(class3)) {
                        return String.format("%s-%s-%s", class1, class2, class3);
                    } else if (Utils.isNotEmpty(class2)) {
                        return String.format("%s-%s", class1, class2);
                    } else {
                        return class1;
                    }
                }, 12));

                grid.addBlock(style3.getDescSpecField(dataOut, "品名规格", "part_code_"));
                grid.addBlock(style2.getString("单位", "Unit_", 4, AlginEnum.center.name()));

                // Quantity and amount columns built with FinanceTools carry .sum() for a totals
                // row, while the unit-price columns are only right-aligned, since adding up unit
                // prices has no meaning.
                grid.addBlock(FinanceTools.getNumber("期初库存", "init_stock_", 6).sum());
                grid.addBlock(style2.getNumber("期初单价", "init_inup_", 6).align(AlginEnum.right));
                grid.addBlock(FinanceTools.getNumber("期初金额", "init_amount_", 6).sum());
                grid.addBlock(style2.getNumber("进货加权价", "WAP_", 6).align(AlginEnum.right));
                grid.addBlock(FinanceTools.getNumber("进货数量", "num_AB_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("进货金额", "amount_AB_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("销售数量", "num_BC_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_BC_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("零售数量", "num_BE_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("零售成本金额", "amount_BE_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("进货退回数量", "num_BG_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("进货退回成本金额", "cost_amount_BG_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("销售退回数量", "num_AG_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("销售退回成本金额", "cost_amount_AG_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("零售退回数量", "num_AI_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("零售退回成本金额", "cost_amount_AI_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("其他入库数量", "num_AO_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("其他入库金额", "amount_AO_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("其他出库数量", "num_BO_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("其他出库金额", "amount_BO_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("盘盈亏数", "num_AE_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("盘盈亏额", "amount_AE_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("领料数量", "num_BA_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("领料金额", "amount_BA_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("杂项领料数量", "num_BI_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("杂项领料金额", "amount_BI_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("完工入库数量", "num_AD_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("完工入库金额", "amount_AD_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("报损数量", "num_BR_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("报损金额", "amount_BR_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("拆装数量", "num_AL_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("拆装金额", "amount_AL_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("调拨数量", "num_AH_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("调拨金额", "amount_AH_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("调整金额", "adjust_amount_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("期末库存", "stock_", 6).sum());
                grid.addBlock(style2.getNumber("期末单价", "inup_", 6).align(AlginEnum.right));
                grid.addBlock(FinanceTools.getNumber("期末金额", "amount_", 6).sum());
                grid.addBlock(style2.getNumber("标准成本", "standard_cost_", 6).align(AlginEnum.right));
                grid.addBlock(style3.getCustomString("成本差异率", "cost_variance_rate_", () -> {
                    // Colours the rate by thresholds tested in order: below 11 is plain text, for
                    // example 8.5 gives "8.50%"; 25 gives a yellow "25.00%"; 45 gives a red
                    // "45.00%". Because the yellow test runs first, 30.5 is still yellow, and a
                    // negative rate falls into the plain branch.
                    double varianceRate = dataOut.getDouble("cost_variance_rate_");
                    String text = "";
                    if (varianceRate < 11) {
                        text = Utils.formatFloat("0.00", varianceRate) + "%";
                    } else if (varianceRate > 10 && varianceRate < 31) {
                        text = String.format("<em style='background-color:yellow;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", varianceRate));
                    } else if (varianceRate > 30) {
                        text = String.format("<em style='color:red;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", varianceRate));
                    }
                    return text;
                }, 6)).option("align", AlginEnum.right.name());
                // Each row links to the detail form with that row's month and product code, read
                // from dataOut as the grid renders it.
                grid.addBlock(style3.getCustomString("操作", "opera", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmStockCostDetail");
                    url.putParam("ym_", dataOut.getString("ym_"));
                    url.putParam("part_code_", dataOut.getString("part_code_"));
                    return String.format("<a href='%s'>明细</a>", url.getUrl());
                }, 3)).display(0);
                // Puts the template-config icon into each template so the column-config control
                // can show it.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The allocation summary link carries the searched month, so stockAccTotal opens with
            // the same period already filled in.
            section2.addUrl().setName("成本分摊汇总").setSite("FrmStockCostTotal.stockAccTotal")
                    .putParam("ym_", current.getString("ym_"));
            section2.addUrl().setSite("FrmStockCostTotal.setCustomGrid").setName("表格自定义");

            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export link passes the service id and export key of this search, so exportList
            // can queue the same query instead of rebuilding the criteria.
            section.addUrl().setSite("FrmStockCostTotal.exportList").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // Totals stock_ and amount_ over every row the service returned, which is at most the
            // maxRecord limit, not necessarily the full data.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("stock_", "amount_");
            sr.run();
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("库存总数").setValue(sr.getDouble("stock_"));
            new StrongItem(section3).setName("期末总金额").setValue(sr.getDouble("amount_"));

            // Shows a message left in the buffer by costCalculate, then blanks it so it appears
            // only once; an empty string means no message is waiting.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // Returned both on success and after the early return for a failed search.
        return jspPage;
    }

    // 自定义表格
    public IPage setCustomGrid() {
        // Delegates to the shared grid-customisation page; the owner page name ties the saved
        // layout to this form's grid, and the action routes form posts back to this method.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("McCost", "贸易成本");
        page.addMenuPath("FrmStockCostTotal", "存货成本汇总表");
        page.setOwnerPage("FrmStockCostTotal");
        page.setAction("FrmStockCostTotal.setCustomGrid");
        page.call();
        return page;
    }

    public IPage exportList() throws WorkingException {
        // Queues the Excel export under this form's name; the service and exportKey parameters
        // come from the link built in execute.
        return new ExportExcelQueue(this).export("FrmStockCostTotal", "FrmStockCostTotal.exportList");
    }

    // 成本计算
    public IPage costCalculate() {
        // ym and partCode come from the confirm button in execute's hidden panel; an empty
        // partCode is passed on as is, which that panel describes as calculating all products.
        String ym = getRequest().getParameter("ym");
        String partCode = getRequest().getParameter("partCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmStockCostTotal.class.getSimpleName())) {
            // With no month the service is never called; the error goes into the buffer, and
            // execute shows it after the redirect.
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "成本计算年月不允许为空");
                return new RedirectPage(this, FrmStockCostTotal.class.getSimpleName());
            }

            // isTask false is sent with the month and product. The success message says the
            // calculation runs on and the user is notified when it finishes, so the redirect does
            // not wait for the result.
            ServiceSign ss = TradeServices.SvrStockInitCost.costCalculate
                    .callLocal(this, DataRow.of("ym_", ym, "part_code_", partCode, "isTask", false));
            if (ss.isFail()) {
                buff.setValue("msg", ss.dataOut().message());
            } else {
                buff.setValue("msg", "系统正在进行成本计算，处理完成后发送消息告诉您");
            }
            // Both outcomes redirect to execute, which reads and clears msg from the same buffer
            // key.
            return new RedirectPage(this, FrmStockCostTotal.class.getSimpleName());
        }
    }

    /**
     * Builds the warehouse options, with an all-warehouses entry whose code is empty as the first
     * item. A failed service call throws WorkingException instead of returning a partial list.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
        items.add(item);
        ServiceSign ss = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (ss.isFail()) {
            throw new WorkingException(ss.message());
        }
        DataSet ds = ss.dataOut();
        while (ds.fetch()) {
            // Each warehouse uses its code as both the code and the display name.
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // Only a record whose code is empty is touched here, and it is marked selected.
            if ("".equals(ds.getString("CWCode_")))
                item.setSelected("".equals(item.getCode())); // 默认初始选中
            items.add(item);
        }
        return items;
    }

    // 成本分摊汇总
    public IPage stockAccTotal() {
        // Allocation summary page; it uses its own buffer key, the same one createAcc writes to,
        // so the voucher message shows here after the redirect.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStockCostTotal", "存货成本汇总表");
        header.setPageTitle("成本分摊汇总表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStockCostTotal.stockAccTotal")) {
            // The month from execute's toolbar link is put into the search row before readAll, so
            // a submitted month can still replace it.
            String ym = getRequest().getParameter("ym_");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmStockCostTotal.stockAccTotal");
            StringField fdYMFrom = new StringField(search, "成本年月", "ym_");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            search.current().setValue(fdYMFrom.getField(), ym);
            new StringField(search, "单据编号", "tb_no_");
            new StringField(search, "商品搜索", "part_code_");
            // The posting-status options start with an empty "all" entry, followed by the values
            // of the entity's enum.
            new OptionField(search, "结转状态", "to_acc_").put("", "全部")
                    .copyValues(StockAccTotalEntity.AccNoEnum.values());
            StringField fdMaxRecord = new StringField(search, "载入笔数", "maxRecord");
            // Default row cap of 500, which request or buffer values may replace when readAll
            // runs.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Queries with the merged search row; a failure shows the message and skips the grid
            // and footer.
            ServiceSign ss = TradeServices.SvrStockInitCost.searchAcc.callLocal(this, search.current());
            if (ss.isFail()) {
                jspPage.setMessage(ss.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = ss.dataOut();
            // The grid columns are created in every case, but the explicit line layout is only
            // added for phones; other clients use the grid's default arrangement of the created
            // columns.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                new StringField(grid, "商品编号", "part_code_");
                StringField col1 = new StringField(grid, "成本年月", "ym_", 5);
                col1.setAlign("center");
                // Document number and voucher number columns are link fields, with it_ passed
                // along for the document number link.
                TBLinkField col2 = new TBLinkField(grid, "单据编号", "tb_no_", "it_");
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "part_code_");
                DoubleField col8 = new DoubleField(grid, "数量", "num_");
                DoubleField col4 = new DoubleField(grid, "材料费用", "amount_");
                DoubleField col5 = new DoubleField(grid, "人工费用", "work_amount_", 5);
                DoubleField col6 = new DoubleField(grid, "制造费用", "make_amount_", 5);
                RadioField col7 = new RadioField(grid, "结转状态", "to_acc_", 3);
                col7.add(StockAccTotalEntity.AccNoEnum.values());
                TBLinkField col9 = new TBLinkField(grid, "凭证单号", "ac_no_");

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9).setTable(true);
                }
            }

            // 底部栏
            UIFooter footer = jspPage.getFooter();
            // The month is read from the search row after readAll, so a submitted or buffered
            // month is used, and it is URL-encoded into the link.
            footer.addButton("生成会计凭证",
                    "FrmStockCostTotal.createAcc?ym_=" + URLEncoder.encode(String.valueOf(search.current().getString("ym_")), StandardCharsets.UTF_8));
            // 消息处理
            String msg = jspPage.getValue(buff, "msg");
            // Shows the message createAcc left in this page's buffer once, then clears it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // Returned after the early service-failure return or after the full page is built.
        return jspPage;
    }

    // 生成会计凭证
    public IPage createAcc() {
        // Writes into the stockAccTotal buffer key, so the result message appears on that page
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmStockCostTotal.stockAccTotal")) {
            // Only the month parameter is sent; the other search filters of the summary page are
            // not passed on.
            ServiceSign ss = TradeServices.SvrStockInitCost.createAcc.callLocal(this,
                    DataRow.of("ym_", this.getRequest().getParameter("ym_")));
            if (ss.isFail()) {
                buff.setValue("msg", ss.dataOut().message());
            } else {
                // Success only means the posting has started; the message tells the user it is in
                // progress.
                buff.setValue("msg", "正在结转中！");
            }
            return new RedirectPage(this, "FrmStockCostTotal.stockAccTotal");
        }
    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        if (value == null)
            return "";
        for (char c : value.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Routes a function code to the default dispatch in the base form.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
