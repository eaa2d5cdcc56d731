/*
 * Lists, for one cost month, how processing and manufacturing costs are spread over production
 * report lines. It lets the user edit the apportion points and save them, rerun the import for a
 * month, and export the list to Excel. execute keeps the user's search values in a per-user
 * MemoryBuffer and passes the form row to the searchProcessDetail service. It then shows the
 * result as a grid with totals, plus footer buttons that lead to importProcess and saveData.
 * importProcess leaves its outcome under "msg" in that same buffer and redirects back, and execute
 * shows and clears that message on the next render.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "McProduceCost", name = "制费分摊明细表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmStockProcessDetail extends CustomForm {

    /**
     * Builds the search form, queries the service, then draws the grid, footer buttons, totals and
     * export link. If the query fails, it returns early with only the error message.
     */
    @Override
    public IPage execute() throws Exception {
        final UICustomPage jspPage = new UICustomPage(this);
        final UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看制费的分摊明细记录，维护分摊点数。");
        section1.addLine("明细工费成本=分摊点数*总工费登记表的工费率");
        section1.addLine("明细制费成本=分摊点数*总工费登记表的制造费用率");

        // The buffer key is the user code plus this class's simple name, the same key
        // importProcess uses, so the message it writes is read at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmStockProcessDetail.class.getSimpleName())) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            DataRow current = new DataRow();
            // The default cost month is one month before the current date, as yyyyMM, used when
            // the request supplies no month.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // The default row limit of 500 belongs to the custom search button built below.
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(current);
            search.action(FrmStockProcessDetail.class.getSimpleName());
            // 手机上查询条件默认隐藏，在电脑上为可选择显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The part-code search box and the maxRecord limit are combined into one search button
            // block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "part_code_"), "maxRecord"));
            // The pattern accepts six digits, four for the year and two for the month, matching
            // the yyyyMM placeholder.
            search.addBlock(style.getString("成本年月", "ym_")
                    .patten("\\d{4}\\d{2}").placeholder("yyyyMM")
                    .dialog(DialogConfig.showYMDialog())
            ).display(ViewDisplay.强制显示.ordinal());

            search.addBlock(style.getString("单据编号", "tb_no_")).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName("部门查询", "dept_code_", "showDepartmentDialog").readonly(true)).display(display);
            Map<String, String> workTypeMap = new LinkedHashMap<>();
            // The empty key stands for all categories, and the keys 0, 1 and 2 are the WorkType_
            // codes.
            workTypeMap.put("", "所有类别");
            workTypeMap.put("0", "初始登记");
            workTypeMap.put("1", "制程移转");
            workTypeMap.put("2", "最终制程");
            search.addBlock(style.getString("类别", "WorkType_").toMap(workTypeMap))
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The service gets search.dataRow(), so it must run after readAll has loaded the
            // request into the form.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchProcessDetail.callLocal(this, search.dataRow());
            // On failure the page carries only the message, with no grid, footer buttons, totals
            // or export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            new StringField(grid, "商品编号", "part_code_");

            StringField col1 = new StringField(grid, "成本年月", "ym_", 3);
            col1.setAlign("center");

            // The report number link also takes the line number from it_, and the order link takes
            // it from ord_it_.
            TBLinkField col2 = new TBLinkField(grid, "报工单号", "tb_no_", "it_");
            TBLinkField col3 = new TBLinkField(grid, "订单单号", "ord_no_", "ord_it_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "part_code_");
            StringField col5 = new StringField(grid, "单位", "unit_", 3);
            col5.setAlign("center");
            StringField col6 = new StringField(grid, "部门名称", "dept_name_", 5);
            col6.setAlign("center");

            RadioField col7 = new RadioField(grid, "类别", "WorkType_", 5);
            // The labels are added in the same order as the codes 0, 1 and 2 in the search map
            // above.
            col7.add("初始登记", "制程移转", "最终制程");

            DoubleField col8 = new DoubleField(grid, "报工数量", "num_", 5);

            DoubleField col9 = new DoubleField(grid, "分摊点数", "share_num_", 5);
            // Only the apportion points column is editable, and saveData sends only this column
            // back with the keys ym_ and tb_no_, the line number joined to tb_no_ as "tbNo-it".
            col9.setReadonly(false);

            DoubleField col10 = new DoubleField(grid, "工费", "work_amount_", 5);
            DoubleField col11 = new DoubleField(grid, "制费", "make_amount_", 5);

            // Only phones get this two-column line layout. On a computer the columns stay in the
            // order they were created.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            // The reimport link passes the month held in current as ym, which importProcess
            // rejects when empty.
            String url = UrlRecord.builder("FrmStockProcessDetail.importProcess")
                    .put("ym", current.getString("ym_")).build().getUrl();
            footer.addButton("重新导入", url);
            // The save button calls the page script's updateData with this form's saveData
            // function id.
            footer.addButton("保存", "javascript:updateData('" + FrmStockProcessDetail.class.getSimpleName() + ".saveData'" + ")");

            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption("数据合计");
            // Totals are summed over every row of dataOut. For example, two rows with share_num_
            // 1.5 and 2.5 give a points total of 4.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("num_", "share_num_", "work_amount_", "make_amount_").run();

            new StrongItem(section4).setName("报工数合计").setValue(sum.getDouble("num_"));
            new StrongItem(section4).setName("分摊数合计").setValue(sum.getDouble("share_num_"));
            new StrongItem(section4).setName("工费合计").setValue(sum.getDouble("work_amount_"));
            new StrongItem(section4).setName("制费合计").setValue(sum.getDouble("make_amount_"));

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The service id and export key let exportList produce the same result set as the one
            // on screen.
            section2.addUrl()
                    .setSite("FrmStockProcessDetail.exportList")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            // A message left by importProcess is shown once and then cleared, so a later refresh
            // does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, keyed by this class's name and the export URL.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmStockProcessDetail.class.getSimpleName(),
                "FrmStockProcessDetail.exportList");
    }

    /**
     * Starts a reimport for the month given in the ym parameter and always redirects back to the
     * list, reporting through the buffered message.
     */
    public IPage importProcess() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmStockProcessDetail.class.getSimpleName())) {
            // 导入成本年月
            final String ym = getRequest().getParameter("ym");
            // With no month, nothing is imported and the user just sees the message.
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "成本计算年月不允许为空");
                return new RedirectPage(this, FrmStockProcessDetail.class.getSimpleName());
            }

            // Success here only means the import was started. The message says the outcome will
            // arrive later as a notice.
            ServiceSign svr = TradeServices.SvrStockInitCost.importProcess.callLocal(this, DataRow.of("ym_", ym));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "后台正在导入数据，完成后将会发送消息提醒您导入完成！");
            }
            return new RedirectPage(this, FrmStockProcessDetail.class.getSimpleName());
        }
    }

    /**
     * Answers the page script's save call by printing a ResultMessage as the response body.
     */
    public void saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        // When the posted data has no rows, the reply carries only the message and no success
        // result.
        if (dataSet.eof()) {
            rm.setMessage("没有需要保存的数据");
            getResponse().getWriter().print(rm);
            return;
        }

        DataSet ds = new DataSet();
        // Each posted row becomes one outgoing row. For example, tb_no_ "AB01" with it_ 3 becomes
        // "AB01-3".
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("ym_", dataSet.getString("ym_"));
            ds.setValue("tb_no_", dataSet.getString("tb_no_") + "-" + dataSet.getInt("it_"));
            ds.setValue("share_num_", dataSet.getString("share_num_"));
        }
        // All edited rows go to modifyProcessDetail in one call.
        ServiceSign svr = TradeServices.SvrStockInitCost.modifyProcessDetail.callLocal(this, ds);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else
            rm.setMessage(svr.dataOut().message());

        getResponse().getWriter().print(rm);
        return;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands the function id to callDefault, which is how exportList, importProcess and
        // saveData can be reached by name.
        return super.callDefault(funcId);
    }

}
