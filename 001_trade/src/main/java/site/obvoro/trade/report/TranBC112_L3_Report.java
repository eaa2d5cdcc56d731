/*
 * Material-issue slip that reuses TranBC118_L3_Report for paper, head, sums and foot. It renames
 * the file and prints the issuing warehouse from CWCode_ in the last column.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 材料出库单（BC112-L3）：纸张、页头、合计与表尾同 BC118-L3（216 x 93），备注栏改为领料仓别；七栏位置不变
 */
public class TranBC112_L3_Report extends TranBC118_L3_Report {

    public TranBC112_L3_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("材料出库单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths total 2+20+3+4+3+4+10 = 46. Counting from zero, 数量 stays at index 3 and 金额 at
        // index 5.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("CWCode_", "领料仓别", 10));
    }

}
