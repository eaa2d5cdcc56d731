/*
 * Prints the BC49-A4 stock-versus-goods mismatch slip on TranBC22_L1_Report, with a taller page
 * and a column that computes stock minus quantity for each row.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 库存与货物不一致单（BC49-A4）：读 BC22-L1 借货单的同一份资料（TAppStockCW.GetReportData3/4），页头、合计与表尾同
 * BC22-L1，纸张改为 A4（210 x 297），件数栏改为库存与数量之差；七栏位置不变
 */
public class TranBC49_A4_Report extends TranBC22_L1_Report {

    public TranBC49_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("库存与货物不一致单");
        // Only the height changes here; the page width stays whatever the parent set.
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Seven columns with widths 2+15+3+3+3+3+10 = 39.
        pt.addColumn(new StringColumn("It_", "序", 2));
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 15).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", "数量", 3));
        pt.addColumn(new StringColumn("Unit_", "单位", 3));
        pt.addColumn(new NumberColumn("Stock_", "总库存", 3));
        // 库存减数量，负数为库存不足
        pt.addColumn(new NumberColumn("Stock_", "差异", 3) {
            @Override
            public Object getValue() {
                // Computed from the record the column is bound to for each row: Stock_ 5 and Num_
                // 8 give -3.
                return getRecord().getDouble("Stock_") - getRecord().getDouble("Num_");
            }
        });
        pt.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

}
