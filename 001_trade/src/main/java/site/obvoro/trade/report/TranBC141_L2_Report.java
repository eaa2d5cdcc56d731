/*
 * Prints the BC141-L2 customer-reviewed outbound slip; page setup, header, totals and footer come
 * from TranBC139_L2_Report, and this class supplies its own file name and a column list that shows
 * Discount_.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 客审出库单（BC141-L2）：纸张、页头、合计与表尾同 BC139-L2（216 x 139），零售价栏改为折扣栏
 */
public class TranBC141_L2_Report extends TranBC139_L2_Report {

    public TranBC141_L2_Report(HttpServletResponse response) {
        super(response);
        // Called after super(response), so the inherited template carries this name instead.
        this.getTemplate().setFileName("客审出库单");
    }

    /**
     * 九栏，与 BC139-L2 相同位置：合计行的数量与金额仍落在数量与金额栏下
     */
    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Widths 2+8+6+3+3+3+3+3+14 = 45; Discount_ sits between the unit price and the amount.
        printTemplate.addColumn(new StringColumn("It_", "序", 2));
        printTemplate.addColumn(new StringColumn("Desc_", "品名", 8).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Spec_", "规格", 6).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Unit_", "单位", 3));
        printTemplate.addColumn(new NumberColumn("Num_", "数量", 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", "单价", 3));
        printTemplate.addColumn(new NumberColumn("Discount_", "折扣", 3));
        printTemplate.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        printTemplate.addColumn(new StringColumn("Remark_", "备注", 14).setAlign("left"));
    }

}
