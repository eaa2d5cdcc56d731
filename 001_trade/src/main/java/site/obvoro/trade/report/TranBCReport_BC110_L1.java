/*
 * Prints sales-order detail on a page 279 high, with an extra free-goods quantity column and a
 * derived real unit price. outputBody first writes RealUP into every row. It then hands the same
 * data set to the parent body output, so the RealUP column declared in initColumns has a value to
 * print.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 实际摊薄量（L1，216×279毫米）：销售单（BC）明细另列赠品数与摊入赠品后的实际单价（金额÷数量），
 * 数据取自 TAppTranBC.GetReportData1
 */
public class TranBCReport_BC110_L1 extends TranBC93_L2_Report {

    public TranBCReport_BC110_L1(HttpServletResponse response) {
        super(response);
        // Only the height is changed here; all other page settings stay as the parent constructor
        // left them.
        getTemplate().setPageHeight(279);
    }

    @Override
    protected String getReportCode() {
        return "BC110-L1";
    }

    @Override
    protected String[] getSumFields() {
        // Totals are listed in column order: quantity, free quantity, then amount.
        return new String[]{"Num_", "SpareNum_", "OriAmount_"};
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("SpareNum_", "赠品数", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        // RealUP is not a source field; outputBody writes it into each row before the body is
        // drawn.
        template.addColumn(new NumberColumn("RealUP", "实际单价", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("left"));
    }

    /**
     * 先算出每笔的实际单价：金额摊于含赠品在内的数量
     */
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        for (DataRow row : dataSet.records()) {
            // The amount is divided by Num_ alone, and a zero quantity gives 0 rather than a
            // division by zero. Example: OriAmount_ 120 with Num_ 10 gives RealUP 12.
            double num = row.getDouble("Num_");
            row.setValue("RealUP", num == 0 ? 0 : row.getDouble("OriAmount_") / num);
        }
        super.outputBody(document, dataSet);
    }

}
