/*
 * Prints the half-sheet purchase order with name and specification in separate columns and its own
 * form code. Half-sheet paper, margins, the company-name fallback and the four head lines all come
 * from TranDAReport_DA13_L2.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 采购单（二等分纸，品名与规格分栏）：采购单（DA，PurH/PurB）的打印：数据取自 TAppTranDA.GetDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranReportDA11_L2 extends TranDAReport_DA13_L2 {
    /**
     * The company number is passed up for the parent's short-name fallback.
     */
    public TranReportDA11_L2(HttpServletResponse response, String corpNo) {
        super(response, corpNo);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Nine columns with widths summing to 56; Desc_ and Spec_ each get a left-aligned column
        // instead of one combined cell.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "规格", 10).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String getFormCode() {
        // Its own form code; without this override it would print as DA13-L2.
        return "DA11-L2";
    }
}
