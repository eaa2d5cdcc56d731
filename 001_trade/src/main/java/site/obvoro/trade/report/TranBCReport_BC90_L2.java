/*
 * Sales-order printout that keeps the parent's head lines and sum fields. It adds the customer
 * order number (ManageNo_) as its own column right after the sequence number.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售单（BC90，L2，用EDI）：明细另列客户订单号，供客户以电子资料对单，数据取自 TAppTranBC.GetReportData1
 */
public class TranBCReport_BC90_L2 extends TranBC93_L2_Report {

    public TranBCReport_BC90_L2(HttpServletResponse response) {
        super(response);
    }

    @Override
    protected String getReportCode() {
        return "BC90-L2";
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // This column takes 8 width units, and the name/spec and remark columns narrow to 16 and
        // 6. Widths sum to 54.
        template.addColumn(new StringColumn("ManageNo_", "客户订单号", 8));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("left"));
    }

}
