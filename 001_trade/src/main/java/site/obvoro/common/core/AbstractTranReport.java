/*
 * Turns a bill's dataset into a PDF and streams it inline to the HTTP response. The report is both
 * the builder and its own PDF page event listener: a PrintTemplate created in the constructor
 * hands its output step back to this object, which registers itself with the writer, writes the
 * detail table and hands page headers to onEndPage. A small placeholder template for the
 * page-count text is made before any content and filled only in onCloseDocument, once the writer
 * knows the page number. Subclasses define columns, the sum rows and the foot; the layout setters
 * take effect only on cells built after they are called.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 单据打印（PDF）的基类
 * <p>
 * export 依次调用：initColumns 定义表身栏位，outputBody 输出表身（默认为 createBodyTable、outputTableSum 与
 * outputReportFoot），每页结束时调用 onEndPage 输出页头；总页数在文件结束时写入 getTotalPage 所给的模板
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    /**
     * Anonymous template whose output calls back into output below, so template.write drives the
     * whole rendering.
     */
    private final PrintTemplate template;
    /**
     * Null until output runs; onCloseDocument does nothing while it is null and getTotalPage
     * returns null before then.
     */
    private PdfTemplate totalPage;
    private boolean showBorder = true;
    private boolean fit = true;
    private float imgWidth = 60;
    private float imgHeight = 60;
    private float bodyCellMinimumHeight = 18;
    /**
     * False by default, so remark rows appear only after setShowRemarkChild(true).
     */
    private boolean showRemarkChild;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
        this.template = new PrintTemplate() {
            @Override
            public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
                AbstractTranReport.this.output(document, writer);
            }
        };
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    /**
     * 定义表身的栏位
     */
    public abstract void initColumns(PrintTemplate template);

    /**
     * 在表身之后加入合计行
     */
    public abstract void outputTableSum(PdfPTable tableBody);

    /**
     * 表身之后的表尾，为 null 时不输出
     */
    public abstract PdfPTable outputReportFoot(DataSet dataSet);

    /**
     * 每页结束时输出页头等固定内容
     */
    @Override
    public abstract void onEndPage(PdfWriter writer, Document document);

    /**
     * 将单据数据输出为 PDF 文件，写入响应
     */
    public void export(DataSet dataSet) throws DocumentException, IOException {
        // Columns are defined only when the template has none, so exporting twice with the same
        // report does not add them twice.
        template.setDataSet(dataSet);
        if (template.getColumns().isEmpty())
            initColumns(template);
        String fileName = template.getFileName() == null ? "report" : template.getFileName();
        response.setContentType("application/pdf");
        // Uses the filename* form with UTF-8 percent-encoding so Chinese names survive; URLEncoder
        // turns spaces into "+", which is replaced with "%20", e.g. "sale 01.pdf" goes out as
        // "sale%2001.pdf".
        response.setHeader("Content-Disposition",
                "inline; filename*=UTF-8''" + URLEncoder.encode(fileName + ".pdf", StandardCharsets.UTF_8).replace("+", "%20"));
        // The response stream is closed once the template has written the document.
        try (OutputStream out = response.getOutputStream()) {
            template.write(out);
        }
    }

    protected void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // Registers this object for page events before content is added, so onEndPage runs for
        // every page, the first one included.
        writer.setPageEvent(this);
        // Placeholder 40 by 12 points for the page-count text; a header can show it before its
        // value exists.
        totalPage = writer.getDirectContent().createTemplate(40, 12);
        // A null dataset is replaced by an empty one, giving a table with only the title row.
        DataSet dataSet = template.dataSet() == null ? new DataSet() : template.dataSet();
        dataSet.first();
        outputBody(document, dataSet);
    }

    /**
     * 输出表身：栏位表格、合计行与表尾
     */
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = createBodyTable(template.getColumns(), dataSet);
        // Sum rows go into the same table before it is added, so they follow the last detail row.
        outputTableSum(table);
        document.add(table);
        PdfPTable foot = outputReportFoot(dataSet);
        if (foot != null)
            document.add(foot);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        if (totalPage == null)
            return;
        Font font = new Font(getChineseFont(), 8, Font.NORMAL);
        // Draws the text at x 0 and baseline 2 inside the placeholder, left aligned, with the
        // 8-point Chinese font.
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase(String.format("共%d页", writer.getPageNumber()), font), 0, 2, 0);
    }

    /**
     * 总页数，以模板置于页头（Image.getInstance(getTotalPage())），在文件结束时写入
     */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    /**
     * 表身的栏位表格：标题行与数据行，数值去掉多余的零，PDFImageUrl_ 栏显示图片
     */
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        Font font = getFont10();
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The first row is the title row, repeated at the top of each page the table spans.
        table.setHeaderRows(1);

        int widthSum = 0;
        for (Column column : columns)
            widthSum += column.getWidth();
        // Widths are set only when some column has one; each is raised to at least 1, so columns
        // 0, 30 and 20 become relative widths 1, 30 and 20. With all widths zero the table keeps
        // equal columns.
        if (widthSum > 0) {
            float[] widths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++)
                widths[i] = Math.max(columns.get(i).getWidth(), 1);
            table.setWidths(widths);
        }

        // One cell object is reused for every title, its phrase set just before each addCell.
        PdfPCell title = createDataCell();
        for (Column column : columns) {
            title.setPhrase(new Paragraph(column.getName(), font));
            table.addCell(title);
        }

        PdfPCell cell = createDataCell();
        // Rewinds the dataset so every row is printed even if the cursor had moved.
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            for (Column column : columns) {
                // The column reads its value from the record it is given, so this must precede
                // getValue.
                column.setRecord(record);
                // Only a non-empty PDFImageUrl_ value becomes an image; an empty one falls through
                // and prints as text.
                if ("PDFImageUrl_".equals(column.getCode()) && !"".equals(record.getString("PDFImageUrl_"))) {
                    table.addCell(createImageCell(record.getString("PDFImageUrl_")));
                    continue;
                }
                Object value = column.getValue();
                String text;
                // Numbers drop trailing zeros, e.g. 12.50 prints as "12.5" and 3.0 as "3"; a value
                // that is not a Number prints as 0.
                if (column instanceof NumberColumn)
                    text = Utils.formatFloat("#.####", value instanceof Number ? ((Number) value).doubleValue() : 0);
                else
                    text = value == null ? "" : value.toString();
                cell.setPhrase(new Paragraph(text, font));
                cell.setHorizontalAlignment(toAlign(column));
                table.addCell(cell);
            }
            // An extra row spanning all columns, left aligned, holds the detail's remark right
            // under it.
            if (showRemarkChild && !"".equals(record.getString("Remark_"))) {
                PdfPCell remark = createDataCell();
                remark.setColspan(columns.size());
                remark.setHorizontalAlignment(Element.ALIGN_LEFT);
                remark.setPhrase(new Paragraph(record.getString("Remark_"), font));
                table.addCell(remark);
            }
        }
        return table;
    }

    private PdfPCell createImageCell(String imageUrl) throws DocumentException, IOException {
        // Loads the image from the URL that ImageConfig.getAliOSSLitimg returns for the stored URL
        // and 200, then scales it to imgWidth by imgHeight, 60 by 60 points unless changed.
        Image image = Image.getInstance(ImageConfig.getAliOSSLitimg(imageUrl, 200));
        image.scaleAbsolute(imgWidth, imgHeight);
        PdfPCell cell = new PdfPCell(image, fit);
        cell.setPadding(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        if (!showBorder)
            cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    private static int toAlign(Column column) {
        // Only "left" and "right" are recognised; any other value, null included, centres the
        // text.
        String align = column.getAlign();
        if ("left".equals(align))
            return Element.ALIGN_LEFT;
        if ("right".equals(align))
            return Element.ALIGN_RIGHT;
        return Element.ALIGN_CENTER;
    }

    /**
     * 表身单元格的默认样式：居中，有最小高度，按设定显示边框
     */
    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // Measuring from the font ascender keeps text visually centred in the cell's vertical
        // middle.
        cell.setUseAscender(true);
        // Rows are at least 18 points high by default and grow with taller content.
        cell.setMinimumHeight(bodyCellMinimumHeight);
        if (!showBorder)
            cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * 中文字体（itext-asian 的 STSong-Light）
     */
    public BaseFont getChineseFont() {
        try {
            return PrintTemplate.getChineseFont();
        } catch (DocumentException | IOException e) {
            // Wraps checked exceptions in an unchecked one, since the page event methods that use
            // fonts cannot throw them.
            throw new ExceptionConverter(e);
        }
    }

    public Font getFont10() {
        // A new font object each call, so changing one caller's font does not affect others.
        return new Font(getChineseFont(), 10, Font.NORMAL);
    }

    /**
     * 页码的字体
     */
    public Font getPageNumFont() {
        return new Font(getChineseFont(), 8, Font.NORMAL);
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        // Read when cells are created, so it must be set before export to change the output.
        this.showBorder = showBorder;
    }

    public boolean isFit() {
        return fit;
    }

    /**
     * 图片是否随单元格缩放
     */
    public void setFit(boolean fit) {
        // Passed to the PdfPCell constructor for image cells, deciding whether the image is fitted
        // to the cell.
        this.fit = fit;
    }

    public float getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(float imgWidth) {
        this.imgWidth = imgWidth;
    }

    public float getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(float imgHeight) {
        this.imgHeight = imgHeight;
    }

    public float getBodyCellMinimumHeight() {
        return bodyCellMinimumHeight;
    }

    public void setBodyCellMinimumHeight(float bodyCellMinimumHeight) {
        this.bodyCellMinimumHeight = bodyCellMinimumHeight;
    }

    public boolean isShowRemarkChild() {
        return showRemarkChild;
    }

    /**
     * 有备注的明细在其下另起一行显示备注
     */
    public void setShowRemarkChild(boolean showRemarkChild) {
        this.showRemarkChild = showRemarkChild;
    }

}
