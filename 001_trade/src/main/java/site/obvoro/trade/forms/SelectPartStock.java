/*
 * Warehouse picker with stock: search reuses the parent warehouse query, then copies each row into
 * a new DataSet with an added Stock_ figure for the item given by the partCode filter. initColumns
 * extends the parent grid with that column.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.bo.GetStockDetail;

/**
 * 选择商品的仓别：页面脚本 showPartCodePartStockDialog 在对话框中打开本页（网址参数 partCode 为单身的商品），
 * 列出本帐套使用中的仓别及该商品在各仓的库存，点选一行时取仓别代码
 */
@Webform(module = "TOrd", name = "选择商品仓别", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class SelectPartStock extends SelectStockCW {

    @Override
    protected DataSet search(MemoryBuffer buff, String searchText) {
        // partCode is read once and used for every warehouse row below. An empty value is passed
        // through unchanged to the stock lookup.
        String partCode = getFilter(buff, "partCode");
        // The parent query already applies the active-only warehouse condition and the search
        // text.
        DataSet stockCW = super.search(buff, searchText);
        DataSet dataSet = new DataSet();
        while (stockCW.fetch()) {
            // Each row is copied into a fresh DataSet so that the extra Stock_ value can be set
            // per row.
            dataSet.append().current().copyValues(stockCW.current());
            // One stock lookup runs per warehouse, so three listed warehouses mean three calls,
            // each with the item and that row's Code_.
            dataSet.setValue("Stock_", GetStockDetail.getStockNum(this, partCode, stockCW.getString("Code_")));
        }
        return dataSet;
    }

    @Override
    protected void initColumns(DataGrid grid) {
        // The parent columns are added first, so stock appears last in the grid.
        super.initColumns(grid);
        new DoubleField(grid, "库存", "Stock_", 4);
    }

}
