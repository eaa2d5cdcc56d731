/*
 * Same sales slip as TranBC131_L2_Report without 单价 and 金额. The freed width goes to 品名, 规格 and 备注,
 * and the inherited sum row adapts by column code.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售单（BC131-L2），不含单价与金额栏
 */
public class TranBC131_L2_Report_NoUP extends TranBC131_L2_Report {

    public TranBC131_L2_Report_NoUP(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths still total 2+6+10+8+3+3+12 = 44. The sum row spans four cells, then prints the
        // Num_ total, blank 单位 and blank 备注.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "商品编号", 6));
        template.addColumn(new StringColumn("Desc_", "品名", 10).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "规格", 8).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 12).setAlign("center"));
    }

}
