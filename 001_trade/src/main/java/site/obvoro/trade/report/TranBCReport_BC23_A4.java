/*
 * Scrap slip on a 210×297 page. It keeps the parent's body output but replaces the head block with
 * three lines: customer/number/date, address and remark. It also uses a column set without prices
 * and a sum row over Num_ alone.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 报废单（BC23，A4）：销售单（BC）或其它出库单据的报废数量明细，数据取自 TAppStockCW.GetReportData3/GetReportData4
 */
public class TranBCReport_BC23_A4 extends TranBC93_L2_Report {

    public TranBCReport_BC23_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("报废单");
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        getTemplate().setMarginTop(102);
        getTemplate().setMarginBottom(36);
    }

    @Override
    protected String getReportCode() {
        return "BC23-A4";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // A fresh list is built rather than extending the parent's lines, so only these three
        // lines are printed.
        List<String> lines = new ArrayList<>();
        // Customer, number and date share one line, separated by full-width spaces.
        lines.add(String.format("客户：%s　单号：%s　日期：%s", head.getString("CusName_"), head.getString("TBNo_"),
                head.getFastDate("TBDate_")));
        lines.add(String.format("地址：%s", head.getString("Address_")));
        lines.add(String.format("备注：%s", head.getString("Remark_")));
        return lines;
    }

    @Override
    protected String[] getSumFields() {
        // Only the quantity is totalled, matching the single numeric column below.
        return new String[]{"Num_"};
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Relative widths sum to 47 (2+8+20+3+4+10). The name/spec and remark columns are wider
        // than in the priced layouts because there are no price columns.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

}
