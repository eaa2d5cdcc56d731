/*
 * Web form that lists stock cost detail records for one cost year-month and lets the user start a
 * cost calculation. execute builds a search form, fills a data row from defaults and the request,
 * and passes that row to the detail search service. It then renders the result as mobile chunk
 * blocks or a desktop grid and totals incoming and outgoing quantities and amounts in a footer.
 * costCalculate and execute share a per-user memory buffer keyed by user code and class name.
 * costCalculate writes a status message there and redirects, and the next execute shows that
 * message once and then clears it. exportList queues an Excel export, using the service id and
 * export key carried on the toolbar link.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.cost.CostPageChange;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

// 存货成本明细表
@Webform(module = "McProduceCost", name = "存货成本明细表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-11-10")
public class FrmStockCostDetail extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // Help lines explain that costs are computed for the configured stock cost year-month.
        section1.addLine("查看存货成本明细记录");
        section1.addLine("成本计算按照设置的存货成本年月进行计算");
        // The buffer key matches the one in costCalculate, so a message written there is read near
        // the end of this block; try-with-resources closes the buffer on every exit path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockCostDetail.class.getSimpleName())) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            DataRow current = new DataRow();
            // The default cost year-month is one month before the current month, so the first load
            // shows the last completed month.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // The default limit of 500 records goes to the service inside the same row, together
            // with the search filters.
            current.setValue("maxRecord", 500);

            // 搜索窗口
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmStockCostDetail.class.getSimpleName());
            search.dataRow(current);
            // On phones the optional filters start hidden; on desktop they switch to selectable
            // display, while the year-month block below is always forced visible.
            int display = ViewDisplay.默认隐藏.ordinal();

            // The template id gets a _pc suffix on desktop, so phone and desktop keep separate
            // search templates.
            search.templateId(FrmStockCostDetail.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmStockCostDetail.class.getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString("商品搜索", "part_code_"), "maxRecord"));

            // The year-month must be six digits (yyyyMM) and is required; a dialog helps the user
            // pick it.
            search.addBlock(style.getString("成本年月", "ym_")
                            .patten("\\d{4}\\d{2}")
                            .placeholder("yyyyMM")
                            .dialog(DialogConfig.showYMDialog())
                            .required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("单据编号", "tb_no_"))
                    .display(display);
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .readonly(true))
                    .display(display);
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .readonly(true))
                    .display(display);

            // LinkedHashMap keeps the order from getAllCW, so the empty-code "all warehouses"
            // entry stays first in the dropdown.
            Map<String, String> cwCodeMap = new LinkedHashMap<>();
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder list : CWCode_list) {
                cwCodeMap.put(list.getCode(), list.getName());
            }
            search.addBlock(style.getString("仓别查询", "cw_code_")
                            .toMap(cwCodeMap))
                    .display(display);
            search.addBlock(style.getString("单据类别", "tb_")
                            .toMap(CostPageChange.tbMap()))
                    .display(display);
            // Configuration is loaded only after every block is added, and readAll then copies the
            // submitted request values over the defaults in current.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // The service receives the whole current row (filters, ym_, maxRecord); on failure the
            // page returns with its message and skips the export link, the layout and the totals.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 工具栏
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export link carries this call's service id and export key, so the export can
            // refer to this same search.
            section.addUrl()
                    .setSite("FrmStockCostDetail.exportList").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // Phone clients get stacked label/value blocks built from dataOut; other clients get
            // the column grid in the else branch.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                // 序号+品名规格
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());

                // 单据编号
                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkCommonStyle.getTBLinkField("单据编号：", "tb_no_", "it_"));

                // 成本年月+单位
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("成本年月", "ym_"));
                block3.slot1(chunkStyle.getRowString2("单位", "Unit_"));

                // 品牌
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("品牌", "Brand_"));

                // 类别
                var block5 = new VuiBlock1101(chunk);
                // The category text joins the class levels with hyphens, stopping at the deepest
                // non-empty level: Class1_ A, Class2_ B and an empty Class3_ give "A-B". Only
                // Class1_ is shown when Class2_ and Class3_ are both empty.
                block5.slot0(chunkCommonStyle.getCustomRowString("类别", "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }));

                // 仓别+入库数量
                var block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowString2("仓别", "cw_code_"));
                block6.slot1(chunkStyle.getRowNumber("入库数量", "inNum_"));

                // 出库数量+成本单价
                var block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber("出库数量", "outNum_"));
                block7.slot1(chunkStyle.getRowNumber("成本单价", "cost_inup_"));

                // 成本金额
                var block8 = new VuiBlock1101(chunk);
                block8.slot0(chunkStyle.getRowNumber("成本金额", "cost_amount_"));
            } else {
                // grid
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序号
                new ItField(grid);
                // 商品编号
                new StringField(grid, "商品编号", "part_code_");
                // 月份
                var col1 = new StringField(grid, "成本年月", "ym_", 3);
                col1.setAlign("center");
                // 单据编号
                new TBLinkField(grid, "单据编号", "tb_no_", "it_");
                // 品牌
                new StringField(grid, "品牌", "Brand_", 5);
                // 类别
                var col5 = new StringField(grid, "类别", "class", 6);
                // Same category rule as the phone layout, read from the row being rendered: levels
                // A, B, C print "A-B-C".
                col5.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("Class3_"))) {
                        html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"),
                                record.getString("Class3_"));
                    } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                        html.print("%s-%s", record.getString("Class1_"),
                                record.getString("Class2_"));
                    } else {
                        html.print("%s", record.getString("Class1_"));
                    }
                });
                // 品名规格
                new DescSpecField(grid, "品名规格", "part_code_");
                // 单位
                var col3 = new StringField(grid, "单位", "Unit_", 3);
                col3.setAlign("center");
                // 仓别
                new StringField(grid, "仓别", "cw_code_", 4);
                // 入库数量
                new DoubleField(grid, "入库数量", "inNum_", 5);
                // 出库数量
                new DoubleField(grid, "出库数量", "outNum_", 5);
                // 成本单价
                new DoubleField(grid, "成本单价", "cost_inup_", 5);
                // 成本金额
                new DoubleField(grid, "成本金额", "cost_amount_", 5);
            }

            // 合计
            double sumInNum = 0, sumOutNum = 0, sumInAmount = 0, sumOutAmount = 0;
            // The cursor is reset here because rendering setup may have moved it, and the totals
            // must cover every row.
            dataOut.first();
            while (dataOut.fetch()) {
                // A row counts as incoming only when inNum_ is positive; any other row adds its
                // outNum_ and cost_amount_ to the outgoing totals. For example, inNum_ 10 with
                // cost_amount_ 50 adds 10 and 50 to the in totals, while inNum_ 0, outNum_ 4,
                // cost_amount_ 20 adds 4 and 20 to the out totals.
                if (dataOut.getDouble("inNum_") > 0) {
                    sumInNum += dataOut.getDouble("inNum_");
                    sumInAmount += dataOut.getDouble("cost_amount_");
                } else {
                    sumOutNum += dataOut.getDouble("outNum_");
                    sumOutAmount += dataOut.getDouble("cost_amount_");
                }
            }
            // 最底部合计栏
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(new UIComponent(section2)).setName("入库数量").setValue(sumInNum);
            new StrongItem(new UIComponent(section2)).setName("出库数量").setValue(sumOutNum);
            new StrongItem(new UIComponent(section2)).setName("入库金额").setValue(sumInAmount);
            new StrongItem(new UIComponent(section2)).setName("出库金额").setValue(sumOutAmount);

            // This message comes from costCalculate through the shared buffer; it is cleared after
            // being shown so reloads do not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The class name and this route are handed to the export queue, which produces the Excel file.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmStockCostDetail.class.getSimpleName(), "FrmStockCostDetail.exportList");
    }

    /**
     * costCalculate reports through the buffer instead of rendering, and every path redirects to
     * the main page so execute can show the result.
     */
    public IPage costCalculate() {
        String ym = getRequest().getParameter("ym");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStockCostDetail.class.getSimpleName())) {
            // An empty ym stops here with a message, and the calculation service is never called.
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "成本计算年月不允许为空");
                return new RedirectPage(this, FrmStockCostDetail.class.getSimpleName());
            }

            // isTask is passed as false with the year-month; the service is only asked to start,
            // so success means "in progress" rather than finished.
            ServiceSign svr = TradeServices.SvrStockInitCost.costCalculate.callLocal(this, DataRow.of("ym_", ym, "isTask", false));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "系统正在进行成本计算，处理完成后发送消息告诉您");
            }
            return new RedirectPage(this, FrmStockCostDetail.class.getSimpleName());
        }
    }

    /**
     * getAllCW builds the warehouse choices, with a first entry whose empty code stands for all
     * warehouses.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
        items.add(item);

        // 查询所有的仓别
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        // A failure here throws WorkingException, which leaves execute before any search runs.
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            // Each warehouse uses CWCode_ as both its code and its display name.
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // Only rows with an empty CWCode_ get the selected flag, and for those it is always
            // true.
            if ("".equals(ds.getString("CWCode_")))
                item.setSelected("".equals(item.getCode()));
            items.add(item);
        }

        return items;
    }


    /**
     * Function ids go straight to the default dispatcher.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
