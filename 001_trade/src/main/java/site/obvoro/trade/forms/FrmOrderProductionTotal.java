/*
 * Renders a monthly report of work-in-progress production cost for each order line, plus a
 * drill-down page of stock-in records. execute builds a search form tied to a per-user
 * MemoryBuffer and passes the form's data row to the local searchPartTotal trade service. It shows
 * the result as stacked chunks on phones or as a summed grid on other clients, and each row links
 * on to detail forms. A successful search also puts an Excel export link on the toolbar that
 * carries the service id and export key, which exportList then hands to ExportExcelQueue. detailAD
 * is opened from the grid's stock-in quantity link and needs the order number, line and cost month
 * that the link carries.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceTools;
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
 * Registered as a management-report web form and guarded by the acc.product.cost permission;
 * prototype scope makes Spring create a new instance for each lookup, so one instance's fields are
 * not shared with another.
 */
@Webform(module = "McProduceCost", name = "订单在制成本汇总表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-12-11")
public class FrmOrderProductionTotal extends CustomForm {

    /**
     * Builds the report page. If the search service fails, it returns with only the service's
     * message, so neither the data view nor the export link is added.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // Worked example of the rules shown to the user: for an open order with 10 units in at a
        // standard cost of 12, the stock-in amount is 120; with opening 100, material 50, labor 20
        // and overhead 10, the ending amount is 180 - 120 = 60. For a finished order the stock-in
        // amount is the full 180 and the ending amount is 0.
        section1.addLine("查看在制产品成本的汇总记录");
        section1.addLine("制令未完成，存在在制，则");
        section1.addLine("入库金额=入库数量*标准成本");
        section1.addLine("如若制令为已结案或者已完成，则");
        section1.addLine("入库金额=期初+材料+工费+制费+其他费用");
        section1.addLine("期末金额=期初+材料+工费+制费+其他费用-入库金额");

        // The buffer is keyed by the user code and this form's name and is handed to the search
        // form; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmOrderProductionTotal")) {
            // 搜索
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmOrderProductionTotal").dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString("商品搜索", "part_code_"), "maxRecord"));
            // On phones, the document-number field starts as 默认隐藏 and uses the plain template;
            // other clients switch it to 选择显示 and use the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Seeds the cost month with last month's year-month. The pattern below requires six
            // digits, a four-digit year followed by a two-digit month, and readAll runs later to
            // read the submitted request.
            search.dataRow().setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            search.addBlock(style.getDate("成本年月", "ym_").setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("单据编号", "tb_no_")).display(display);
            // maxRecord starts at 500 and goes to the service inside the same data row as the
            // other search values.
            search.dataRow().setValue("maxRecord", 500);

            // Loads the saved configuration first, then reads the request, so the data row holds
            // the submitted values before the service call.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search data row, including ym_, tb_no_, part_code_ and maxRecord, is the
            // service's input.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchPartTotal.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // Phone layout: each record becomes a chunk made of two-slot rows, ending with one
            // single-slot row.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());

                var block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString2("成本年月", "ym_"));
                block2.slot1(chunkCommonStyle.getTBLinkField("订单单号", "tb_no_", "it_"));

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                block3.slot1(chunkStyle.getRowNumber("预计生产数量", "make_num_"));

                var block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber("期初金额", "init_amount_"));
                block4.slot1(chunkStyle.getRowNumber("本期材料金额", "amount_"));

                var block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber("本期工费金额", "work_amount_"));
                block5.slot1(chunkStyle.getRowNumber("本期制费金额", "make_amount_"));

                var block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber("期末金额", "end_amount_"));
                block6.slot1(chunkStyle.getRowNumber("本期入库数量", "in_num_"));

                var block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber("本期入库金额", "in_amount_"));
                block7.slot1(chunkStyle.getRowNumber("累计入库数量", "total_num_"));

                var block8 = new VuiBlock2101(chunk);
                // finish_ is a numeric field shown through the three labels 未完成, 已完成 and 已结案.
                block8.slot0(chunkStyle.getRowNumber("结案状态", "finish_").toList("未完成", "已完成", "已结案"));
                block8.slot1(chunkStyle.getRowNumber("期初单价", "init_inup_"));

                var block9 = new VuiBlock1101(chunk);
                block9.slot0(chunkStyle.getRowNumber("入库单价", "in_inup_"));
            } else {
                // grid 版块
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                var gridStyle = grid.defaultStyle();
                var gridCommonStyle = new SsrGridStyleCommon();

                grid.addBlock(FinanceTools.getIt().sum());
                grid.addBlock(gridStyle.getString("成本年月", "ym_", 5).align(AlginEnum.center));
                // The supplier reads tb_no_ and it_ from dataOut while the grid renders, so each
                // row's link points to its own order line.
                grid.addBlock(gridCommonStyle.getCustomString("订单单号", "tb_no_", () -> FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), dataOut.getString("it_")), 10));
                grid.addBlock(gridCommonStyle.getDescSpecField(dataOut, "品名规格", "part_code_"));
                grid.addBlock(gridStyle.getString("单位", "Unit_", 3).align(AlginEnum.center));
                grid.addBlock(FinanceTools.getNumber("期初金额", "init_amount_", 5).sum());
                // The material amount links to FrmStockPartDetail and passes this form's simple
                // name as the url parameter.
                grid.addBlock(FinanceTools.getNumber("材料金额", "amount_", 5).sum().url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmStockPartDetail");
                    url.putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                // Labor, overhead and other charges all link to FrmShareChargeDetail in the same
                // way.
                grid.addBlock(FinanceTools.getNumber("工费金额", "work_amount_", 5).sum().url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmShareChargeDetail");
                    url.putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                grid.addBlock(FinanceTools.getNumber("制费金额", "make_amount_", 5).sum().url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmShareChargeDetail");
                    url.putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                grid.addBlock(FinanceTools.getNumber("其他费用金额", "other_amount_", 5).sum().url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmShareChargeDetail");
                    url.putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                // The stock-in quantity links to detailAD with the row's tb_no_, it_ and ym_,
                // which are the three values detailAD rejects when they are empty.
                grid.addBlock(FinanceTools.getNumber("入库数量", "in_num_", 5).sum().url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmOrderProductionTotal.detailAD");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    url.putParam("it", dataOut.getString("it_"));
                    url.putParam("ym", dataOut.getString("ym_"));
                    return url.getUrl();
                }));
                // Standard cost is a unit price, so unlike the amount columns around it, it gets
                // no sum.
                grid.addBlock(FinanceTools.getNumber("标准成本", "in_inup_", 5));
                grid.addBlock(FinanceTools.getNumber("入库金额", "in_amount_", 5).sum());
                grid.addBlock(FinanceTools.getNumber("期末金额", "end_amount_", 5).sum());
                grid.addBlock(FinanceTools.getNumber("累计入库数量", "total_num_", 5).sum());
                grid.addBlock(gridStyle.getNumber("结案状态", "finish_", 5).toList(List.of("未完成", "已完成", "已结案")).align(AlginEnum.center));

                // The column has no field name because its cell is built entirely by the supplier:
                // a 明细 anchor that opens FrmProcessPartTotal for the row's part code in a new
                // window.
                grid.addBlock(gridCommonStyle.getCustomString("操作", "", () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmProcessPartTotal");
                    url.putParam("partCode", dataOut.getString("part_code_"));
                    url.setTarget("_blank");
                    return String.format("<a href='%s'>明细</a>", url.getUrl());
                }, 6));
                // Gives every grid template the template-configuration icon before the grid
                // configuration is loaded.
                grid.template().forEach(t -> {
                    t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig());
                });
                grid.loadConfig(this);
            }

            // This point is reached only when the service succeeded, so svr.id() and
            // getExportKey() come from a completed search.
            var section2 = new UISheetExportUrl(toolbar);
            section2.addUrl()
                    .setSite("FrmOrderProductionTotal.exportList")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Exports by queuing a job through ExportExcelQueue with this form's name and the exportList
     * endpoint; the service and exportKey parameters come from the link built in execute.
     */
    @Override
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(
                "FrmOrderProductionTotal", "FrmOrderProductionTotal.exportList");
    }

    /**
     * Stock-in detail page for one order line in one cost month. It stops with a message as soon
     * as any of its three link parameters is empty.
     */
    public IPage detailAD() throws DataValidateException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("入库明细");
        var toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("入库明细列表");

        // Uses the buffer key FrmChargeTranBU, which is not the key execute uses, so the two pages
        // keep separate stored values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeTranBU")) {
            // Each parameter is fetched through the page together with the buffer.
            var tbNo = jspPage.getValue(buff, "tbNo");
            var it = jspPage.getValue(buff, "it");
            var ym = jspPage.getValue(buff, "ym");

            // The checks run in order, so only the first missing value is reported.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("订单单号不允许为空！");
                return jspPage;
            }

            if (Utils.isEmpty(it)) {
                jspPage.setMessage("订单单序不允许为空！");
                return jspPage;
            }

            if (Utils.isEmpty(ym)) {
                jspPage.setMessage("成本年月不允许为空！");
                return jspPage;
            }

            // Widens ym to a full month: TBDate_From is the month's first day from toMonthBof, and
            // TBDate_To is its last day from toMonthEof, turned into a FastDate.
            var current = new DataRow();
            current.setValue("TBDate_From", new FastDate(ym).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ym).toMonthEof().toFastDate());
            // TBNo_ and It_ sit in the form's data row along with the date range.
            current.setValue("TBNo_", tbNo);
            current.setValue("It_", it);

            // Unlike execute, this form is given a prepared data row rather than an empty one, so
            // the derived dates and keys are in place before loadConfig and readAll.
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmOrderProductionTotal.detailAD");
            search.dataRow(current);
            search.buffer(buff);
            search.templateId(FrmOrderProductionTotal.class.getSimpleName() + "_detailAD");
            search.strict(false);

            var style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            // Both dates are required, use the yyyy-MM-dd pattern and are fixed to the form.
            search.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getString("入库单号", "ADNo_").autofocus(true)).fixed(search);
            search.addBlock(style.getCodeName("部门查询", "DeptCode_", "showDepartmentDialog"));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The grid below is bound to this DataSet, and the row suppliers read from it.
            DataSet dataOut = new DataSet();

            // grid 版块
            var grid = new VuiGrid(jspPage.getContent());
            grid.templateId(this.getClass().getSimpleName() + "execute_grid");
            grid.dataSet(dataOut);

            var gridStyle = grid.defaultStyle();
            var gridCommonStyle = new SsrGridStyleCommon();

            grid.addBlock(FinanceTools.getIt().sum());
            grid.addBlock(gridStyle.getString("部门名称", "DeptName_", 4).align(AlginEnum.center));
            // The stock-in number links through FinanceTools using the current record's TBNo_ and
            // It_.
            grid.addBlock(gridCommonStyle.getCustomString("入库单号", "TBNo_", () -> FinanceTools.getTBNoLink(dataOut.getString("TBNo_"), dataOut.getString("It_")), 6));
            grid.addBlock(gridStyle.getDate("单据日期", "TBDate_"));
            grid.addBlock(gridCommonStyle.getDescSpecField(dataOut, "品名规格", "PartCode_"));
            grid.addBlock(gridStyle.getString("单位", "Unit_", 3).align(AlginEnum.center));
            grid.addBlock(FinanceTools.getNumber("数量", "Num_", 4).sum());
            grid.addBlock(FinanceTools.getNumber("标准成本", "InUP_", 4));
            grid.addBlock(FinanceTools.getNumber("金额", "Amount_", 4).sum());
            grid.template().forEach(t -> {
                t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig());
            });
            grid.loadConfig(this);
        }
        return jspPage;
	}

    /**
     * Passes funcId straight to the parent class's default call handling.
     */
    @Override
	public String _call(String funcId) throws Exception {
		return super.callDefault(funcId);
	}

}
