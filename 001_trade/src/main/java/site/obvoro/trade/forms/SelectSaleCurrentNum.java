/*
 * Lending-target picker: search builds a request row from the dialog filters and calls the
 * sales-forecast service locally. It then keeps only the returned rows whose staff code or name
 * contains the search text. The picked value is taken from SalesCode_, and the grid shows
 * forecast, available and stock figures.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.trade.TradeServices;

/**
 * 选择借调对象：页面脚本 showSaleCurrentNumDialog 在对话框中打开本页（网址参数 partCode、ym、applyCode 为调拨记录的
 * 商品、年月与申请对象，team 为 true 时按小组预测），以 TAppSaleForecast.searchSale 列出该商品当月有预售的人员及其
 * 预售量与可用量，点选一行时取人员代码与姓名
 */
@Webform(module = "TOrd", name = "选择借调对象", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectSaleCurrentNum extends CustomSelectForm {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // The three filters map onto the service's head columns PartCode_, YM_ and ApplyCode_.
        DataRow headIn = DataRow.of("PartCode_", getFilter(buff, "partCode"), "YM_", getFilter(buff, "ym"), "ApplyCode_",
                getFilter(buff, "applyCode"));
        // Only the exact text "true" sets showOther; any other value, including "TRUE" or empty,
        // leaves it unset.
        if ("true".equals(getFilter(buff, "team")))
            headIn.setValue("showOther", true);
        // callLocal runs the service in this process with the same handle, so no remote call is
        // made.
        ServiceSign svr = TradeServices.TAppSaleForecast.searchSale.callLocal(this, headIn);
        DataSet dataSet = new DataSet();
        // On failure the message is placed in the buffer under msg and an empty set is returned,
        // so the dialog shows no rows rather than stale ones.
        if (svr.isFail()) {
            buff.setValue("msg", svr.message());
            return dataSet;
        }
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            // Matching is a case-sensitive substring test on either column. An empty search text
            // keeps every row, because every string contains "". For example, "01" keeps a row
            // whose SalesCode_ is "A012".
            if (dataOut.getString("SalesCode_").contains(searchText) || dataOut.getString("SalesName_").contains(searchText))
                dataSet.append().current().copyValues(dataOut.current());
        }
        return dataSet;
    }

    @Override
    protected String getCodeField() {
        // The picked value comes from SalesCode_, since the service rows have no Code_ column.
        return "SalesCode_";
    }

    @Override
    protected void initColumns(DataGrid grid) {
        new StringField(grid, "人员代码", "SalesCode_", 4);
        new StringField(grid, "姓名", "SalesName_", 5);
        // CurForecastNum lacks the trailing underscore the other columns use; it must match the
        // service's column name exactly.
        new DoubleField(grid, "当月预售量", "CurForecastNum", 4);
        new DoubleField(grid, "可用量", "AvaiNum_", 4);
        new DoubleField(grid, "库存", "Stock_", 4);
    }

}
