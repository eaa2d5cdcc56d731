/*
 * Half-sheet stock-in print with form code AB06-L2. It keeps the AB04-L2 page and short head,
 * renames the file to 入库单, lists quantity and warehouse without price or amount, and totals Num_.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 入库单（二等分纸，不显示单价金额）：进货单（AB，TranA2H/TranA2B）的打印：单身取自 TAppTranAB.GetDetailData1，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranABReport_AB06_L2 extends TranABReport_AB04_L2 {
    public TranABReport_AB06_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("入库单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        // With no price columns, 品名规格 widens to 20 and 备注 to 10.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("CWCode_", "仓别", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    protected String[] getSumFields() {
        // Only quantity is summed because no amount column is declared.
        return new String[]{"Num_"};
    }

    @Override
    protected String getFormCode() {
        return "AB06-L2";
    }
}
