/*
 * Lays out a printed sales slip as a PDF. initColumns sets the seven item columns, and
 * outputTableSum adds a totals row under the items. outputReportFoot builds a keep-together footer
 * from the head row of the data set it is given. onEndPage draws a header block at a fixed spot
 * near the top of the page. That header holds the title, a page counter, a barcode of TBNo_, the
 * consignee, the address and a remark. The header and footer read only the head row, while the
 * totals row sums the template data set's item rows.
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
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBCReport3_181018 extends AbstractTranReport {

    public TranBCReport3_181018(HttpServletResponse response) {
        super(response);
        // The top margin of 112 keeps body rows clear of the header that onEndPage draws starting
        // 20 units below the page top. Shrinking it could let item rows print over the header.
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        this.getTemplate().setMarginTop(112);
        this.getTemplate().setFileName("销售单");
    }

    /**
     * The order of these columns fixes the cell order that outputTableSum must follow. Adding or
     * moving a column means changing the totals row too. Desc_ and Spec_ share the single product
     * column.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OutUP2_", "单价", 3));
        template.addColumn(new NumberColumn("OutUP2Amount", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Adds one row whose cells line up with the seven columns: a label over sequence and product
     * (2), the quantity total, blanks for unit and price, the amount total and a blank remark.
     * That gives 2+1+1+1+1+1 = 7, so the row closes exactly.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every column, so alignment and colspan set for one cell
        // carry over to the next unless reset.
        PdfPCell cell = this.createDataCell();
        // 小计
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Only quantity and amount are totalled, and getDouble reads them back below.
        sum.addField(new String[] { "Num_", "OutUP2Amount" });
        sum.run();

        cell.setHorizontalAlignment(Phrase.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OutUP2Amount")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Five columns. The first row spans all five for the fixed payment and contact text. The
     * second row splits 2+2+1 into preparer (AppUser_), salesperson (SalesName) and an empty
     * warehouse label. setKeepTogether asks iText not to split this table across pages.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f = this.getFont10();

        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Phrase.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2);// 单元内元素距外框距离（默认为0）
        cell.setColspan(5);
        cell.setPhrase(new Paragraph("免费帐号：工行 0000  0000  0000  000  0000      农行 0000  0000  0000  0000  000  户名：李华\n" +
                "查询电话：400 000 0000     0000—0000000", f));
        table.addCell(cell);

        // The cell from the first row is reused, so its border and padding carry over. Only
        // alignment and colspan change per cell.
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2);// 单元内元素距外框距离（默认为0）
        cell.setColspan(2);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), f));
        table.addCell(cell);
        cell.setColspan(2);
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), f));
        table.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("仓库：", f));
        table.addCell(cell);
        return table;
    }

    /**
     * Places the header with absolute coordinates, outside the normal document flow. Any failure,
     * including iText's checked exceptions, is rethrown wrapped in the unchecked
     * ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font titleFont = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font bigFont = new Font(this.getChineseFont(), 20, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // Absolute placement needs a total width, here the page width minus both template
            // margins. setWidths splits it 19:15:13:2. For example, with a usable width of 490 the
            // first column gets 490*19/49 = 190.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });
            PdfPCell cell;

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("BC106-L2" + "   " + MyConfig.product().pdfSysName() + " 0000-00000000", titleFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // In row 1 the title spans columns 0-1 and rows 1-2. That leaves columns 2 and 3 of
            // row 1 for the page number and the total-page image.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setMinimumHeight(20);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), bigFont));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The number comes from the writer for the page being finished. The image from
            // getTotalPage() sits in the next cell.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // Columns 0-1 of row 2 are still held by the title's rowspan, so this barcode cell
            // lands in columns 2-3 and spans rows 2 and 3.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));// 条形码内容
            code128.setBarHeight(12.0f);
            // Null bar and text colours make iText use its defaults. The content byte is only the
            // canvas the barcode image is built against.
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            table.addCell(cell);

            // Columns 0-1 of row 3 are the only free slots beside the barcode's rowspan.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setColspan(2);
            cell.setMinimumHeight(2);
            cell.setPhrase(new Paragraph(String.format("收货客户：%s　%s", head.getString("RecName_"), head.getString("Tel1_")), f));
            table.addCell(cell);

            // The address and the remark each take a full row, rows 4 and 5.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(2);
            cell.setMinimumHeight(2);
            cell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f));
            table.addCell(cell);

            // Rows 0 to 9 are requested, which covers all six built rows. The table's top-left
            // corner is placed at the left margin, 20 units below the page top.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
