/*
 * Builds a cost-change report that lists, document by document, how a part's cost unit price moved
 * as stock came in and went out, and offers a recalculation action. execute puts the ym_ and
 * part_code_ request parameters into a search row and lets the search form read the rest of the
 * request. It then calls the local searchCost service and shows its rows as cards on phones or as
 * a grid elsewhere, with totals and an Excel export link in the toolbar. calHistoryInup starts the
 * recalculation, leaves a message in a per-user memory buffer and redirects back to execute, which
 * shows that message once. While today's recalculation message group for this corporation reports
 * an unfinished status, execute shows the queue status view instead of the report.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.MessageGroupRecord;
import cn.cerc.db.queue.sqlmq.SqlmqGroup;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.cost.CostPageChange;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.queue.forms.MessageQueueView;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes the container create a new instance on each lookup, so request-bound state
 * in one form object is not shared.
 */
@Webform(module = "McTradeCost", name = "成本变动明细", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmShiftCost extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("成本变动明细");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看商品入库和出库时，成本单价的变动");
        section1.addLine("成本单价重新计算功能：计算未关账年月到当前时间");

        // The buffer is keyed by user code and this class's simple name, the same key
        // calHistoryInup writes to, so its message survives the redirect; try-with-resources
        // closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmShiftCost.class.getSimpleName())) {
            jspPage.addScriptFile("js/TFrmInitCost.js");
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                // Clearing the value after copying it to the page means the message is shown on
                // one visit only.
                buff.setValue("msg", "");
            }

            // 从参数获取
            String ym = getRequest().getParameter("ym_");
            String partCode = getRequest().getParameter("part_code_");

            DataRow current = new DataRow();
            // An absent or empty ym_ falls back to the current year-month, so the report always
            // has a period; PartCode_ is set only when a part code was given.
            current.setValue("ym_", Utils.isEmpty(ym) ? new Datetime().getYearMonth() : ym);
            if (!Utils.isEmpty(partCode))
                current.setValue("PartCode_", partCode);
            // Default row limit of 500 placed in the search row; the custom search button block is
            // built with the maxRecord field name.
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.strict(false);
            search.buffer(buff);
            search.action(FrmShiftCost.class.getSimpleName());
            search.dataRow(current);
            // The document-type field starts hidden by default, which phones keep; other clients
            // switch it to selectable display and use their own template id.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "part_code_"), "maxRecord"));
            // The pattern accepts four digits followed by two, for example 202403, and the dialog
            // offers a year-month picker.
            search.addBlock(style.getString("成本年月", "ym_").patten("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog())).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("单据编号", "TBNo_")).display(ViewDisplay.强制显示.ordinal());

            search.addBlock(style.getString("单据类别", "TB_").toMap(CostPageChange.tbMap())).display(display);

            search.loadConfig(this);
            // Runs after every block is added, so each field, including ym_ and TB_, can be filled
            // from the submitted request.
            search.readAll(getRequest(), "submit");

            // 服务队列提示
            String project = String.format("%s%s(%s)", "成本单价重新计算", new FastDate(), getCorpNo());
            Optional<MessageGroupRecord> groupRecordOpt = SqlmqGroup.getLastGroupCode(project, null);
            // Only a group that exists and whose executeStatus is false diverts the page to the
            // queue view; with no group or a true status the report is built as usual.
            if (groupRecordOpt.isPresent() && !groupRecordOpt.get().executeStatus()) {
                return MessageQueueView.showMessageGroup(this, jspPage, project, groupRecordOpt.get());
            }

            // The service gets search.dataRow(), the row after readAll, so submitted values rather
            // than only the defaults drive the query.
            ServiceSign svr = TradeServices.SvrInitCost.searchCost.callLocal(this, search.dataRow());
            // On failure the page returns with just the message: no rows, no totals, no
            // recalculation or export links.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle1 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle1.getDescSpecField(dataOut, "part_code_").hideTitle());

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(blockStyle.getRowString2("生效时间", "confirm_time_"));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(blockStyle1.getTBLinkField("单据编号", "tb_no_", "it_").row());

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString2("单据日期", "tb_date_"));
                block3.slot1(blockStyle.getRowString2("单位", "Unit_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowString2("品牌", "Brand_"));
                block4.slot1(blockStyle.getRowNumber("入库数量", "inNum_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // The lambda reads the current record of dataOut and joins Class1_ to Class3_ with
                // dashes, dropping empty trailing levels; for example Class1_ A, Class2_ B and an
                // empty Class3_ give "A-B", while a non-empty Class3_ with an empty Class2_ gives
                // "A--C".
                block5.slot0(blockStyle1.getCustomRowString("类别", "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_")))
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    else if (!Utils.isEmpty(dataOut.getString("Class2_")))
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    else
                        return String.format("%s", dataOut.getString("Class1_"));
                }));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(blockStyle.getRowNumber("出库数量", "outNum_"));
                block6.slot1(blockStyle.getRowNumber("单据单价", "inup_"));

                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(blockStyle.getRowNumber("单据金额", "BCAmount"));
                block7.slot1(blockStyle.getRowNumber("单据成本单价", "lastup_"));

                VuiBlock2101 block8 = new VuiBlock2101(chunk);
                block8.slot0(blockStyle.getRowNumber("单据成本金额", "amount_"));
                block8.slot1(blockStyle.getRowNumber("成本金额", "cost_amount_"));


                VuiBlock2101 block9 = new VuiBlock2101(chunk);
                // The cost unit price is wrapped in a span coloured by the row's color field, the
                // same rendering the grid uses below.
                block9.slot0(blockStyle1.getCustomRowString("成本单价", "costup_", () -> String.format("<span style=\"color:%s;padding:0px\">%s</span>", dataOut.getString("color"), dataOut.getDouble("costup_"))));
                block9.slot1(blockStyle.getRowNumber("当前库存", "cost_stock_"));

            } else {

                // The grid is created on the same service result, so the totals loop below runs
                // over exactly the rows displayed.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                DateField dateCol = new DateField(grid, "单据日期", "tb_date_");
                dateCol.setWidth(10);

                new StringField(grid, "摘要", "subject_", 6);
                TBLinkField tbNoCol = new TBLinkField(grid, "单据编号", "tb_no_", "it_");
                tbNoCol.setWidth(10);
                DescSpecField descCol = new DescSpecField(grid, "品名规格", "part_code_");
                descCol.setWidth(22);
                new StringField(grid, "单位", "Unit_", 5);
                new DoubleField(grid, "入库数量", "inNum_", 5);
                new DoubleField(grid, "入库成本", "inCost_", 5);
                new DoubleField(grid, "入库金额", "inAmount_", 5);
                new DoubleField(grid, "出库数量", "outNum_", 5);
                new DoubleField(grid, "出库成本", "outCost_", 5);
                new DoubleField(grid, "出库金额", "outAmount_", 5);
                new DoubleField(grid, "库存数量", "cost_stock_", 5);
                new DoubleField(grid, "成本金额", "cost_amount_", 5);
                DoubleField costupCol = new DoubleField(grid, "成本单价", "costup_", 5);
                // A custom text renderer replaces the plain number so each row's cost price shows
                // in that row's color value.
                costupCol.createText((record, html) -> {
                    html.println("<span style=\"color:%s;padding:0px\">%s</span>", record.getString("color"), record.getDouble("costup_"));
                });
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The link calls calHistoryInup from the script file added earlier, passing the route
            // of this form's calHistoryInup method.
            section2.addUrl().setName("成本单价重新计算").setSite("javascript:calHistoryInup('FrmShiftCost.calHistoryInup')");

            // 统计入库和出库信息
            double sumInNum = 0, sumOutNum = 0, sumInAmount = 0, sumOutAmount = 0;
            // Rewinds the cursor so the fetch loop visits every row from the start, whatever
            // position rendering left it at.
            dataOut.first();
            while (dataOut.fetch()) {
                // A row counts as inbound only when inNum_ is positive; any other row, including
                // one with zero inNum_, adds to the outbound sums. For example, rows (inNum_ 3,
                // inAmount_ 30) and (inNum_ 0, outNum_ 2, outAmount_ 18) give inbound 3/30 and
                // outbound 2/18.
                if (dataOut.getDouble("inNum_") > 0) {
                    sumInNum += dataOut.getDouble("inNum_");
                    sumInAmount += dataOut.getDouble("inAmount_");
                } else {
                    sumOutNum += dataOut.getDouble("outNum_");
                    sumOutAmount += dataOut.getDouble("outAmount_");
                }
            }


            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption("数据合计");
            new StrongItem(new UIComponent(section)).setName("入库数量").setValue(sumInNum);
            new StrongItem(new UIComponent(section)).setName("入库金额").setValue(sumInAmount);
            new StrongItem(new UIComponent(section)).setName("出库数量").setValue(sumOutNum);
            new StrongItem(new UIComponent(section)).setName("出库金额").setValue(sumOutAmount);
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and export key of this search call, tying the
            // export to the same query the page showed.
            section3.addUrl().setSite("FrmShiftCost.exportList")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            return jspPage;
        }
    }

    /**
     * Hands the export to ExportExcelQueue with this form's name and its own route.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmShiftCost.class.getSimpleName(), "FrmShiftCost.exportList");
    }

    /**
     * The service outcome is not shown directly; the message is stored for execute to display
     * after the redirect, whether it is the failure text or the warning not to confirm documents
     * during recalculation.
     */
    public IPage calHistoryInup() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmShiftCost.class.getSimpleName())) {
            ServiceSign svr = TradeServices.SvrInitCost.calHistoryInup.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "正在回算历史成本单价，回算期间请不要生效单据，以免回算的数据有误！");
            }
            // Redirecting to execute reloads the report, which shows the queue view instead if the
            // started recalculation group is still unfinished.
            return new RedirectPage(this, FrmShiftCost.class.getSimpleName());
        }
    }

    /**
     * Dispatch by function id is left to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
