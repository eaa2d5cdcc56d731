/*
 * Prints a sales return slip as a PDF on a short page, driven by the report's dataset: the head
 * row supplies the header fields and the detail rows fill the item table. initColumns fixes the
 * eight item columns, and outputTableSum appends one totals row whose cells line up with them.
 * outputReportFoot adds the preparer line after the table. onEndPage draws the page header at a
 * fixed position at the top of each page, and the top margin set in the constructor keeps the
 * table body clear of it.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranAGReport_AG30_L2 extends AbstractTranReport {

    /**
     * Page size and top margin go to the shared template before any page is produced; the 92 top
     * margin reserves the band where onEndPage writes its header.
     */
    public TranAGReport_AG30_L2(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName("销货退回单");
        this.getTemplate().setMarginTop(92f);
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
    }

    /**
     * Column order matters: outputTableSum emits its cells in this same left-to-right order, so
     * adding, removing or reordering a column here means changing the totals row too.
     */
    @Override
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("It_", "序", 2));
        pt.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        pt.addColumn(new StringColumn("Desc_", "品名规格", 18));
        pt.addColumn(new NumberColumn("Num_", "数量", 3));
        pt.addColumn(new StringColumn("Unit_", "单位", 3));
        pt.addColumn(new NumberColumn("OriUP_", "单价", 3));
        pt.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        pt.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for every totals cell; iText's PdfPTable.addCell stores a
        // copy, so later changes to col do not alter cells already added.
        PdfPCell col = createDataCell();
        // Totals Num_ and OriAmount_ over the template's dataset, and run() must come before
        // getDouble reads them.
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField(new String[]{"Num_", "OriAmount_"});
        sumRecord.run();

        col.setHorizontalAlignment(Element.ALIGN_LEFT);
        col.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The label spans three columns, over It_, PartCode_ and Desc_, so the next cell lands
        // under Num_.
        col.setColspan(3);
        table.addCell(col);

        col.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern keeps at most two decimal places.
        col.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        col.setColspan(1);
        table.addCell(col);
        // Blank cells under Unit_ and OriUP_, since neither column has a meaningful total.
        col.setPhrase(new Paragraph("", this.getFont10()));
        col.setColspan(1);
        table.addCell(col);
        col.setPhrase(new Paragraph("", this.getFont10()));
        col.setColspan(1);
        table.addCell(col);

        col.setHorizontalAlignment(Element.ALIGN_CENTER);
        col.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), this.getFont10()));
        col.setColspan(1);
        table.addCell(col);
        
        // A blank cell under Remark_ closes the row: 3 spanned plus 5 single cells equals the
        // eight columns.
        col.setPhrase(new Paragraph("", this.getFont10()));
        col.setColspan(1);
        table.addCell(col);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // One full-width column holding a single right-aligned cell.
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the footer from being split across a page break.
        table.setKeepTogether(true);

        PdfPCell footCell = new PdfPCell();
        DataRow dataRow = dataSet.head();
        footCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        footCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        footCell.setBorder(PdfPCell.UNDEFINED);
        footCell.setPaddingTop(5f);
        // The preparer name comes from AppUser_ in the dataset's head row.
        footCell.setPhrase(new Paragraph(String.format("制表：%s", dataRow.getString("AppUser_")), this.getFont10()));
        table.addCell(footCell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font sysFont8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            // Header fields are read from the head row of the same dataset that feeds the item
            // table.
            DataRow headRecord = this.getTemplate().dataSet().head();

            //top table
            PdfPTable pageHead = new PdfPTable(5);
            pageHead.getDefaultCell().setMinimumHeight(5f);
            // The header fills the page width between the left and right margins.
            pageHead.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Relative widths summing to 55, so the first column gets 19/55 of the usable width.
            pageHead.setWidths(new int[]{19, 15, 7, 12, 2});

            //标题
            PdfPCell titleCell = new PdfPCell();
            titleCell.setBorder(PdfPCell.UNDEFINED);
            titleCell.setPhrase(new Paragraph(headRecord.getString("CorpName_"), font18));
            titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            titleCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            titleCell.setPaddingLeft(72f);
            // The title spans columns 0–2 across the first two rows, leaving columns 3–4 for the
            // function number on row one and the page count on row two.
            titleCell.setColspan(3);
            titleCell.setRowspan(2);
            pageHead.addCell(titleCell);

            //功能号
            PdfPCell pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setPhrase(
                    new Paragraph(new StringBuilder()
                            .append("AG30-L2").append("  ")
                            .append(MyConfig.product().pdfSysName()).append(" 0000-00000000")
                            .toString(), sysFont8));
            pdfCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfCell.setColspan(2);
            pageHead.addCell(pdfCell);

            //页次
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Sits in column 3 of row two, beside the total-page image in column 4.
            pdfCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", font8));
            pageHead.addCell(pdfCell);

            //总页数
            pdfCell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setRight(0);
            pageHead.addCell(pdfCell);

            //单据名称
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfCell.setColspan(3);
            pdfCell.setPaddingLeft(72f);
            // Third row: the document name set in the constructor spans three columns, and the
            // barcode takes the remaining two.
            pdfCell.setPhrase(new Paragraph(this.getTemplate().getFileName(), font18));
            pageHead.addCell(pdfCell);

            //条码
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setColspan(2);
            pdfCell.setPaddingLeft(6f);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 headBarcode = new Barcode128();
            // The barcode encodes the return number TBNo_ from the head row.
            headBarcode.setCode(headRecord.getString("TBNo_"));
            headBarcode.setBarHeight(12f);
            Image imgHead = headBarcode.createImageWithBarcode(cb, null, null);
            pdfCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", this.getPageNumFont()));
            pdfCell.setImage(imgHead);
            pageHead.addCell(pdfCell);

            //退货客户
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setPhrase(new Paragraph(String.format("退货客户 ："
                    + "%s ", headRecord.getString("CusName_")), font10));
            pageHead.addCell(pdfCell);

            //退货单号
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setPhrase(new Paragraph(String.format("退货单号 ："
                    + "%s", headRecord.getString("TBNo_")), font10));
            pageHead.addCell(pdfCell);

            //退货日期
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            // Colspan 3 completes the fourth row: customer (1) plus number (1) plus date (3)
            // equals five columns.
            pdfCell.setColspan(3);
            pdfCell.setPhrase(new Paragraph(String.format("退货日期 ："
                    + "%s", headRecord.getFastDate("TBDate_")), font10));
            pageHead.addCell(pdfCell);

            // Rows 0 to 9 covers every row built here; the table's top edge is placed 20 units
            // below the page top at the left margin.
            pageHead.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // iText's ExceptionConverter rethrows checked exceptions, such as those from setWidths
            // or image creation, as unchecked ones, since this override cannot declare them.
            throw new ExceptionConverter(de);
        }
    }

}
