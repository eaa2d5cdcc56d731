/*
 * Half-height sales-return form. The constructor sets 216 x 139 paper with margins of 113 top and
 * 10 bottom, initColumns prints seven columns without the part code, and getHeadLines switches to
 * the four-line half head. TranAGReport_AG28_L2 extends this class and reuses everything except
 * the columns and form code.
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
 * 销货退回单（二等分纸，不显示料品编号）：销售退货单（AG）的打印：数据取自 TAppTranAG.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranAGReport_AG11_L2 extends TranAGFormReport {
    public TranAGReport_AG11_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销货退回单");
        getTemplate().setMarginTop(113);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // Widths total 2+22+3+4+4+5+8 = 48, with 品名规格 holding Desc_ and Spec_ together in one
        // left-aligned cell.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 22).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // Returns only the customer, number, date and remark lines, leaving out salesperson,
        // address and phone.
        return getHalfHeadLines(head);
    }

    @Override
    protected String getFormCode() {
        return "AG11-L2";
    }
}
