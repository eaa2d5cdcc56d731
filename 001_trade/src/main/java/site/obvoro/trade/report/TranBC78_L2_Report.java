/*
 * A sales slip variant that keeps TranBC93_L2_Report's header, totals and signature row, adds list
 * price and discount to the body, and has its own report code.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * PDF销售单（L2）：销售单（BC）明细另列原价与折扣，数据取自 TAppTranBC.GetReportData1
 */
public class TranBC78_L2_Report extends TranBC93_L2_Report {

    public TranBC78_L2_Report(HttpServletResponse response) {
        super(response);
    }

    @Override
    protected String getReportCode() {
        // Printed at the top right of every page by the inherited onEndPage.
        return "BC78-L2";
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Ten columns with widths 2+7+18+3+4+4+3+4+4+6 = 55. With the inherited sum fields Num_
        // and OriAmount_, the totals label spans the first four columns, and GoodUP_, Discount_
        // and OriUP_ stay blank in that row.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("GoodUP_", "原价", 4));
        template.addColumn(new NumberColumn("Discount_", "折扣", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("left"));
    }

}
