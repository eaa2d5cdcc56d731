/*
 * A gift slip built on TranBC93_L2_Report, with its own file name and report code, a column list
 * without prices, and a totals row that sums only Num_.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 赠品单（L2）：销售单（BC）的赠品明细，只列数量不列单价金额，数据取自 TAppTranBC.GetReportData1
 */
public class TranBC94_L2_Report extends TranBC93_L2_Report {

    public TranBC94_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("赠品单");
    }

    @Override
    protected String getReportCode() {
        return "BC94-L2";
    }

    @Override
    protected String[] getSumFields() {
        // Only Num_ is summed because this layout has no price or amount columns.
        return new String[]{"Num_"};
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Six columns with widths 2+7+20+3+4+10 = 46. Num_ is index 4, so the totals label spans
        // the first four columns and 备注 is left blank.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

}
