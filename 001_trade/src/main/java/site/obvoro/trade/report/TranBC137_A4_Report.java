/*
 * Prints the BC137-A4 outbound slip by reusing TranBC42_A4_Report for everything except the column
 * layout and the file name.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 出库单（BC137-A4）：纸张、页头、合计与表尾同 BC42-A4（216 x 297），品名规格前印商品编号，件数取 Num1_；六栏位置不变
 */
public class TranBC137_A4_Report extends TranBC42_A4_Report {

    public TranBC137_A4_Report(HttpServletResponse response) {
        super(response);
        // Set after super(response), so this name replaces whatever name the parent constructor
        // gave the template.
        getTemplate().setFileName("出库单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Six columns with widths 2+20+3+3+3+10 = 41; the composite column prints PartCode_, Desc_
        // and Spec_ together under one heading.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"PartCode_", "Desc_", "Spec_"}, "商品编号 品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num1_", "件数", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

}
