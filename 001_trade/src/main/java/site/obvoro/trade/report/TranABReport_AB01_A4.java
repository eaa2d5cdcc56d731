/*
 * Warehouse entry print with form code AB01-A4. It renames the file, sets the top margin to 113 in
 * place of the inherited 128 and uses a 210 by 297 page. Its columns include the purchase order
 * number and prices, and its head uses the four short lines from TranABReport.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 进仓单（A4）：进货单（AB）或其它进仓单据，数据取自 TAppStockCW.GetReportData1/GetReportData2
 */
public class TranABReport_AB01_A4 extends TranABReport {
    public TranABReport_AB01_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("进仓单");
        getTemplate().setMarginTop(113);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // PurNo_ shows the purchase order behind each line.
        template.addColumn(new StringColumn("PurNo_", "采购单号", 10));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 9));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // Returns the four short lines instead of the parent's six.
        return getShortHeadLines(head);
    }

    @Override
    protected String getFormCode() {
        return "AB01-A4";
    }
}
