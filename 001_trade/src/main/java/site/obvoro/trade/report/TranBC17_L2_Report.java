/*
 * Prints the BC17-L2 sales slip on TranBC116_L2_Report, overriding only the columns; no file name
 * is set, so the inherited one stays.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售单（BC17-L2）：纸张、页头、合计与表尾同 BC116-L2（216 x 140），统一价栏改为件数；八栏位置不变
 */
public class TranBC17_L2_Report extends TranBC116_L2_Report {

    public TranBC17_L2_Report(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns with widths 2+18+3+3+3+3+4+8 = 44; Num1_ is printed under the 件数 heading
        // after the amount, and the composite and remark columns are centred.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("Num1_", "件数", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

}
