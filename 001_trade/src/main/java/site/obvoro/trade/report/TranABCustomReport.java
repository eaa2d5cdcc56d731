/*
 * Receiving check sheet with form code AB09. It keeps the TranABReport head, foot and margins but
 * replaces the columns with quantity, warehouse and a received column. Only Num_ is totalled.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 进货验收单：进货单（AB）不显示单价金额，留实收数栏供仓库验收填写；数据取自 TAppTranAB.GetDetailData1
 */
public class TranABCustomReport extends TranABReport {
    public TranABCustomReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("进货验收单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("CWCode_", "仓别", 5));
        // This column is bound to the field code "null", not to any detail field.
        template.addColumn(new StringColumn("null", "实收数", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String[] getSumFields() {
        // No amount is totalled because no price or amount column is declared.
        return new String[]{"Num_"};
    }

    @Override
    protected String getFormCode() {
        return "AB09";
    }
}
