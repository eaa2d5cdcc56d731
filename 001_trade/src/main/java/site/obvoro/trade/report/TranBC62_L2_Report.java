/*
 * Prints the BC62-L2 sales slip on TranBC80_L2_Report, replacing only the column list and keeping
 * the inherited file name.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售单（BC62-L2）：纸张、页头、合计与表尾同 BC80-L2（216 x 140），品名规格栏前印商品编号；七栏位置不变
 */
public class TranBC62_L2_Report extends TranBC80_L2_Report {

    public TranBC62_L2_Report(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Seven columns with widths 2+18+3+3+3+3+10 = 42; PartCode_, Desc_ and Spec_ share the
        // left-aligned composite column, and the remark is centred.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"PartCode_", "Desc_", "Spec_"}, "商品编号 品名规格", 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("center"));
    }

}
