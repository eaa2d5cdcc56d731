/*
 * Builds the sales-cost detail report page. Drill-down request parameters are first written into a
 * per-user memory buffer, and a second buffer opened under the same key then backs the search
 * form. The form's data row is passed to the local searchCostDetail service, and its rows are
 * shown either as phone chunk blocks or as a desktop grid with column totals. Customer and product
 * cells link to the cost-total pages, carrying this form's name and the search month. exportList
 * sends the same form to an Excel export queue.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIA;

import java.text.DecimalFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring create a new instance of this form each time one is requested, so
 * request-derived state is not shared between instances.
 */
@Webform(module = "McProduceCost", name = "销售成本明细", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmSaleCostProduceDetail extends CustomForm {

    /**
     * Returns the page with only a message when the service fails; otherwise the page carries the
     * search form plus either chunks or a grid.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("商品当月销售成本明细");

        // srcUrl does two jobs: it is the back-link target, and it identifies the calling page by
        // its simple class name.
        String srcUrl = getRequest().getParameter("url");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售成本明细");
        // The back menu is added only for a non-empty url that isLocalUrl accepts; any other value
        // just skips the link.
        if (Utils.isNotEmpty(srcUrl) && isLocalUrl(srcUrl)) {
            header.addLeftMenu(srcUrl, "返回上级页面");
        }

        // 缓存搜索条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleCostProduceDetail")) {
            String partCode = getRequest().getParameter("partCode");
            String brand = getRequest().getParameter("brand");
            String salesCode = getRequest().getParameter("salesCode");
            String class1 = getRequest().getParameter("class1");
            String cusCode = getRequest().getParameter("cusCode");
            // Each of these five branches wipes earlier buffered filters before the incoming ones
            // are stored. Any other srcUrl, including none, keeps the old buffer, and the
            // parameters below then only add or overwrite keys.
            if (FrmBrandCostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            } else if (FrmBusinessCostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            } else if (FrmClass1CostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            } else if (FrmPartCostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            } else if (FrmCusCostTotal.class.getSimpleName().equals(srcUrl)) {
                buff.clear();
            }
            // A ym naming February of a leap year stores the 1st as TBDate_From and the 29th as
            // TBDate_To, so the search covers exactly that month.
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("TBDate_From", new FastDate(ym).toMonthBof().toFastDate());
                buff.setValue("TBDate_To", new FastDate(ym).toMonthEof().toFastDate());
            }
            // The display name is the product's Desc_, or "Desc_,Spec_" when a spec exists, for
            // example "Bolt,M6". If no product matches, only the code is stored.
            if (Utils.isNotEmpty(partCode)) {
                buff.setValue("part_code_", partCode);
                EntityQuery.findOne(this, PartinfoEntity.class, new String[]{partCode}).ifPresent(partInfo -> {
                    buff.setValue("part_code__name", partInfo.getDesc_());
                    if (Utils.isNotEmpty(partInfo.getSpec_())) {
                        buff.setValue("part_code__name", partInfo.getDesc_() + "," + partInfo.getSpec_());
                    }
                });
            }
            if (Utils.isNotEmpty(brand)) {
                buff.setValue("brand_", brand);
            }
            // The salesperson name comes from the UserList cache rather than from a query.
            if (Utils.isNotEmpty(salesCode)) {
                buff.setValue("sales_code_", salesCode);
                buff.setValue("sales_code__name", UserList.getName(salesCode));
            }
            if (Utils.isNotEmpty(class1)) {
                buff.setValue("class1_", class1);
            }
            // Like the product, the customer name is stored only when a matching entity is found.
            if (Utils.isNotEmpty(cusCode)) {
                buff.setValue("cus_code_", cusCode);
                EntityQuery.findOne(this, CusInfoEntity.class, new String[]{cusCode}).ifPresent(cusInfo -> {
                    buff.setValue("cus_code__name", cusInfo.getName_());
                });
            }
        }
        // Opened after the first buffer has closed, so the form reads the same user-and-form key
        // the parameters were just written to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleCostProduceDetail")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.strict(false);
            search.buffer(buff);
            search.action("FrmSaleCostProduceDetail");
            // The current month's first and last day are given as the default date range in
            // dataIn.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().toFastDate());
            dataIn.setValue("TBDate_To", new FastDate().toMonthEof().toFastDate());
            search.dataRow(dataIn);
            // On a phone the document-number field stays hidden by default and a mobile template
            // id is used; otherwise it becomes user-selectable with the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_costDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_costDetail_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getCodeName("商品", "part_code_", DialogConfig.showProductDialog()));
            search.addBlock(style.getString("品牌", "brand_").dialog(DialogConfig.showBrandDialog()));
            search.addBlock(style.getCodeName("业务人员", "sales_code_", DialogConfig.showsalesmanDialog()).readonly(true));
            search.addBlock(style.getString("商品类别", "class1_").dialog(DialogConfig.showProductClassDialog()));
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getCodeName("客户搜索", "cus_code_", DialogConfig.showCusDialog()).readonly(true)));
            // The date range is required, and its placeholder and pattern expect four-digit years
            // in yyyy-MM-dd form.
            search.addBlock(style.getDateRange("单据日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(style.getString("单据编号", "tb_no_")).display(display);
            search.loadConfig(this);
            // readAll runs after all blocks and loadConfig, so the request values land in the row
            // that is then handed to the service.
            search.readAll(getRequest(), "submit");
            ServiceSign serviceSign = TradeServices.SvrInitCost.searchCostDetail.callLocal(this, search.dataRow());

            // On failure only the service message is shown, and no chunk or grid is built.
            if (serviceSign.isFail()) {
                jspPage.setMessage(serviceSign.dataOut().message());
                return jspPage;
            }

            // Captured once: every drill-down link uses this start date's year-month, even when
            // the range spans several months.
            Datetime tbDateFrom = search.dataRow().getDatetime("TBDate_From");
            DataSet dataOut = serviceSign.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
                // 客户
                VuiBlock310101 cusBlock = new VuiBlock310101(chunk);
                cusBlock.slot0(chunkStyle.getIt());
                // The link targets FrmCusCostTotal with the row's obj_code_ and passes this form's
                // simple name as url, the same convention this page checks on arrival.
                cusBlock.slot1(chunkStyle.getRowString2("客户简称", "CusName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCostTotal");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    url.putParam("url", FrmSaleCostProduceDetail.class.getSimpleName());
                    url.putParam("ym", tbDateFrom.getYearMonth());
                    return url.getUrl();
                }));
                // 日期
                VuiBlock1101 dateBlock = new VuiBlock1101(chunk);
                dateBlock.slot0(chunkStyle.getRowString2("单据日期", "tb_date_"));
                // 单据编号
                VuiBlock1101 noBlock = new VuiBlock1101(chunk);
                noBlock.slot0(chunkStyleCommon.getTBLinkField("单据编号", "tb_no_").row());
                // 单序、品名
                VuiBlock2101 itBlock = new VuiBlock2101(chunk);
                itBlock.slot0(chunkStyle.getRowString2("单序", "it_"));
                // On the phone the product link opens FrmPartCostTotal, while the desktop grid
                // links to FrmPartCostProduceTotal. In both, the text is Desc_, with Spec_
                // appended after a space when present.
                itBlock.slot1(chunkStyleCommon.getCustomString("", "part_code_", () -> {
                    UIA link = new UIA(null);
                    link.setHref(UrlRecord.builder("FrmPartCostTotal")
                            .put("partCode", dataOut.getString("part_code_"))
                            .put("url", FrmSaleCostProduceDetail.class.getSimpleName())
                            .put("ym", tbDateFrom.getYearMonth())
                            .build().getUrl());
                    link.setText(dataOut.getString("Desc_"));
                    return dataOut.current().hasValue("Spec_") ? link.toString() + " " + dataOut.getString("Spec_") : link.toString();
                }));
                // 单位、数量
                VuiBlock2101 unitBlock = new VuiBlock2101(chunk);
                unitBlock.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                unitBlock.slot1(chunkStyle.getRowNumber("数量", "num_"));
                // 单据单价、销售金额
                VuiBlock2101 priceBlock = new VuiBlock2101(chunk);
                priceBlock.slot0(chunkStyle.getRowNumber("单据单价", "inup_"));
                priceBlock.slot1(chunkStyle.getRowNumber("销售金额", "BCAmount"));
                // 成本单价、总金额
                VuiBlock2101 costPriceBlock = new VuiBlock2101(chunk);
                costPriceBlock.slot0(chunkStyle.getRowNumber("销售成本单价", "lastup_"));
                costPriceBlock.slot1(chunkStyle.getRowNumber("销售成本金额", "amount_"));
                // 毛利、毛利率
                VuiBlock2101 profitBlock = new VuiBlock2101(chunk);
                profitBlock.slot0(chunkStyle.getRowNumber("毛利", "profit"));
                // On the phone the rate is the raw double with "%" appended, without the
                // two-decimal formatting the grid applies.
                profitBlock.slot1(chunkStyleCommon.getCustomRowString("毛利率", "profitRate", () -> dataOut.getDouble("profitRate") + "%"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                // The grid's totals come from the dataset head fields (numTotal, BCAmountTotal,
                // amountTotal) rather than being summed from the visible rows, except for profit.
                grid.addBlock(FinanceTools.getIt().sum());
                grid.addBlock(gridStyle.getString("单据日期", "tb_date_", 6).align(AlginEnum.center));
                grid.addBlock(gridStyleCommon.getCustomString("单据编号", "tb_no_", () ->
                        FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), ""), 6));
                grid.addBlock(gridStyle.getString("单序", "it_", 2).align(AlginEnum.center));
                grid.addBlock(gridStyle.getString("客户简称", "CusName", 4)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmCusCostTotal");
                            url.putParam("cusCode", dataOut.getString("obj_code_"));
                            url.putParam("url", FrmSaleCostProduceDetail.class.getSimpleName());
                            url.putParam("ym", tbDateFrom.getYearMonth());
                            return url.getUrl();
                        })
                        .align(AlginEnum.center));
                grid.addBlock(gridStyleCommon.getCustomString("品名规格", "part_code_", () -> {
                    UIA link = new UIA(null);
                    link.setHref(UrlRecord.builder("FrmPartCostProduceTotal")
                            .put("partCode", dataOut.getString("part_code_"))
                            .put("url", this.getClass().getSimpleName())
                            .put("ym", tbDateFrom.getYearMonth())
                            .build().getUrl());
                    link.setText(dataOut.getString("Desc_"));
                    return dataOut.current().hasValue("Spec_") ? link.toString() + " " + dataOut.getString("Spec_") : link.toString();
                }, 12, AlginEnum.left.name()));
                grid.addBlock(gridStyle.getString("单位", "Unit_", 3).align(AlginEnum.center));
                // The quantity cell shows the absolute value to two decimals, so -3 appears as
                // "3.00", while the footer uses the head's numTotal unchanged.
                grid.addBlock(FinanceTools.getNumber("数量", "num_", 5).sum(dataOut.head().getDouble("numTotal")))
                        .onCallback("_value", () -> new DecimalFormat("0.00").format(Math.abs(dataOut.getDouble("num_"))));
                grid.addBlock(FinanceTools.getNumber("单据单价", "inup_", 5));
                grid.addBlock(FinanceTools.getNumber("销售金额", "BCAmount", 5).sum(dataOut.head().getDouble("BCAmountTotal")));
                grid.addBlock(FinanceTools.getNumber("销售成本单价", "lastup_", 5));
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_", 5)
                        .sum(dataOut.head().getDouble("amountTotal")));
                // Unlike quantity and amounts, profit's sum() is given no head total.
                grid.addBlock(FinanceTools.getNumber("毛利", "profit", 5).sum());
                // Formats the rate to two decimals, so 12.3 shows as "12.30%".
                grid.addBlock(gridStyleCommon.getCustomString("毛利率", "profitRate", () ->
                        new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%", 3, AlginEnum.right.name()));
                // Every template column receives the template-config icon before the saved grid
                // configuration is loaded.
                grid.template().forEach(column -> column.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // For phones a totals row is built by hand. SumRecord adds up profit across the rows
            // returned by the service, and the other totals come from the head. The row is
            // appended after the chunk was bound to dataOut, with its label in tb_date_.
            if (isPhone()) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("profit");
                sum.run();
                dataOut.append()
                        .setValue("tb_date_", "合计")
                        .setValue("num_", dataOut.head().getDouble("numTotal"))
                        .setValue("BCAmount", dataOut.head().getDouble("BCAmountTotal"))
                        .setValue("amount_", dataOut.head().getDouble("amountTotal"))
                        .setValue("profit", sum.getDouble("profit"));
            }
        }
        return jspPage;
    }


    /**
     * Queues an Excel export under this form's name, with "FrmSaleCostProduceDetail.exportList" as
     * the function id.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleCostProduceDetail", "FrmSaleCostProduceDetail.exportList");
    }

    /**
     * Function ids are routed through the base form's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
