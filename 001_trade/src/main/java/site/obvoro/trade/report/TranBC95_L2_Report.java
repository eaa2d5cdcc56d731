/*
 * A scrapped-goods outbound slip built on TranBC93_L2_Report, with its own file name, report code,
 * columns and sum fields.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 报废品出库单（L2）：销售单（BC）出库的报废品，列出库仓别与数量，数据取自 TAppTranBC.GetReportData1
 */
public class TranBC95_L2_Report extends TranBC93_L2_Report {

    public TranBC95_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("报废品出库单");
    }

    @Override
    protected String getReportCode() {
        return "BC95-L2";
    }

    @Override
    protected String[] getSumFields() {
        // Quantity is the only numeric column, so it is the only total.
        return new String[]{"Num_"};
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Seven columns with widths 2+7+20+3+4+5+8 = 49. In the totals row the label spans the
        // four columns before Num_, and 仓别 and 备注 get empty cells.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("CWCode_", "仓别", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

}
