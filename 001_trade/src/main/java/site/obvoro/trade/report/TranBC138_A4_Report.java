/*
 * Prints the BC138-A4 return slip on top of TranBC43_A4, changing only the file name and the
 * column list.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 退料单（BC138-A4）：纸张、页头、合计与表尾同 BC43-A4（210 x 297），发货仓别栏改为退料仓别；八栏位置不变
 */
public class TranBC138_A4_Report extends TranBC43_A4 {

    public TranBC138_A4_Report(HttpServletResponse response) {
        super(response);
        // Runs after the parent constructor, so this file name replaces the inherited one.
        getTemplate().setFileName("退料单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns with widths 3+20+4+3+4+4+5+10 = 53; CWCode_ is printed under the
        // return-warehouse heading, and only Desc_ and Spec_ share the composite column.
        template.addColumn(new StringColumn("It_", "序", 3));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("CWCode_", "退料仓别", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

}
