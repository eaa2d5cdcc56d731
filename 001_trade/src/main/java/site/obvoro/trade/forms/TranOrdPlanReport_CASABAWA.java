/*
 * Gives a customer-specific layout of the landscape A4 order progress report. It keeps the
 * parent's page setup, head lines, blank barcode and signature lines. It replaces the columns to
 * add the management number, unit price, order amount and remark, and adds the amount to the
 * totals.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 订单进度表（A4 横印，附管理编号与金额的客户专用格式）：TSchOrdPlan 查询所得的订单明细及其出货进度
 */
public class TranOrdPlanReport_CASABAWA extends TranOrdPlanReport {
    /**
     * Page size, landscape printing, margin and file name all come from TranOrdPlanReport.
     */
    public TranOrdPlanReport_CASABAWA(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Compared with the parent, PartCode_ and AvaiStock_ are dropped, and ManageNo_, OriUP_,
        // OriAmount_ and Remark_ are added.
        template.addColumn(new StringColumn("TBNo_", "订单单号", 9));
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("ManageNo_", "管理编号", 7));
        template.addColumn(new StringColumn("CusName", "客户简称", 7));
        template.addColumn(new DateColumn("OutDate_", "交期", 6));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 14).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "订单数量", 4));
        template.addColumn(new NumberColumn("OutNum_", "已出数量", 4));
        template.addColumn(new NumberColumn("NotFNum", "未完数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "订单金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("left"));
    }

    @Override
    protected String[] getSumFields() {
        // The order amount is totalled with the quantities; unit price is not summed.
        return new String[]{"Num_", "OutNum_", "NotFNum", "OriAmount_"};
    }

    @Override
    protected String getFormCode() {
        return "OD41-A4";
    }
}
