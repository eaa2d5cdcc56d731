/*
 * Builds a monthly report of each product's sales quantity, sales amount, sales cost, gross profit
 * and profit rate, loaded by one local call to the cost service. Parameters passed in from other
 * pages (product code, month) are first stored in a per-user form buffer. A search form then reads
 * that buffer and the request into a data row, which is the service input. The result is drawn as
 * cards on phones or as a totalled grid elsewhere, each linking to brand, class and detail
 * reports. An Excel export link is added that reuses the service result.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;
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
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a report page under the given module and menu group, and reachable only with the
 * acc.product.cost permission; prototype scope gives each request its own form instance.
 */
@Webform(module = "McProduceCost", name = "产品销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmPartCostProduceTotal extends CustomForm {

    /**
     * Runs in two stages sharing one buffer key, user code plus class name: the first stage writes
     * incoming parameters, and the second builds the search form, queries and renders.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按月查看商品的销售成本汇总及毛利");
        // Values stored here under the same key as the buffer opened below are what the search
        // form reads as defaults.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { this.getUserCode(), "FrmPartCostProduceTotal" })) {
            String srcUrl = this.getRequest().getParameter("url");
            // Only a non-empty local URL becomes a back link, so a caller can return to its own
            // page but not to an outside address.
            if (Utils.isNotEmpty(srcUrl) && isLocalUrl(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, "返回上级页面");
            }
            // 存入商品编号
            String partCode = getRequest().getParameter("partCode");
            if (Utils.isNotEmpty(partCode)) {
                // The product name is stored as "desc,spec" next to the code; if no product
                // matches the code, only the code is stored.
                buff.setValue("part_code_", partCode);
                // 查询商品名称并存入
                EntityQuery.findOne(this, PartinfoEntity.class, partCode).ifPresent(t -> buff.setValue("part_code__name", t.getDesc_() + "," + t.getSpec_()));
            }
            // 存入时间
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { this.getUserCode(), "FrmPartCostProduceTotal" })) {
            // Defaults used when neither buffer nor request gives a value: the current year-month
            // and a limit of 500 records.
            DataRow current = new DataRow();
            current.setValue("YM_", new FastDate().getYearMonth());
            current.setValue("maxRecord", 500);
            // 数据检索标题栏
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmPartCostProduceTotal.class.getSimpleName());
            search.dataRow(current);
            // On phones the brand and class filters start hidden; elsewhere they are optional
            // fields the user can choose to show, with a separate template.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            // The month field is required and of year-month kind, and is combined with the search
            // button that carries the maxRecord limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDate("成本年月", "YM_").setKind(DatetimeKindEnum.YearMonth).required(true), "maxRecord"));
            search.addBlock(style.getCodeName("商品搜索", "part_code_", DialogConfig.showProductDialog()))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).readonly(true))
                    .display(display);
            search.addBlock(style.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).readonly(true))
                    .display(display);

            // The blocks must be added before reading, so readAll knows which fields to fill into
            // current; non-strict mode allows fields not declared in the form.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // SvrInitCost获取服务
            var svr = TradeServices.SvrInitCost.searchPartCostTotal.callLocal(this, current);
            // On failure only the message is shown, and no export link is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // Read after readAll so every drill-down link carries the month actually searched, not
            // the default.
            var ym = current.getString("YM_");

            var dataOut = svr.dataOut();
            // Phones get one card per row; other clients get a grid with summed columns.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                var blockStyle = chunk.defaultStyle();
                var blockStyle2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(new SsrChunkStyleCommon().getDescSpecField(dataOut, "part_code_").hideTitle());
                // Opens the sales cost detail for this product and month, passing this page's name
                // so the detail page can link back.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("partCode", dataOut.getString("part_code_"));
                    url.putParam("url", FrmPartCostProduceTotal.class.getSimpleName());
                    url.putParam("ym", ym);
                    return url.getUrl();
                }).text("明细"));

                var block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("单位", "Unit_"));
                block11.slot1(blockStyle.getRowString2("品牌", "Brand_").url(() -> {
                    return UrlRecord.builder(FrmBrandCostTotal.class.getSimpleName()).put("brand", dataOut.getString("Brand_")).put("ym", ym).put("url", FrmPartCostProduceTotal.class.getSimpleName()).build().getUrl();
                }));

                var block2 = new VuiBlock1101(chunk);
                // Builds the class label and link from the deepest filled level, e.g. Class1_=A,
                // Class2_=B, Class3_ empty gives text "A-B" and class parameter "A->B".
                block2.slot0(blockStyle2.getCustomRowString("类别", "class", () -> {
                    UIA a = new UIA(null);
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmClass1CostTotal.class.getSimpleName());
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        a.setText(String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                        url.putParam("class", String.format("%s->%s->%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        a.setText(String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                        url.putParam("class", String.format("%s->%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                    } else {
                        a.setText(String.format("%s", dataOut.getString("Class1_")));
                        url.putParam("class", dataOut.getString("Class1_"));
                    }
                    url.putParam("ym", ym).putParam("url", FrmPartCostProduceTotal.class.getSimpleName());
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
                // Shows the raw double with a percent sign, unlike the grid, which formats to two
                // decimals.
                block5.slot0(blockStyle2.getCustomRowString("毛利率", "profitRate", () -> {
                    return dataOut.getDouble("profitRate") + "%";
                }));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                var style2 = grid.defaultStyle();
                var style3 = new SsrGridStyleCommon();

                // Columns marked with sum() are totalled by the grid.
                grid.addBlock(FinanceTools.getIt().sum());
                grid.addBlock(style2.getString("品牌", "Brand_", 5).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmBrandCostTotal.class.getSimpleName()).putParam("brand", dataOut.getString("Brand_")).putParam("ym", ym).putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                // Same class label and link rule as the phone card, with a column width of 6.
                grid.addBlock(style3.getCustomString("类别", "class", () -> {
                    UIA a = new UIA(null);
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmClass1CostTotal.class.getSimpleName());
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        a.setText(String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                        url.putParam("class", String.format("%s->%s->%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_")));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        a.setText(String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                        url.putParam("class", String.format("%s->%s", dataOut.getString("Class1_"), dataOut.getString("Class2_")));
                    } else {
                        a.setText(String.format("%s", dataOut.getString("Class1_")));
                        url.putParam("class", dataOut.getString("Class1_"));
                    }
                    url.putParam("ym", ym).putParam("url", this.getClass().getSimpleName());
                    a.setHref(url.getUrl());

                    return a.toString();
                }, 6));
                grid.addBlock(style3.getDescSpecField(dataOut, "品名规格", "part_code_"));
                grid.addBlock(style2.getString("单位", "Unit_", 3));
                grid.addBlock(FinanceTools.getNumber("销售数量", "num_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售金额", "BCAmount", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("毛利", "profit", 3).sum());
                // Two-decimal format, e.g. a rate of 12.5 is shown as "12.50%".
                grid.addBlock(style3.getCustomString("毛利率", "profitRate", () -> {
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));
                // Same detail link as the phone card's, rendered as an anchor.
                grid.addBlock(style3.getCustomString("查看", "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("partCode", dataOut.getString("part_code_"));
                    url.putParam("url", FrmPartCostProduceTotal.class.getSimpleName());
                    url.putParam("ym", ym);
                    return new UIA(null).setHref(url.getUrl()).setText("明细").toString();
                }, 2));

                // Each grid template gets the config icon before loading saved grid settings.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Phones have no grid footer, so a total row is appended with Brand_ set to "合计" and
            // the sums of quantity, sales amount, cost and profit; profitRate is not summed and
            // stays empty on that row.
            if (isPhone()) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField(new String[] { "num_", "BCAmount", "amount_", "profit" });
                sum.run();
                dataOut.append().setValue("Brand_", "合计");
                sum.getFieldsMap().forEach((k, v) -> {
                    dataOut.setValue(k, v);
                });
            }

            // The export link carries the service id and export key so exportList can produce the
            // same data set without repeating the search.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl().setSite("FrmPartCostProduceTotal.exportList").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export for this form through its exportList URL; the service and export key
     * come from the request built by the link above.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmPartCostProduceTotal.class.getSimpleName(), "FrmPartCostProduceTotal.exportList");
    }

    /**
     * Function codes such as exportList are dispatched by the parent's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
