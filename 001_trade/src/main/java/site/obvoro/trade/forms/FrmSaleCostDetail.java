/*
 * Shows a sale cost detail report. Request parameters are copied into a per-user memory buffer
 * first, and the search form then reads that buffer back. The form's row goes to the local
 * cost-detail service, and the result is drawn as stacked blocks on phones or as a grid elsewhere.
 * Rows link to the customer and product cost summary pages. The page also shows header totals and
 * an Excel export link whose service id and key exportList later uses.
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
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring prototype scope gives a new form instance on each lookup, so no per-request state is
 * shared between users.
 */
@Webform(module = "McTradeCost", name = "销售成本明细", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmSaleCostDetail extends CustomForm {

    /**
     * Runs in two buffer scopes under the same key, made from the user code and this class's
     * simple name. The first scope writes filters from the request and the second builds the form
     * over them, so the first must run before the second.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品当月销售成本明细");
        var srcUrl = getRequest().getParameter("url");
        var header = jspPage.getHeader();
        header.setPageTitle("销售成本明细");
        // The url parameter serves two purposes: as a back link, shown only when it is local, and
        // as a source marker compared against summary page names below.
        if (Utils.isNotEmpty(srcUrl) && isLocalUrl(srcUrl)) {
            header.addLeftMenu(srcUrl, "返回上级页面");
        }

        // Opens the per-user buffer only to seed filter values from request parameters; nothing is
        // rendered here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmSaleCostDetail.class.getSimpleName())) {
            var partCode = getRequest().getParameter("partCode");
            var brand = getRequest().getParameter("brand");
            var salesCode = getRequest().getParameter("salesCode");
            var class1 = getRequest().getParameter("class1");
            var cusCode = getRequest().getParameter("cusCode");
            // Arriving from any of the five cost summary pages wipes all earlier filters, so only
            // the parameters passed now remain. From any other source, previous filters stay and
            // only non-empty parameters overwrite their own keys.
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
            // A year-month becomes a full-month range: the start is the month's first day and the
            // end is its last day, so February of a leap year ends on the 29th.
            var ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("TBDate_From", new FastDate(ym).toMonthBof().toFastDate());
                buff.setValue("TBDate_To", new FastDate(ym).toMonthEof().toFastDate());
            }
            if (Utils.isNotEmpty(partCode)) {
                buff.setValue("part_code_", partCode);
                // The display name is the description, with the spec joined by a comma when the
                // spec is non-empty, e.g. "Bolt" and "M6" give "Bolt,M6". If no product is found,
                // the name key keeps whatever it held before.
                EntityQuery.findOne(this, PartinfoEntity.class, partCode).ifPresent(t -> {
                    buff.setValue("part_code__name", t.getDesc_());
                    if (Utils.isNotEmpty(t.getSpec_())) {
                        buff.setValue("part_code__name", t.getDesc_() + "," + t.getSpec_());
                    }
                });
            }
            if (Utils.isNotEmpty(brand)) {
                buff.setValue("brand_", brand);
            }
            if (Utils.isNotEmpty(salesCode)) {
                buff.setValue("sales_code_", salesCode);
                // The salesperson's name comes from the user cache so the code field shows a
                // readable label.
                buff.setValue("sales_code__name", UserList.getName(salesCode));
            }
            if (Utils.isNotEmpty(class1)) {
                buff.setValue("class1_", class1);
            }
            if (Utils.isNotEmpty(cusCode)) {
                buff.setValue("cus_code_", cusCode);
                EntityQuery.findOne(this, CusInfoEntity.class, cusCode).ifPresent(t -> {
                    buff.setValue("cus_code__name", t.getName_());
                });
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmSaleCostDetail.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // Default row covering the current month from its first to its last day, handed to the
            // form as its data row.
            DataRow dataIn = new DataRow();
            search.strict(false);
            search.buffer(buff);
            search.action("FrmSaleCostDetail");
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().toFastDate());
            dataIn.setValue("TBDate_To", new FastDate().toMonthEof().toFastDate());
            search.dataRow(dataIn);
            // Phones use one template with the document-number field hidden by default. Other
            // clients use a separate "_pc" template where the field can be chosen, so each layout
            // keeps its own saved configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_costDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_costDetail_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getCodeName("商品", "part_code_", DialogConfig.showProductDialog()));
            search.addBlock(style.getString("品牌", "brand_").dialog(DialogConfig.showBrandDialog()));
            // Read-only, so the salesperson can only be set through the dialog or the buffer, not
            // typed.
            search.addBlock(style.getCodeName("业务人员", "sales_code_", DialogConfig.showsalesmanDialog()).readonly(true));
            search.addBlock(style.getString("商品类别", "class1_").dialog(DialogConfig.showProductClassDialog()));
            // The customer field is likewise dialog-only and is wrapped in the custom search
            // button layout.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getCodeName("客户搜索", "cus_code_", DialogConfig.showCusDialog()).readonly(true)));
            // The date range is mandatory, and both ends must match four digits, dash, two, dash,
            // two.
            search.addBlock(style.getDateRange("单据日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.addBlock(style.getString("单据编号", "tb_no_")).display(display);
            search.loadConfig(this);
            // Fills the form from the request using the "submit" marker; its data row is what the
            // service receives next.
            search.readAll(getRequest(), "submit");
            // The cost-detail service runs locally on the form's current row, which holds the
            // merged filters and dates.
            ServiceSign svr = TradeServices.SvrInitCost.searchCostDetail.callLocal(this, search.dataRow());
            // On failure only the service message is shown, with no results, totals or export
            // link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Captured once for the link lambdas. Links always pass the start date's year-month,
            // so a range across several months opens the summary page for the first month only.
            final var tbDateFrom = search.dataRow().getDatetime("TBDate_From");
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block6 = new VuiBlock310101(chunk);
                block6.slot0(blockStyle.getIt());
                // Each customer name links to the customer cost summary with obj_code_ as cusCode
                // and this class name as url. When such a link comes back here, that url value
                // triggers the buffer clear above.
                block6.slot1(blockStyle.getRowString2("客户简称", "CusName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCostTotal");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    url.putParam("url", FrmSaleCostDetail.class.getSimpleName());
                    url.putParam("ym", tbDateFrom.getYearMonth());
                    return url.getUrl();
                }));
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(blockStyle.getRowString2("单据日期", "tb_date_"));
                VuiBlock1101 block21 = new VuiBlock1101(chunk);
                block21.slot0(blockStyle2.getTBLinkField("单据编号", "tb_no_").row());
                VuiBlock2101 block31 = new VuiBlock2101(chunk);
                block31.slot0(blockStyle.getRowString2("单序", "it_"));
                // Cell lambdas run per row and read dataOut's current record. The product cell
                // shows Desc_ as a link to the product summary, with Spec_ appended after a space
                // when present.
                block31.slot1(blockStyle2.getCustomString("", "part_code_", () -> {
                    UIA a = new UIA(null);
                    a.setHref(UrlRecord.builder("FrmPartCostTotal").put("partCode", dataOut.getString("part_code_"))
                            .put("url", FrmSaleCostDetail.class.getSimpleName()).put("ym", tbDateFrom.getYearMonth()).build().getUrl());
                    a.setText(dataOut.getString("Desc_"));
                    return dataOut.current().hasValue("Spec_") ? a.toString() + " " + dataOut.getString("Spec_") : a.toString();
                }));
                VuiBlock2101 block41 = new VuiBlock2101(chunk);
                block41.slot0(blockStyle.getRowString2("单位", "Unit_"));
                block41.slot1(blockStyle.getRowNumber("数量", "num_"));
                VuiBlock2101 block51 = new VuiBlock2101(chunk);
                block51.slot0(blockStyle.getRowNumber("单据单价", "inup_"));
                block51.slot1(blockStyle.getRowNumber("销售金额", "BCAmount"));
                VuiBlock2101 block61 = new VuiBlock2101(chunk);
                block61.slot0(blockStyle.getRowNumber("销售成本单价", "lastup_"));
                block61.slot1(blockStyle.getRowNumber("销售成本金额", "amount_"));
                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(blockStyle.getRowNumber("毛利", "profit"));
                // On phones the profit rate is printed unformatted with a percent sign; the grid
                // instead rounds it to two decimals.
                block7.slot1(blockStyle2.getCustomRowString("毛利率", "profitRate", () -> dataOut.getDouble("profitRate") + "%"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                // The leading column is the row number, marked to take part in the footer sum row.
                grid.addBlock(FinanceTools.getIt().sum());
                grid.addBlock(style2.getString("单据日期", "tb_date_", 6).align(AlginEnum.center));
                // Document numbers render through the finance helper's link builder, which is
                // given an empty second argument.
                grid.addBlock(style3.getCustomString("单据编号", "tb_no_", () -> FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), ""), 6));
                grid.addBlock(style2.getString("单序", "it_", 2).align(AlginEnum.center));
                grid.addBlock(style2.getString("客户简称", "CusName", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCostTotal").putParam("cusCode", dataOut.getString("obj_code_")).putParam("url", FrmSaleCostDetail.class.getSimpleName()).putParam("ym", tbDateFrom.getYearMonth());
                    return url.getUrl();
                }).align(AlginEnum.center));
                grid.addBlock(style3.getCustomString("品名规格", "part_code_", () -> {
                    UIA a = new UIA(null);
                    a.setHref(UrlRecord.builder("FrmPartCostTotal").put("partCode", dataOut.getString("part_code_"))
                            .put("url", getClass().getSimpleName()).put("ym", tbDateFrom.getYearMonth()).build().getUrl());
                    a.setText(dataOut.getString("Desc_"));
                    return dataOut.current().hasValue("Spec_") ? a.toString() + " " + dataOut.getString("Spec_") : a.toString();
                }, 12, AlginEnum.left.name()));
                grid.addBlock(style2.getString("单位", "Unit_", 3).align(AlginEnum.center));
                // The footer total uses the service head's numTotal, not a sum of the rows. Each
                // cell shows the absolute value to two decimals, so -3 displays as "3.00".
                grid.addBlock(FinanceTools.getNumber("数量", "num_", 5).sum(dataOut.head().getDouble("numTotal"))).onCallback("_value",
                        () -> {
                            return new DecimalFormat("0.00").format(Math.abs(dataOut.getDouble("num_")));
                        });
                grid.addBlock(FinanceTools.getNumber("单据单价", "inup_", 5));
                // The sales and cost amount footers also come from head totals. The profit column
                // gets sum() without a value, since no profit total is read from the head here.
                grid.addBlock(FinanceTools.getNumber("销售金额", "BCAmount", 5).sum(dataOut.head().getDouble("BCAmountTotal")));
                grid.addBlock(FinanceTools.getNumber("销售成本单价", "lastup_", 5));
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_", 5).sum(dataOut.head().getDouble("amountTotal")));
                grid.addBlock(FinanceTools.getNumber("毛利", "profit", 5).sum());
                grid.addBlock(style3.getCustomString("毛利率", "profitRate", () -> new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%", 3, AlginEnum.right.name()));
                // Adds the template-config icon to every grid template before the saved column
                // configuration is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // On phones the totals go to the toolbar instead. Quantity, sales and cost come from
            // the head, while profit is summed over all rows by SumRecord, because the head total
            // for it is not read.
            if (isPhone()) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("profit");
                sum.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("销售数量合计").setValue(dataOut.head().getDouble("numTotal"));
                new StrongItem(section2).setName("销售金额合计").setValue(dataOut.head().getDouble("BCAmountTotal"));
                new StrongItem(section2).setName("销售成本金额合计").setValue(dataOut.head().getDouble("amountTotal"));
                new StrongItem(section2).setName("毛利合计").setValue(sum.getDouble("profit"));
            }
            // The export link carries this call's service id and export key, so exportList
            // reproduces the same query without re-reading the form.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl()
                    .setSite("FrmSaleCostDetail.exportList")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export keyed by this class name and routed back through this method's
     * function path.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmSaleCostDetail.class.getSimpleName(), "FrmSaleCostDetail.exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
