/*
 * Builds a retail sales summary for a date range that defaults to the current month, with search
 * values kept in a per-user buffer. After the search form reads the request, the chosen dates go
 * to the stock service getBEAmount. Its retail, return and profit amounts are reshaped into three
 * Name/Value rows and shown in a grid. A failed call shows the message and returns before the grid
 * and the help toolbar are added.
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
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmARManage", name = "零售销售统计", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TSchTotalBE extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchTotalBE")) {
            // 搜索条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchTotalBE");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The month-start default is set on the current record before readAll, so a submitted
            // or buffered date may replace it.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Must come after all fields are created so each one picks up its request or buffer
            // value. The dates passed to the service are read from the fields afterwards.
            search.readAll();

            // 统计零售金额、退货金额与零售毛利
            ServiceSign svr = StockServices.TAppStockInOut.getBEAmount.callLocal(this, DataRow.of(
                    "TBDate_From", fdDateFrom.getDate(),
                    "TBDate_To", fdDateTo.getDate()));
            // On failure the page returns right away, with only the message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = new DataSet();
            // All three values come from the current record of the service output. Each one
            // becomes a fixed Name/Value row.
            dataOut.append().setValue("Name", "零售金额").setValue("Value", svr.dataOut().getDouble("OutAmount_"));
            dataOut.append().setValue("Name", "退货金额").setValue("Value", svr.dataOut().getDouble("BackAmount_"));
            dataOut.append().setValue("Name", "零售毛利").setValue("Value", svr.dataOut().getDouble("Profit_"));

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "金额类别", "Name", 4);
            AbstractField col2 = new DoubleField(grid, "金额", "Value", 4);

            // On phones the grid is laid out in two lines per record: row number with category,
            // then the amount shown as a table.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
            }
            jspPage.add("grid", grid);

            // 页面帮助
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("零售统计");
        }

        return jspPage;
    }

    /**
     * Hands every function id to the default dispatch of CustomForm.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
