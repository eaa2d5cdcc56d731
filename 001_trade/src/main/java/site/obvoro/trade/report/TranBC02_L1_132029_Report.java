/*
 * Variant of TranBC02_L1_Report that keeps its file name, paper, head, sum row and foot, and
 * replaces only the columns. The part code is dropped, and a 件数 column from Num1_ and an
 * order-number column are added.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 送货单（BC02-L1）132029 版：同 BC02-L1，不印商品编号，改印件数与订单号
 */
public class TranBC02_L1_132029_Report extends TranBC02_L1_Report {

    public TranBC02_L1_132029_Report(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths total 2+16+3+3+3+3+3+6+6 = 45. The inherited sum row finds 数量 at index 2, so 汇总
        // spans two cells and the totals land under 数量, 件数 and 金额.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num1_", "件数", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("OrdNo_", "订单号", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("center"));
    }

}
