/*
 * A customer sample outbound slip built on TranBC93_L2_Report. The width stays 216 and the height
 * drops to 93. The header carries two lines of head data instead of four, and only Num_ is
 * totalled.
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
 * 客户始样出库单（L3，216×93毫米）：销售单（BC）出库给客户的始样，只列数量，数据取自 TAppTranBC.GetReportData1
 */
public class TranBC96_L3_Report extends TranBC93_L2_Report {

    public TranBC96_L3_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("客户始样出库单");
        // The width is not changed, so the parent's 216 remains.
        getTemplate().setPageHeight(93);
        // 页头只有两行单头资料
        getTemplate().setMarginTop(88);
        // The same value the parent sets, repeated here next to the new top margin.
        getTemplate().setMarginBottom(10);
    }

    @Override
    protected String getReportCode() {
        return "BC96-L3";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // Built from scratch instead of from super, because the combined customer, date, number
        // and warehouse line replaces the parent's lines.
        List<String> lines = new ArrayList<>();
        lines.add(String.format("客户：%s　日期：%s　单号：%s　仓别：%s", head.getString("CusName_"),
                head.getFastDate("TBDate_"), head.getString("TBNo_"), head.getString("WHCode_")));
        lines.add(String.format("收货地址：%s　备注：%s", head.getString("Address_"), head.getString("Remark_")));
        return lines;
    }

    @Override
    protected String[] getSumFields() {
        // This layout has no price or amount columns, so only Num_ is summed.
        return new String[]{"Num_"};
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Six columns with widths 2+7+20+3+4+10 = 46; the totals label spans the first four
        // columns, before Num_.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

}
