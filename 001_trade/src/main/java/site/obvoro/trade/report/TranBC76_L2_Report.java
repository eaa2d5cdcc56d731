/*
 * Prints the BC76-L2 sales outbound slip on TranBC85_L2_Report, setting its own file name and
 * column list.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售出库单（BC76-L2）：纸张、页头、合计与表尾同 BC85-L2（216 x 139），商品编号栏改为出库仓别；八栏位置不变
 */
public class TranBC76_L2_Report extends TranBC85_L2_Report {

    public TranBC76_L2_Report(HttpServletResponse response) {
        super(response);
        // Runs after super(response), so this name replaces the inherited one.
        getTemplate().setFileName("销售出库单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns with widths 2+6+18+3+3+3+3+8 = 46; CWCode_ comes second, and the composite
        // column keeps its default alignment because no setAlign is called.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("CWCode_", "仓别", 6));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

}
