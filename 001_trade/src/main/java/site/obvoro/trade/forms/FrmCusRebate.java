/*
 * Builds the per-order customer rebate report for one year-month and lets users keep a remark on
 * each order. execute draws a search form tied to a per-user memory buffer, calls the SvrCusRebate
 * search service and renders a grid in which each order has a second, editable remark line.
 * compute queues an asynchronous recalculation for the year-month held in that same buffer and
 * leaves a message there, which execute shows once and then clears. save receives the edited rows
 * as JSON from the page script and forwards order numbers and remarks to the save service, while
 * detail and export serve an order's line items and an Excel export of the search result.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "客户返点统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmCusRebate extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 使用说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("按年月查询返点客户每张单扣点情况以及进行备注");

        // 底部按钮
        var footer = jspPage.getFooter();
        footer.addButton("重新计算", "FrmCusRebate.compute");
        footer.addButton("保存", "javascript:updateData('FrmCusRebate.save')");

        // The buffer key must stay "FrmCusRebate": compute opens the same buffer to read YM_ and
        // to write the msg that this method displays at the end.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusRebate");) {
            jspPage.addScriptFile("js/ord/commission/FrmYearRebate.js");

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmCusRebate").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // On phones the status and customer-type filters start hidden; other clients get them
            // as selectable blocks and a separate "_pc" template id, so saved layouts are kept
            // apart by device.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(
                    style.getCodeName("客户搜索", "CusCode_", new String[]{DialogConfig.showCusDialog()})
                            .placeholder("请点击获取客户"));
            // The query month must be six digits, year then month, and is required, because both
            // the search and the recalculation work on whole months.
            search.addBlock(style.getString("查询年月", "YM_").patten("\\d{4}\\d{2}") //
                    .placeholder("yyyyMM") //
                    .dialog(new String[]{DialogConfig.showYMDialog()}).required(true));
            // Gives the required month a default of the current year-month, so a first visit can
            // run a valid query.
            search.dataRow().setValue("YM_", new FastDate().getYearMonth());

            // The status filter reuses the Remark_ field name: an empty value means all orders,
            // "1" means already deducted and "2" means not deducted.
            search.addBlock(style.getString("状态", "Remark_").toMap("", "所有") //
                    .toMap("1", "已扣点") //
                    .toMap("2", "未扣点")).display(display);
            search.addBlock(
                    style.getString("客户类别", "CusType_") //
            ).display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 获取数据
            var svr = TradeServices.SvrCusRebate.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 样式定义
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            var col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            col1.setShortName("");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            var col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            var col7 = new StringField(grid, "客户类别", "CusType_", 4);
            var col4 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
            var col5 = new DoubleField(grid, "金额", "TOriAmount_");
            var col6 = new DoubleField(grid, "扣点金额", "RebateAmount_");

            // 自定义菜单
            var opera = new OperaField(grid);
            // The operation column links to detail with tbNo, which detail reads back under its
            // own buffer key.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmCusRebate.detail");
                url.putParam("tbNo", ds.getString("TBNo_"));
            });

            var opera2 = new OperaField(grid, "备注", 3);
            opera2.setValue("备注");
            opera2.createUrl((ds, url) -> {
                url.setSite(
                        String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });

            AbstractGridLine remarkLine = grid.getLine(1);
            new StringField(remarkLine, "", "blank_");
            var colMark = new StringField(remarkLine, "备注", "Remark_", 2);
            colMark.setReadonly(false);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(colMark);
            } else {
                // On desktop the callback hides the line being output when its record's Remark_ is
                // empty, so only orders that already carry a remark show it before the 备注 button
                // is used.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
                // The remark cell spans every master column except the first, which the blank_
                // spacer occupies; with 10 master fields it spans 9.
                remarkLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export link carries the search service id and its export key, so the export job
            // refers to the search that produced this page.
            exportSection.addUrl().setSite("FrmCusRebate.export").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // msg is written by compute before it redirects here; clearing it right after display
            // makes the notice appear only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 重新计算
     */
    public IPage compute() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusRebate");) {
            // Uses the month last searched in execute, falling back to the current year-month when
            // the user has never searched.
            String value = buff.getString("YM_");
            if (Utils.isEmpty(value)) {
                value = new Datetime().getYearMonth();
            }

            // The recalculation runs as a queued task, so this request returns at once and the
            // result appears in message management under the given subject.
            AsyncService svr = new AsyncService(this);
            svr.setSign(TradeServices.SvrTaskCusRebate.execute);
            svr.dataIn().head().setValue("YM_", value);
            svr.setSubject("客户返点统计" + value);
            svr.exec();
            buff.setValue("msg", "您的重新计算请求已发送至服务器，可在消息管理查看执行结果，谢谢！");

            // Redirecting back to the report means a page refresh reloads the report instead of
            // sending the recalculation request again.
            return new RedirectPage(this, "FrmCusRebate");
        }
    }

    public void save() throws IOException {
        ResultMessage result = new ResultMessage();

        // "data" is a JSON DataSet posted by the page script; an empty set means nothing was
        // edited and the service is not called.
        String val = getRequest().getParameter("data");

        var dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        // Only TBNo_ and Remark_ are copied into the service input, so the other grid columns in
        // the posted JSON never reach the save service.
        var dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), new String[]{"TBNo_", "Remark_"});
        }

        var svr = TradeServices.SvrCusRebate.save.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        // The outcome is written straight into the response body for the calling script, which is
        // why save returns no page.
        getResponse().getWriter().print(result);
    }

    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("明细");

        // 顶部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询客户销售明细");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCusRebate.detail");) {

            // tbNo arrives from the link built in execute's operation column and is kept under
            // this method's own buffer key.
            String tbNo = jspPage.getValue(buff, "tbNo");
            section.addLine("单据编号：%s", tbNo);

            DataRow headIn = DataRow.of("TBNo_", tbNo);
            var svr = TradeServices.SvrCusRebate.detail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 样式定义
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            var it = new StringField(grid, "序", "It_", 3);
            var col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            var col4 = new StringField(grid, "单位", "Unit_", 3);
            var col5 = new DoubleField(grid, "数量", "Num_");
            var col6 = new DoubleField(grid, "单价", "OriUP_");

            var col7 = new DoubleField(grid, "金额", "OriAmount_");
            var col8 = new DoubleField(grid, "扣点金额", "RebateAmount_");

            // Phone clients get a stacked layout; other clients use the grid's default column
            // layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // Totals OriAmount_ and RebateAmount_ over every row the service returned and shows
            // both sums in the toolbar.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_", "RebateAmount_").run();

            UISheetLine sumSection = new UISheetLine(toolbar);
            sumSection.setCaption("数据合计");
            new StrongItem(sumSection).setName("销售金额")
                    .setValue(sum.getDouble("OriAmount_"));
            new StrongItem(sumSection).setName("扣点金额")
                    .setValue(sum.getDouble("RebateAmount_"));
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue under this form's name, with "FrmCusRebate.export"
        // as the target of the generated file.
        return new ExportExcelQueue(this).export("FrmCusRebate", "FrmCusRebate.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Requests for named functions such as compute, save, detail and export are dispatched
        // through the default handler.
        return super.callDefault(funcId);
    }
}
