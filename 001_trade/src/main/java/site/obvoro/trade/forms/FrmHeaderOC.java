/*
 * Draws an iText page header that holds a fixed label line and a "page N" line followed by a
 * total-page count. The total is unknown while pages are written. onOpenDocument therefore creates
 * a small template, onEndPage places that template as an image in each header, and onCloseDocument
 * writes the final count into it. Because every page references the same template, the count
 * written at close appears on all pages.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.print.PrintTemplate;
import cn.cerc.mis.print.ReportHeaderFooter;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import site.obvoro.common.MyConfig;

public class FrmHeaderOC extends ReportHeaderFooter {
    private BaseFont bfChinese;
    private Font font;
    private PdfTemplate totalPage;

    public FrmHeaderOC(PrintTemplate template) throws DocumentException, IOException {
        // Uses the Adobe CJK font STSong-Light with UniGB-UCS2-H encoding and no embedding, so
        // Chinese text renders in the header.
        bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        font = new Font(bfChinese, 8, Font.NORMAL);
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        // Created at open so it exists before the first onEndPage references it. Its 30 by 12 size
        // bounds the total-page text drawn at close.
        totalPage = cb.createTemplate(30, 12);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(bfChinese, 8, Font.NORMAL);
            Font f8_1 = new Font(bfChinese, 8, Font.NORMAL);

            PdfPTable table = new PdfPTable(4);
            // The width leaves 60 units, which covers the 36-unit left offset used when the rows
            // are written below.
            table.setTotalWidth(document.getPageSize().getWidth() - 60);
            // Relative column widths sum to 54. The narrow last column, 3 of 54, holds the
            // total-page image.
            table.setWidths(new int[]{15, 24, 12, 3});

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("BC41-L2 " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Spans all four columns, so the label line forms a full-width row of its own.
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setColspan(3);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell2);
            // 总页数在文档关闭时才写入该模板
            PdfPCell cell31 = new PdfPCell(Image.getInstance(totalPage));
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setTop(0);
            cell31.setRight(0);
            table.addCell(cell31);
            // Writes rows 0 up to 3 (end exclusive), which covers the two rows built here. They
            // are placed 36 units from the left and 10 units below the top edge.
            table.writeSelectedRows(0, 3, 36f, document.getPageSize().getHeight() - 10f, writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        // Runs once at close and draws the text at offset (2, 2) inside the shared template, so
        // every page header shows the same text.
        String text = "总" + writer.getPageNumber() + "页";
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT, new Paragraph(text, font), 2, 2, 0);
    }
}
