/*
 * Renders a shipment slip as a PDF on top of AbstractTranReport: the constructor sets page size,
 * top margin and file name, initColumns declares nine body columns, outputTableSum appends a
 * totals row, outputReportFoot returns a signature block with a date and an image, and onEndPage
 * draws the header at fixed coordinates. SumRecord totals fields over the template's dataset rows,
 * while the head row supplies header and footer values. The totals row follows the column order of
 * initColumns, so both must change together. The title printed in the header joins CorpName_ with
 * the file name set in the constructor.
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

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.core.ImageConfig;

public class TranBCReport_BC105_L1 extends AbstractTranReport {

    /**
     * onEndPage writes its header 5 units below the page's top edge regardless of margins, so the
     * 135 top margin is what keeps body rows from starting underneath it on the 216 by 279 page.
     */
    public TranBCReport_BC105_L1(HttpServletResponse resp) {
        super(resp);
        // Appended to CorpName_ to form the header title.
        getTemplate().setFileName("出货单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
        getTemplate().setMarginTop(135);
    }

    /**
     * Nine columns keyed by body-row fields, with Desc_ and Spec_ sharing one centred heading; the
     * widths add up to 2+18+3+3+3+3+3+3+10 = 48, and outputTableSum relies on this order.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("ListUP_", "统一价", 3));
        template.addColumn(new NumberColumn("PackageNum_", "件数", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("center"));
    }

    /**
     * Adds a totals row whose spans cover the nine columns (2 + 7 × 1 = 9): the label spans 序 and
     * 品名规格, the quantity total sits under 数量 and the amount total under 金额.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The cell is reused for every addCell, so colspan and alignment persist between adds;
        // colspan is reset each time and blanks after a centred total stay centred.
        PdfPCell cel = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();
        // 汇总：数量、金额
        cel.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cel.setColspan(2);
        tableBody.addCell(cel);

        cel.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cel.setColspan(1);
        tableBody.addCell(cel);

        // Two blanks under 单位 and 单价 move the next value into the 金额 column.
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

        // Three blanks fill 统一价, 件数 and 备注 to complete the row.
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
     * Builds a five-column footer: a full-width FootRemark line, a row of five signature labels, a
     * row with AppDate_ in the last column, then a full-width image. Image.getInstance throws
     * checked exceptions, so the body is wrapped and failures are rethrown as ExceptionConverter.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        try {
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
            col.setPaddingTop(4);
            // A span of 5 matches the table's column count, giving the remark a whole row.
            col.setColspan(colspan);
            col.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
            tb.addCell(col);

            // A fresh cell drops the full-width span; 10 units of top padding separate the labels
            // from the remark.
            col = new PdfPCell();
            col.setHorizontalAlignment(Element.ALIGN_TOP);
            col.setVerticalAlignment(Element.ALIGN_MIDDLE);
            col.setBorder(Rectangle.UNDEFINED);
            col.setPaddingTop(10);

            // The same cell goes in five times at colspan 1 with only the phrase changed, which
            // fills exactly one five-column row.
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

            // A blank spanning four columns followed by the same cell at colspan 1 puts AppDate_
            // in the fifth column, under the 制单 label (4 + 1 = 5).
            col = new PdfPCell();
            col.setBorder(Rectangle.UNDEFINED);
            col.setColspan(4);
            col.setPhrase(new Paragraph(" ", getFont10()));
            tb.addCell(col);

            col.setColspan(1);
            col.setPhrase(new Paragraph(head.getString("AppDate_"), getFont10()));
            tb.addCell(col);

            // 集團二維碼
            PdfPCell col_image = new PdfPCell();
            col_image.setBorder(Rectangle.UNDEFINED);
            col_image.setHorizontalAlignment(Element.ALIGN_CENTER);
            col_image.setColspan(5);
            // The image comes from the source returned by ImageConfig.Report_icode_172005 and sits
            // in a full-width cell fixed at 200 high.
            Image image = Image.getInstance(ImageConfig.Report_icode_172005());// 二維碼地址
            col_image.setFixedHeight(200);
            col_image.setImage(image);
            tb.addCell(col_image);
            return tb;
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

    /**
     * Builds a four-column header table and writes it onto the writer's direct content at absolute
     * coordinates, outside the document flow. The page number is read from the writer at call time
     * and the total count is an image from getTotalPage. Any exception is rethrown as iText's
     * unchecked ExceptionConverter.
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
            // writeSelectedRows needs a total width, here page width minus both template margins,
            // split 19:15:13:3 among the columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 3 });// 宽比例根据页面大小来定
            PdfPCell cel = new PdfPCell();
            // Right-aligned top line across all four columns, with 5 units of padding above it.
            cel.setPaddingTop(5);
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setPhrase(new Paragraph("BC105-L1  示例平台  0000-00000000", font8a));
            cel.setHorizontalAlignment(Element.ALIGN_RIGHT);

            cel.setColspan(4);
            table.addCell(cel);

            // 第一行
            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setHorizontalAlignment(Element.ALIGN_TOP);
            cel.setColspan(2);
            // Spanning two columns and two rows, the title leaves the other two columns for the
            // page-number and total-page cells.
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

            // createImageWithBarcode builds the image on the under-content canvas; null colours
            // keep the default colour for bars and text.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code = new Barcode128();
            // The head row's TBNo_ is encoded as Code 128 with bar height 15.
            code.setCode(head.getString("TBNo_"));
            code.setBarHeight(15);
            Image image = code.createImageWithBarcode(cb, null, null);
            cel.setImage(image);
            table.addCell(cel);

            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setColspan(2);

            cel.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            table.addCell(cel);

            // 第三行
            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setColspan(4);
            cel.setPadding(1);
            cel.setPaddingTop(-5);
            cel.setPhrase(new Paragraph(
                    String.format("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s", head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"),
                            head.getString("ManageNo_")),
                    font10));
            table.addCell(cel);

            // 第四行
            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setColspan(2);
            cel.setPadding(1);
            cel.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s　", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")),
                    font10));
            table.addCell(cel);

            cel.setPhrase(new Paragraph(String.format("物流单号：%s　", head.getString("FastMail_")), font10));
            table.addCell(cel);

            // 第五行
            cel = new PdfPCell();
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setColspan(4);
            cel.setPaddingTop(-2);
            cel.setPadding(1);
            cel.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), font10));
            table.addCell(cel);

            // 第六行
            cel = new PdfPCell();
            cel.setColspan(4);
            cel.setPadding(1);
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            table.addCell(cel);

            // 第七行
            cel = new PdfPCell();
            cel.setColspan(4);
            cel.setPadding(1);
            cel.setBorder(Rectangle.UNDEFINED);
            cel.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), font10));
            table.addCell(cel);

            // Writes rows 0 through 9 (end index exclusive) with the left edge at the template's
            // left margin and the top 5 units below the page's top edge; a row added past the
            // tenth would not appear.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
