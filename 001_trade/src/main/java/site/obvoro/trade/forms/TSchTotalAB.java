/*
 * Shows purchase totals for a date range. A buffered date-range form is read from the request, and
 * only its two dates are sent to getABAmount. Seven amount fields from the result are turned into
 * a two-column Name/Value dataset of seven rows in a fixed order. That dataset is shown in a grid.
 * The toolbar links to the daily business analysis and the purchase statement.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TPur", name = "进货统计", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class TSchTotalAB extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // Adds a left header link to the TSchTotalBC form.
        header.addLeftMenu("TSchTotalBC", "每日营业分析");
        header.setPageTitle("进货统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("进货统计");

        new UISheetUrl(toolbar).addUrl().setName("采购对账单").setSite("TFrmCheckAP");

        // The buffer is keyed by user code and form name and is closed on every return, including
        // the early one after a failed call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchTotalAB")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchTotalAB").buffer(buff).dataRow(new DataRow()).strict(false);

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 日期范围
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}")));
            // The default range is the whole current month, first day to last day, stored as dates
            // without time. Both are written before readAll runs.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Only TBDate_From and TBDate_To are read from the form row and sent, each through
            // getFastDate.
            ServiceSign svr = FinanceServices.TAppPurchaseAnalyse.getABAmount.callLocal(this,
                    DataRow.of("TBDate_From", search.dataRow().getFastDate("TBDate_From"), "TBDate_To",
                            search.dataRow().getFastDate("TBDate_To")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Each appended row pairs a fixed label with one amount field read from the result's
            // current row. The grid therefore always has these seven rows in this order, whatever
            // the service returns.
            DataSet dataSet = new DataSet();
            // 加载进货
            dataSet.append().setValue("Name", "进货金额").setValue("Value", dataOut.getDouble("InAmount_"));
            // 加载退货
            dataSet.append().setValue("Name", "退回金额").setValue("Value", dataOut.getDouble("ReturnAmount_"));
            // 加载现金付款
            dataSet.append().setValue("Name", "现金付款").setValue("Value", dataOut.getDouble("CashAmount_"));
            // 加载应付增加
            dataSet.append().setValue("Name", "应付增加").setValue("Value", dataOut.getDouble("RAAmount_"));
            // 加载应付减少
            dataSet.append().setValue("Name", "应付减少").setValue("Value", dataOut.getDouble("RBAmount_"));
            // 加载付款金额
            dataSet.append().setValue("Name", "付款金额").setValue("Value", dataOut.getDouble("APAmount_"));
            // 加载未付金额
            dataSet.append().setValue("Name", "未付金额").setValue("Value", dataOut.getDouble("NotPayAmount_"));

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataSet);
            grid.setId("grid");

            ItField it = new ItField(grid);
            // Narrow index column, followed by two wide columns for the label and the amount.
            it.setWidth(1);
            StringField col1 = new StringField(grid, "类别", "Name", 13);
            DoubleField col2 = new DoubleField(grid, "金额", "Value", 13);

            // Phone clients get a two-line layout per row. Other clients keep the columns as
            // created above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
