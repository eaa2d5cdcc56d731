/*
 * Builds a report page of each product's sales quantity, sales amount, cost amount, gross profit
 * and profit rate for one chosen year-month. execute first copies incoming URL parameters (return
 * link, product code, month) into a per-user memory buffer. It then reopens a buffer under the
 * same user and form key to build the search form, reads the request into a DataRow and passes
 * that row to a local trade service call. The result dataset is drawn as stacked chunks on phones
 * or as a summed grid elsewhere, with links that carry the searched month to detail, brand and
 * class reports. An export link passes the service id and export key on to exportList.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIA;

import java.text.DecimalFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Files the page under module McTradeCost in the management-report menu group, and requires the
 * acc.product.cost permission; prototype scope gives a fresh instance each time the bean is
 * obtained.
 */
@Webform(module = "McTradeCost", name = "产品销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmPartCostTotal extends CustomForm {

    /**
     * Returns early with only the service's message when the query fails; otherwise the page holds
     * the search form, the result view, the phone totals and the export link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("按月查看商品的销售成本汇总及毛利");

        // 装载默认条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmPartCostTotal"})) {
            // The back-menu entry is added only when the url parameter is non-empty and isLocalUrl
            // accepts it.
            String srcUrl = getRequest().getParameter("url");
            if (Utils.isNotEmpty(srcUrl) && isLocalUrl(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, "返回上级页面");
            }
            // A product code arriving from another report is stored as part_code_. When the
            // product entity is found, part_code__name is also set to desc and spec joined by a
            // comma, for example "Bolt,M8". If no entity is found, only the code is stored.
            String partCode = getRequest().getParameter("partCode");
            if (Utils.isNotEmpty(partCode)) {
                buff.setValue("part_code_", partCode);
                EntityQuery.findOne(this, PartinfoEntity.class, partCode).ifPresent(t -> {
                    buff.setValue("part_code__name", t.getDesc_() + "," + t.getSpec_());
                });
            }
            // A ym parameter replaces the buffered YM_ so a drill-in opens on the month it came
            // from.
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }
        // 创建查询表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmPartCostTotal"})) {
            // Defaults for the query row: the current year-month and a 500-record cap; readAll
            // below can replace them with submitted or buffered values.
            DataRow current = new DataRow();
            current.setValue("YM_", new FastDate().getYearMonth());
            current.setValue("maxRecord", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmPartCostTotal.class.getSimpleName());
            search.dataRow(current);
            // Phones get the plain template and hide brand and class fields by default; other
            // clients use the _pc template and show them selectively.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The month field is required and limited to year-month input, and it is placed
            // together with the search button and the maxRecord value.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDate("成本年月", "YM_").setKind(DatetimeKindEnum.YearMonth).required(true), "maxRecord"));

            // The product field is forced visible on every device, unlike brand and class.
            search.addBlock(style.getCodeName("商品搜索", "part_code_", DialogConfig.showProductDialog()))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).readonly(true))
                    .display(display);
            search.addBlock(style.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog())
                    .readonly(true)).display(display);
            search.loadConfig(this);
            search.strict(false);
            // Must run after all blocks are added and the config is loaded, since it fills current
            // from the request for the fields the form knows about.
            search.readAll(this.getRequest(), "submit");

            // 提交表单查询
            ServiceSign svr = TradeServices.SvrInitCost.searchPartCostTotal.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // Read after readAll so every drill-down link uses the month actually searched rather
            // than the default.
            String ym = current.getString("YM_");

            // 显示查询结果
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                var blockStyle2 = new SsrChunkStyleCommon();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(new SsrChunkStyleCommon().getDescSpecField(dataOut, "part_code_").hideTitle());
                // These link lambdas run while rendering and read whichever record dataOut is then
                // on, so each row links to its own product.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    url.putParam("partCode", dataOut.getString("part_code_"));
                    url.putParam("url", FrmPartCostTotal.class.getSimpleName());
                    url.putParam("ym", ym);
                    return url.getUrl();
                }).text("明细"));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("单位", "Unit_"));
                // The brand cell links to the brand cost report for this row's brand and month,
                // with this page as the return url.
                block11.slot1(blockStyle.getRowString2("品牌", "Brand_").url(
                        () -> UrlRecord.builder(FrmBrandCostTotal.class.getSimpleName()).put("brand", dataOut.getString("Brand_"))
                                .put("ym", ym).put("url", FrmPartCostTotal.class.getSimpleName()).build().getUrl()));
                var block2 = new VuiBlock1101(chunk);
                // Shows the deepest class level present. With Class1 "Tools", Class2 "Hand" and an
                // empty Class3, the text is "Tools-Hand" and the class parameter is "Tools->Hand".
                // Only Class3 and Class2 are tested for emptiness, so a blank middle level still
                // appears between separators.
                block2.slot0(blockStyle2.getCustomRowString("类别", "class", () -> {
                    var a = new UIA(null);
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmClass1CostTotal.class.getSimpleName());
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        a.setText(String.format("%s-%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                        url.putParam("class", String.format("%s->%s->%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        a.setText(String.format("%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_")));
                        url.putParam("class",
                                String.format("%s->%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                    } else {
                        a.setText(String.format("%s", dataOut.getString("Class1_")));
                        url.putParam("class", dataOut.getString("Class1_"));
                    }
                    url.putParam("ym", ym).putParam("url", FrmPartCostTotal.class.getSimpleName());
                    a.setHref(url.getUrl());
                    return a.toString();
                }));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber("销售数量", "num_"));
                block3.slot1(blockStyle.getRowNumber("销售金额", "BCAmount"));

                var block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber("销售成本金额", "amount_"));
                block4.slot1(blockStyle.getRowNumber("毛利", "profit"));

                var block5 = new VuiBlock1101(chunk);
                // The phone view appends "%" to the raw double without rounding, unlike the grid
                // below.
                block5.slot0(blockStyle2.getCustomRowString("毛利率", "profitRate", () -> {
                    return dataOut.getDouble("profitRate") + "%";
                }));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                // A row-number column; the numeric columns below call sum() as well.
                grid.addBlock(FinanceTools.getIt().sum());
                grid.addBlock(gridStyle.getString("品牌", "Brand_", 5).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmBrandCostTotal.class.getSimpleName()).putParam("brand", dataOut.getString("Brand_"))
                            .putParam("ym", ym).putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                // Builds the same class link as the phone view, but uses this.getClass() for the
                // return url and sets column width 6.
                grid.addBlock(style2.getCustomString("类别", "class", () -> {
                    var a = new UIA(null);
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmClass1CostTotal.class.getSimpleName());
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        a.setText(String.format("%s-%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                        url.putParam("class", String.format("%s->%s->%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        a.setText(String.format("%s-%s", dataOut.getString("Class1_"),
                                dataOut.getString("Class2_")));
                        url.putParam("class",
                                String.format("%s->%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                    } else {
                        a.setText(String.format("%s", dataOut.getString("Class1_")));
                        url.putParam("class", dataOut.getString("Class1_"));
                    }
                    url.putParam("ym", ym).putParam("url", this.getClass().getSimpleName());
                    a.setHref(url.getUrl());
                    return a.toString();
                }, 6));
                grid.addBlock(style2.getDescSpecField(dataOut, "品名规格", "part_code_"));
                grid.addBlock(gridStyle.getString("单位", "Unit_", 3));
                grid.addBlock(FinanceTools.getNumber("销售数量", "num_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售金额", "BCAmount", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("毛利", "profit", 3).sum());
                // Formats the rate to two decimals before adding "%", so 12.5 becomes "12.50%" and
                // 0 becomes "0.00%".
                grid.addBlock(style2.getCustomString("毛利率", "profitRate",
                        () -> new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%", 3,
                        AlginEnum.right.name()));
                // The detail column links to FrmSaleCostDetail with the row's product code, the
                // month and this page as the return target.
                grid.addBlock(style2.getCustomString("查看", "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    url.putParam("partCode", dataOut.getString("part_code_"));
                    url.putParam("url", FrmPartCostTotal.class.getSimpleName());
                    url.putParam("ym", ym);
                    return new UIA(null).setHref(url.getUrl()).setText("明细").toString();
                }, 2));
                // Puts the template-config icon into each grid template before the saved grid
                // config is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // Phones show totals in the toolbar instead of grid column sums: SumRecord adds up
            // quantity, sales amount, cost amount and profit across all result rows.
            if (this.isPhone()) {
                var sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();
                var section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("销售数量合计").setValue(sum.getDouble("num_"));
                new StrongItem(section2).setName("销售金额合计").setValue(sum.getDouble("BCAmount"));
                new StrongItem(section2).setName("销售成本金额合计").setValue(sum.getDouble("amount_"));
                new StrongItem(section2).setName("毛利合计").setValue(sum.getDouble("profit"));
            }
            // The export link carries the service id and export key from this query, so exportList
            // can export the same result set.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmPartCostTotal.exportList").setName("导出到Excel").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue under this form's name and export action path.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartCostTotal", "FrmPartCostTotal.exportList");
    }

    /**
     * Routes function ids through the base form's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
