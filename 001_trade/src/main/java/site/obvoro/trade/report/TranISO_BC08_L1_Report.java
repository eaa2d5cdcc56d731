/*
 * Stock-out slip on a page 279 high, listing quantities with the warehouse code of each line. It
 * adds a blank 实发数 column for the quantity actually issued and a sum row over Num_ only. The head
 * lines come from the parent.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 出库单（ISO-BC08-L1，216×279毫米）：ISO 表单格式，功能号为表单编号；销售单（BC）按仓别出库的数量明细，
 * 数据取自 TAppTranBC.GetReportData1
 */
public class TranISO_BC08_L1_Report extends TranBC93_L2_Report {

    public TranISO_BC08_L1_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出库单");
        getTemplate().setPageHeight(279);
    }

    @Override
    protected String getReportCode() {
        return "ISO-BC08-L1";
    }

    @Override
    protected String[] getSumFields() {
        // Only Num_ is summed; the warehouse and 实发数 columns are not numeric totals.
        return new String[]{"Num_"};
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Relative widths sum to 53 (2+7+20+3+4+5+4+8).
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("CWCode_", "仓别", 5));
        // The column reads the code "null", giving an empty column to fill in by hand.
        template.addColumn(new StringColumn("null", "实发数", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

}
