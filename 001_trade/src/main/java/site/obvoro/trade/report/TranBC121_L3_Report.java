/*
 * Stock slip built on TranBC118_L3_Report. It renames the file, replaces the columns with a
 * quantity-only layout carrying part code and storage location, and rewrites the sum row to total
 * Num_ alone. That sum row uses fixed spans, so it depends on Num_ being the fifth of seven
 * columns.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import javax.servlet.http.HttpServletResponse;

/**
 * 库存单（BC121-L3）：纸张、页头与表尾同 BC118-L3（216 x 93），表身印商品编号与储位，不印单价与金额
 */
public class TranBC121_L3_Report extends TranBC118_L3_Report {

    public TranBC121_L3_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("库存单");
    }

    /**
     * 七栏，宽度 2+7+18+3+4+6+8 = 48
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "商品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("CWCode_", "储位", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    /**
     * 合计行只有数量：4+1+1+1 = 7 栏
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // A span of 4 covers 序, 商品编号, 品名规格 and 单位, which places the total under 数量. Moving 数量 or
        // adding a column before it would misalign the row.
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);
        // The same empty cell is added twice to fill 储位 and 备注, so the row has all seven cells.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        tableBody.addCell(cell);
    }

}
