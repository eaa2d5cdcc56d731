/*
 * Prints the BC141-L2 slip without price, discount or amount: it narrows the body to six columns
 * and writes its own totals row, which sums only Num_ over the template's data set. It sets no
 * file name, so the name from TranBC141_L2_Report's constructor stays.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import javax.servlet.http.HttpServletResponse;

/**
 * 客审出库单（BC141-L2），不含单价、折扣与金额栏
 */
public class TranBC141_L2_Report_NoUP extends TranBC141_L2_Report {

    public TranBC141_L2_Report_NoUP(HttpServletResponse response) {
        super(response);
    }

    /**
     * 六栏，宽度 2+10+10+3+3+15 = 43
     */
    @Override
    public void initColumns(PrintTemplate printTemplate) {
        printTemplate.addColumn(new StringColumn("It_", "序", 2));
        printTemplate.addColumn(new StringColumn("Desc_", "品名", 10).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Spec_", "规格", 10).setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", "数量", 3));
        printTemplate.addColumn(new StringColumn("Unit_", "单位", 3));
        printTemplate.addColumn(new StringColumn("Remark_", "备注", 15).setAlign("left"));
    }

    /**
     * 合计行只有数量：3+1+1+1 = 6 栏
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every slot in the row; its alignment, span and text are
        // changed before each addCell.
        PdfPCell cell = this.createDataCell();
        // Sums Num_ across the detail rows; run() must come before getDouble reads the total.
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField("Num_");
        sumRecord.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The label covers 序, 品名 and 规格, so the total lands under 数量, the fourth column.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        // For rows with quantities 4, 3.5 and 5 the summed value is 12.5, and it is formatted with
        // the pattern #.##.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(cell);
        // Two empty cells fill the 单位 and 备注 columns, so the row has six cells, one per column.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        tableBody.addCell(cell);
    }

}
