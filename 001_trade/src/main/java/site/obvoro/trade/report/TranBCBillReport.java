/*
 * An A4 delivery note built on TranBC93_L2_Report with a warehouse column. It repeats the body
 * once for each copy counted in the head's ReportNum_. The header drawn on every page is inherited
 * unchanged, except that the report code is BC64-A4.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 出货单（已开单，A4）：销售单（BC）含单价金额的出货单，单头的 ReportNum_ 为打印份数，每份一页起；
 * 数据取自 TAppTranBC.GetReportData1
 */
public class TranBCBillReport extends TranBC93_L2_Report {

    public TranBCBillReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货单");
        // Width and height replace the parent's 216×139; the 115 top margin is kept, and the
        // bottom margin grows to 36.
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        getTemplate().setMarginBottom(36);
    }

    @Override
    protected String getReportCode() {
        // The code printed at the top right of each page.
        return "BC64-A4";
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Nine columns with widths 2+7+10+11+4+3+3+4+8 = 52. Num_ is index 5, so the totals label
        // spans the first five columns, through 仓别.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new StringColumn("Desc_", "品名", 10));
        template.addColumn(new StringColumn("Spec_", "规格", 11));
        template.addColumn(new StringColumn("CWCode_", "仓别", 4));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    /**
     * 表身、合计与签字栏按份数重复输出
     */
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // With ReportNum_ 3, the body is written three times with two page breaks in between. With
        // 0 or a negative value the loop never runs and no body is written.
        int copies = dataSet.head().getInt("ReportNum_");
        for (int i = 0; i < copies; i++) {
            // The first copy continues on the current page, and each later copy starts a new page.
            if (i > 0)
                document.newPage();
            super.outputBody(document, dataSet);
        }
    }

}
