/*
 * Electronic sales slip that reuses TranBC102_L2_Report for paper, head, sums and foot. It has its
 * own file name and an eight-column layout that adds the part code before 品名规格.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 电子销售单（BC100-L2）：纸张、页头、合计与表尾同 BC102-L2（216 x 139），品名栏前加商品编号；八栏位置不变，合计仍落在数量与金额栏下
 */
public class TranBC100_L2_Report extends TranBC102_L2_Report {

    public TranBC100_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("电子销售单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths total 2+8+14+3+3+3+3+10 = 46. Counting from zero, 数量 is column 3 and 金额 is column
        // 6.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "商品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 14));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("center"));
    }

}
