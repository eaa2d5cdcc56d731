package cn.cerc.mis.print;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;

/**
 * Stand-in for the framework's PrintTemplate (outside code): a PDF print layout written with itextpdf. Page
 * width and height are in millimetres (0 = A4), margins in points. The default output prints the file name as
 * title and a table of the columns over the rows of the data set; layouts override output(Document, PdfWriter).
 */
public class PrintTemplate {
    private static BaseFont chineseFont;
    private String fileName;
    private int pageWidth;
    private int pageHeight;
    private boolean broadwise;
    private float marginTop = 36;
    private float marginBottom = 36;
    private float marginLeft = 36;
    private float marginRight = 36;
    private final List<Column> columns = new ArrayList<>();
    private DataSet dataSet;
    private ReportHeaderFooter headerFooter;
    private Document document;

    /** The Chinese font that ships with itext-asian (STSong-Light). */
    public static synchronized BaseFont getChineseFont() throws DocumentException, IOException {
        if (chineseFont == null)
            chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        return chineseFont;
    }

    /** Writes the whole PDF to the stream: page size, margins, page event, then output(). */
    public void write(OutputStream out) throws DocumentException, IOException {
        Document document = getDocument();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        if (headerFooter != null)
            writer.setPageEvent(headerFooter);
        if (fileName != null)
            document.addTitle(fileName);
        document.open();
        output(document, writer);
        // an empty document cannot be closed by itext: give it one blank line
        if (writer.getPageNumber() == 1 && writer.getCurrentDocumentSize() == 0)
            document.add(new Paragraph(" "));
        document.close();
    }

    private static float mmToPoint(int mm) {
        return mm * 72f / 25.4f;
    }

    /** Writes the content of the layout into the open document. */
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        Font titleFont = new Font(getChineseFont(), 16, Font.BOLD);
        Font font = new Font(getChineseFont(), 10, Font.NORMAL);
        if (fileName != null) {
            Paragraph title = new Paragraph(fileName, titleFont);
            title.setAlignment(Element.ALIGN_CENTER);
            title.setSpacingAfter(10);
            document.add(title);
        }
        if (columns.isEmpty())
            return;
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        int total = columns.stream().mapToInt(Column::getWidth).sum();
        if (total > 0) {
            float[] widths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++)
                widths[i] = Math.max(columns.get(i).getWidth(), 1);
            table.setWidths(widths);
        }
        for (Column column : columns) {
            PdfPCell cell = new PdfPCell(new Paragraph(column.getName(), font));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
        }
        table.setHeaderRows(1);
        if (dataSet != null) {
            for (DataRow record : dataSet.records()) {
                for (Column column : columns) {
                    column.setRecord(record);
                    Object value = column.getValue();
                    PdfPCell cell = new PdfPCell(new Paragraph(value == null ? "" : value.toString(), font));
                    cell.setHorizontalAlignment(toAlign(column));
                    table.addCell(cell);
                }
            }
        }
        document.add(table);
    }

    private static int toAlign(Column column) {
        String align = column.getAlign();
        if ("left".equals(align))
            return Element.ALIGN_LEFT;
        if ("right".equals(align))
            return Element.ALIGN_RIGHT;
        if ("center".equals(align))
            return Element.ALIGN_CENTER;
        return column instanceof NumberColumn ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The document to write, made at first use with the page size and margins set by then. */
    public Document getDocument() {
        if (document == null) {
            Rectangle size = PageSize.A4;
            if (pageWidth > 0 && pageHeight > 0)
                size = new Rectangle(mmToPoint(pageWidth), mmToPoint(pageHeight));
            if (broadwise)
                size = size.rotate();
            document = new Document(size, marginLeft, marginRight, marginTop, marginBottom);
        }
        return document;
    }

    public void setHeaderFooter(ReportHeaderFooter headerFooter) {
        this.headerFooter = headerFooter;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    /** Landscape when true. */
    public void setBroadwise(boolean broadwise) {
        this.broadwise = broadwise;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }
}
