/*
 * Builds a sales ranking report of customers. A search form takes a salesperson and a date range,
 * which defaults to the current month, and its values are passed to the trade service
 * search_CusHistory_Detail. The returned rows are sorted by sales amount, largest first, and shown
 * in a grid. The toolbar gets help text, totals of amount, cost and profit, and an export link
 * that carries the service id and export key. export() later hands that link's request to
 * ExportExcelQueue.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TRetail", name = "销售排行榜", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCusHistoryTotal extends CustomForm {
    @Override
    public IPage execute() {
        // 页面定义
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("销售排行榜");

        UIToolbar toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("销售排行榜");

        // The buffer is keyed by the user code and this form's name, so each user has separate
        // search state; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCusHistoryTotal")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // These are only defaults for the search row: a request made on any day of a month
            // gives that month's first and last day, and values submitted in the form are read
            // over them by readAll.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.action("TSchCusHistoryTotal").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName("业务人员", "SalesCode_", DialogConfig.showUserDialog())
            ));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            var svr = TradeServices.TAppTranB1H.search_CusHistory_Detail.callLocal(this, search.dataRow());
            // On failure the page carries only the service message, with no grid, totals or export
            // link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Sorting on Amount_ descending is what makes this a ranking: a customer with 5000 in
            // sales is listed above one with 1200.
            dataOut.setSort("Amount_ DESC");
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "客户区域", "SalesArea_", 6);
            StringField col3 = new StringField(grid, "负责人", "Contact_", 6);
            StringField col4 = new StringField(grid, "电话", "Tel1_", 6);
            StringField col5 = new StringField(grid, "手机", "Mobile_", 6);
            DoubleField col6 = new DoubleField(grid, "销售总额", "Amount_", 6);
            DoubleField col7 = new DoubleField(grid, "成本", "CostAmount_", 6);
            DoubleField col8 = new DoubleField(grid, "毛利", "Profit_", 6);
            DoubleField col9 = new DoubleField(grid, "毛利率", "ProfitRate_", 6);
            // Only phone clients get the stacked line layout and the empty-data notice; other
            // clients get no addLine layout from this method.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    // 无数据时显示空数据提示
                    new UINoData(jspPage.getContent());
                }

                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);

            }

            // 统计信息
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            // The totals are summed over every row of dataOut. For example, rows with Amount_ 100
            // and 50 show 总金额 150, and cost and profit are summed the same way.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName("总金额").setValue(sum.getDouble("Amount_"));
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            new StrongItem(section2).setName("毛利").setValue(sum.getDouble("Profit_"));

            var section3 = new UISheetExportUrl(toolbar);
            var url = section3.addUrl();
            url.setName("导出到文件");
            url.setSite("TSchCusHistoryTotal.export");
            // The service id and export key let the later export request refer to this search
            // result instead of repeating the query parameters.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared right after it is shown, so a value left under "msg" appears
            // on one page load only.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // The export uses this form's name and the export site name, matching the link built in
        // execute().
        return new ExportExcelQueue(this).export("TSchCusHistoryTotal", "TSchCusHistoryTotal.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is passed to the default dispatcher.
        return super.callDefault(funcId);
    }
}
