/*
 * Prints the purchase order on portrait A4 under the title 订购单, with a delivery date for each
 * line. The head, company name and footer are the same as TranDAReport. Only the file name, paper,
 * columns and form code differ.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 订购单（A4，逐笔列交期）：采购单（DA，PurH/PurB）的打印：数据取自 TAppTranDA.GetDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranReportDA21_A4 extends TranDAReport {
    public TranReportDA21_A4(HttpServletResponse response) {
        // Titled 订购单; width 210 and height 297 with no broadwise setting give portrait A4.
        super(response);
        getTemplate().setFileName("订购单");
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Nine columns with widths summing to 58; the combined name-and-specification cell is
        // widened to 18 to fill the A4 width.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        // Each line prints its own ReceiveDate_, while the head line still shows the order's
        // delivery date from the head row.
        template.addColumn(new DateColumn("ReceiveDate_", "交期", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String getFormCode() {
        // Its own form code, in place of the parent's DA01.
        return "DA21-A4";
    }
}
