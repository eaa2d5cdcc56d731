/*
 * PT list print with form code OD50. It sets the file name and a top margin of 113, declares the
 * production detail columns and totals MakeNum_. The head shows the customer, order number and
 * date; the foot shows the preparer and a blank reviewer line.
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
 * PT清单：销售订单的生产明细，数据取自 TAppTranOD.getPTListData
 */
public class PTListODReport extends TranFormReport {
    public PTListODReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("PT清单");
        getTemplate().setMarginTop(113);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("MakeNum_", "生产数量", 5));
        // This column reads the field Barcode, which has no trailing underscore, unlike the other
        // field codes.
        template.addColumn(new StringColumn("Barcode", "条码", 10));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String[] getSumFields() {
        // MakeNum_ is the only field summed, matching the single numeric column.
        return new String[]{"MakeNum_"};
    }

    @Override
    protected String getFormCode() {
        return "OD50";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return List.of("客户：" + head.getString("CusName_"), "订单单号：" + head.getString("TBNo_"),
                "订单日期：" + head.getFastDate("TBDate_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        return List.of(String.format("制表：%s", head.getString("AppUser_")), "审核：");
    }
}
