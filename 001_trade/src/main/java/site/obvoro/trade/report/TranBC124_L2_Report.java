/*
 * Sales slip that reuses TranBC81_L2_Report for paper, head, sums, foot and file name, since its
 * constructor sets none of them. Only the seven columns change, ending with the order number.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售单（BC124-L2）：纸张、页头、合计与表尾同 BC81-L2（216 x 139），单价一律取 OriUP_，末栏印订单号；七栏位置不变
 */
public class TranBC124_L2_Report extends TranBC81_L2_Report {

    public TranBC124_L2_Report(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths total 2+18+3+3+3+3+8 = 40, and OrdNo_ is centred in the last column.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("OrdNo_", "订单号", 8).setAlign("center"));
    }

}
