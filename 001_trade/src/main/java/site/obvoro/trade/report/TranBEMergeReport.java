/*
 * Lays out a PDF shipment summary. The constructor sets the title and top margin, and initColumns
 * defines six data columns. outputTableSum appends a totals row whose cells follow those columns
 * in order, and onEndPage draws a three-row heading with page numbering, company name and title.
 * The totals come from the template's data rows and the company name from its head row; there is
 * no footer block.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranBEMergeReport extends AbstractTranReport {

    public TranBEMergeReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("发货汇总表");
        // The 73-point top margin must leave room for the heading that onEndPage draws starting 20
        // points below the page top.
        this.getTemplate().setMarginTop(73);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order here fixes the cell order in outputTableSum; the widths 2, 20, 4, 4, 4, 10
        // are relative parts of 44.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "本次发货", 4));
        template.addColumn(new NumberColumn("Stock_", "当前库存", 4));
        template.addColumn(new StringColumn("OweNum", "欠货数", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10));

    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for the whole totals row, so the span and alignment are reset
        // before each value cell is added.
        PdfPCell cell = this.createDataCell();
        // 汇总行
        SumRecord record = new SumRecord(this.getTemplate().dataSet());
        record.addField(new String[]{"Num_", "Stock_", "OweNum"});
        record.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The label spans the sequence and name columns, so with the four single cells that
        // follow, the row covers 2+1+1+1+1 = 6 columns.
        cell.setColspan(2);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("Stock_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("OweNum")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // This summary has no footer block, so null is returned where a table would be.
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // 输出表头行
            PdfPTable table = new PdfPTable(4);
            // The heading table has three rows: page numbering, company name and title. It is
            // written at the left margin with its top 20 points below the page edge, and the row
            // range 0 to 10 takes in all three.
            table.getDefaultCell().setMinimumHeight(5);
            // The width is the page width minus both margins, split 19:15:13:2, so the last column
            // gets only 2 of 49 parts.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell;

            // 第一行 右边 第几页
            cell = new PdfPCell();
            cell.setColspan(3);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page number is right-aligned across the first three columns so it reads straight
            // into the total-page image in the narrow fourth column.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell);
            // 第一行 右边 总计页数
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);
            // 第二行 公司名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(head.getString("CorpName_"), font18));
            table.addCell(cell);
            // 第三行 报表的名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(this.getTemplate().getFileName(), font18));
            table.addCell(cell);

            // 真正的输出
            table.writeSelectedRows(
                    0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Failures, including loading the total-page image, are rethrown unchecked because
            // this override declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }


}
