/*
 * Sets up the OD31-A4 sales order print. It sets the file name and a 210 by 297 page and declares
 * the detail columns, leaving the header, paging and body output to TranODSingleListReport.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售订单（A4）：销售订单（OD，OrdH/OrdB）的打印：数据取自 TAppTranOD.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class Export_OD31_A4 extends TranODSingleListReport {
    public Export_OD31_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售订单");
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Columns print left to right in the order they are added. 品名规格 shows Desc_ and Spec_
        // together in one left-aligned column, and 交期 reads OutDate_ as a date.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new DateColumn("OutDate_", "交期", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String getFormCode() {
        return "OD31-A4";
    }
}
