/*
 * Renders a sales slip as a PDF on top of AbstractTranReport: the constructor fixes page size, top
 * margin and file name, initColumns declares nine body columns, outputTableSum appends a totals
 * row, outputReportFoot returns a signature block, and onEndPage draws a header with a barcode and
 * customer details at fixed coordinates. SumRecord totals fields over the template's dataset rows,
 * while the dataset's head row supplies the header and footer fields. The header title joins
 * CorpName_ with the file name set in the constructor, so changing that name changes the printed
 * title. The totals row is laid out against the column order in initColumns, so the two must
 * change together.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBCReport_132004 extends AbstractTranReport {

    /**
     * onEndPage writes its header 20 units below the page's top edge whatever this margin is, so
     * the 142 top margin is what keeps body rows from starting underneath that header.
     */
    public TranBCReport_132004(HttpServletResponse resp) {
        super(resp);
        // This name is appended to CorpName_ to form the large title in onEndPage.
        getTemplate().setFileName("销售单");
        getTemplate().setMarginTop(142);
        getTemplate().setPageHeight(279);
        getTemplate().setPageWidth(210);
    }

    /**
     * Declares nine columns keyed by body-row fields, with ComplexColumn putting both Desc_ and
     * Spec_ under one heading; the third arguments add up to 2+16+4+3+4+4+4+3+10 = 50, and
     * outputTableSum depends on this exact order.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new NumberColumn("ListUP_", "统一价", 4));
        template.addColumn(new NumberColumn("PackageNum_", "件数", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Adds one totals row whose spans add up to the nine columns of initColumns (2 + 7 × 1 = 9),
     * so each total lands under its own heading: quantity under 数量 and amount under 金额.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every addCell, and its colspan and alignment carry over to
        // the next add unless reset, which is why each step sets colspan again and why the blanks
        // after a centred total stay centred.
        PdfPCell cel = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();

        // 汇总：数量、金额
        cel.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Label spanning the 序 and 品名规格 columns.
        cel.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cel.setColspan(2);
        tableBody.addCell(cel);

        cel.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Quantity total shown with the #.## pattern, placed under 数量.
        cel.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cel.setColspan(1);
        tableBody.addCell(cel);

        // Blank cells under 单位 and 单价 keep the amount total aligned under 金额.
        cel.setPhrase(new Paragraph("", getFont10()));
        cel.setColspan(1);
        tableBody.addCell(cel);

        cel.setPhrase(new Paragraph("", getFont10()));
        cel.setColspan(1);
        tableBody.addCell(cel);

        cel.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cel.setColspan(1);
        tableBody.addCell(cel);

        // Three blanks fill 统一价, 件数 and 备注 so the row spans all nine columns.
        cel.setPhrase(new Paragraph("", getFont10()));
        cel.setColspan(1);
        tableBody.addCell(cel);

        cel.setPhrase(new Paragraph("", getFont10()));
        cel.setColspan(1);
        tableBody.addCell(cel);

        cel.setPhrase(new Paragraph("", getFont10()));
        cel.setColspan(1);
        tableBody.addCell(cel);
    }

    /**
     * Builds a five-column footer from the head row: a full-width FootRemark line, then one row of
     * five labels for review, stock preparation, salesperson, printer and author. setKeepTogether
     * asks iText to move the whole table to a new page rather than split it.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable tb = new PdfPTable(5);
        tb.setWidthPercentage(100);
        tb.setHorizontalAlignment(Element.ALIGN_LEFT);
        tb.setKeepTogether(true);
        DataRow head = dataSet.head();
        // 列合并
        final int colspan = 5;
        PdfPCell col = new PdfPCell();
        col.setHorizontalAlignment(Element.ALIGN_TOP);
        col.setVerticalAlignment(Element.ALIGN_MIDDLE);
        col.setBorder(Rectangle.UNDEFINED);
        col.setPaddingTop(2);
        // A span of 5 equals the table's column count, so the remark fills a whole row.
        col.setColspan(colspan);
        col.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        tb.addCell(col);

        // A fresh cell drops the full-width span; its 20-unit top padding opens space between the
        // remark and the signature labels.
        col = new PdfPCell();
        col.setHorizontalAlignment(Element.ALIGN_TOP);
        col.setVerticalAlignment(Element.ALIGN_MIDDLE);
        col.setBorder(Rectangle.UNDEFINED);
        col.setPaddingTop(20);

        // The same cell is added five times with colspan 1, changing only the phrase, which fills
        // exactly one row of the five columns.
        col.setColspan(1);
        col.setPhrase(new Paragraph("审核：", getFont10()));
        tb.addCell(col);

        col.setPhrase(new Paragraph("备货：", getFont10()));
        tb.addCell(col);

        col.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        tb.addCell(col);

        col.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        tb.addCell(col);

        col.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        tb.addCell(col);
        return tb;
    }

    /**
     * Builds a four-column header table and writes it straight onto the writer's direct content at
     * absolute coordinates, outside the document flow. The page number is read from the writer
     * when the method runs, and the total page count is added as an image from getTotalPage. Any
     * exception from widths, images or barcodes is rethrown as iText's unchecked
     * ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8a = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table absolutely and needs a total width, taken as page
            // width minus both template margins and split 19:15:13:2 among the four columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });// 宽比例根据页面大小来定
            PdfPCell cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            // Right-aligned top line across all four columns, built from a fixed prefix and the
            // name returned by MyConfig.product().pdfSysName().
            cel.setPhrase(new Paragraph("BC31-L1  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8a));
            cel.setHorizontalAlignment(Element.ALIGN_RIGHT);

            cel.setColspan(4);
            table.addCell(cel);

            // 第一行
            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setHorizontalAlignment(Element.ALIGN_TOP);
            cel.setColspan(2);
            // This cell spans two columns and two rows, so the page-number and total-page cells
            // that follow take the remaining two columns beside it.
            cel.setRowspan(2);
            cel.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font16));
            table.addCell(cel);// 销货单标题

            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cel.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cel.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cel);

            // 取得页数
            cel = new PdfPCell(Image.getInstance(getTotalPage()));
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setRight(0);
            table.addCell(cel);

            // 第二行
            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setColspan(2);
            cel.setRowspan(2);

            // createImageWithBarcode needs a content byte to build the image on, so the
            // under-content canvas is passed; null colours leave the bars and text in the default
            // colour.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code = new Barcode128();
            // The head row's TBNo_ is encoded as Code 128 with a bar height of 12.
            code.setCode(head.getString("TBNo_"));
            code.setBarHeight(12);
            Image image = code.createImageWithBarcode(cb, null, null);
            cel.setImage(image);
            table.addCell(cel);

            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setColspan(2);
            // The minimum height keeps this row from collapsing when HeadRemark is empty.
            cel.setMinimumHeight(12);
            cel.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            table.addCell(cel);

            // 第三行
            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setColspan(2);
            cel.setPadding(1);
            cel.setPhrase(new Paragraph(
                    String.format("结算客户：%s  日期：%s 仓别：%s 管理编号：%s", head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"),
                            head.getString("ManageNo_")),
                    font10));
            table.addCell(cel);

            cel.setPhrase(new Paragraph(String.format("物流单号：%s", head.getString("FastMail_")), font10));
            table.addCell(cel);

            // 第四行
            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setColspan(4);
            cel.setPadding(1);
            cel.setPhrase(new Paragraph(String.format("收货客户：%s %s %s", head.getString("RecName_"), head.getString("Contact_"), head.getString("TelMobi_")),
                    font10));
            table.addCell(cel);

            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setColspan(4);
            cel.setPadding(1);
            cel.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), font10));
            table.addCell(cel);

            // 第五行
            cel = new PdfPCell();
            cel.setColspan(4);
            cel.setPadding(1);
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setPhrase(new Paragraph(String.format("订单备注：%s", head.getString("Remark_")), font10));
            table.addCell(cel);

            cel = new PdfPCell();
            cel.setColspan(4);
            cel.setPadding(1);
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), font10));
            table.addCell(cel);
            // Writes rows 0 through 9 (the end index is exclusive), left edge at the template's
            // left margin and top 20 units below the page's top edge, so a row added past the
            // tenth would not be drawn.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
