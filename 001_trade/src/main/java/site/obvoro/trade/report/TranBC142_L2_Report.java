/*
 * Prints the BC142-L2 invoice; only the file name and a ten-column body layout are set here, and
 * everything else is inherited from TranBC132_L2_Report.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 发票（BC142-L2）：页头、表尾与合计同 BC132-L2，表身印规格与折扣，不印订单数、箱数与体积
 */
public class TranBC142_L2_Report extends TranBC132_L2_Report {

    public TranBC142_L2_Report(HttpServletResponse response) {
        super(response);
        // Replaces the inherited name because it runs after the parent constructor.
        getTemplate().setFileName("发票");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Ten columns with widths 2+8+11+8+4+3+4+3+5+6 = 54; Desc_ and Spec_ get separate columns,
        // and Discount_ follows the unit price.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("OrdNo_", "订单号", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 11));
        template.addColumn(new StringColumn("Spec_", "规格", 8));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("Discount_", "折扣", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("left"));
    }

}
