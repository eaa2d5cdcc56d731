/*
 * Prints a delivery note (出货单) as a PDF through the AbstractTranReport base, on a wide, short
 * page. Every part reads the template's data set: its rows feed the detail columns and the
 * quantity and amount totals, and its head row supplies the footer, the header text and the
 * barcode value. The detail table flows through the page body. onEndPage is the iText page-event
 * hook, so the header is rebuilt on every page and written at a fixed position above the body
 * rather than flowing with it.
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

public class TranBC30_L3_Report extends AbstractTranReport {

    /**
     * Sets the page to 216 by 93 with a top margin of 80 and a bottom margin of 10. The header
     * that onEndPage writes starts 5 below the top edge, so it has to fit inside the top margin or
     * it will cover the first body rows.
     */
    public TranBC30_L3_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("出货单");
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(93);
        this.getTemplate().setMarginTop(80);
        this.getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("ListUP_", "统一售价", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole row, so alignment and colspan carry over to the
        // cells that follow until they are set again. For example, the colspan of 1 set for the
        // quantity cell holds for every later cell.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Example: quantities of 2, 3.5 and 1 add up to 6.5, which is printed using the #.##
        // pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // This blank cell sits between the quantity total and the amount total, and the blank
        // cells after the amount pad out the rest of the row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * 打印结尾处备注内容
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Rectangle.LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(4);

        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        table.addCell(cell);

        // A new cell is created so the top padding of 4 and the colspan of 5 from the remark row
        // do not carry into the labels. The five label cells then share this one object and change
        // only the phrase.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Rectangle.LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("复核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("备货人员：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // All fonts use the Chinese base font so that the Chinese labels and field values
            // render.
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // Four columns with relative widths 19:15:13:2, out of a total weight of 49. The title
            // uses the left two columns (34/49 of the width), and the page number and the narrow
            // total-page column take the right two. The table width is the page width minus the
            // left and right margins.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell = new PdfPCell();

            cell.setPaddingTop(5);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("BC30-L3  演示软件  0000-00000000", font8_1));
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Rectangle.LEFT);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font16));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell);

            // The page total comes from getTotalPage as an image rather than as text, and sits in
            // the narrow last column after the current page number.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // Spans two columns and two rows. The title already fills the left two columns of this
            // row, so the barcode lands in the right two columns, under the page number.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);

            // 生成条码图像
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the head's TBNo_ as Code 128 with a bar height of 12. The null bar and text
            // colours leave iText's default colour in place.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            // An empty filler cell with a minimum height of 12 fills the left two columns next to
            // the lower half of the barcode, which completes the grid before the full-width rows.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph("", font8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // The top paddings of -23, -13 and -3 on the three full-width detail rows pull their
            // text upward by different amounts, so the customer, receiver and address lines pack
            // closely under the barcode. Changing one of them moves only that line relative to the
            // others.
            cell.setPaddingTop(-23);
            String text1 = String.format("付款客户：%s　日期：%s　仓别：%s　", head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell.setPhrase(new Paragraph(text1, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingTop(-13);
            cell.setPhrase(new Paragraph(String.format("收货客户：%s  联络人：%s  电话：%s",
                    head.getString("RecName_"), head.getString("Contact_"),
                    head.getString("Tel1_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingTop(-3);
            cell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), font10));
            table.addCell(cell);


            // Writes rows 0 up to, but not including, 10, which covers the seven rows built here.
            // Its top-left corner is at the left margin, 5 below the top edge, on the direct
            // content layer drawn over the body.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5, writer.getDirectContent());
        } catch (Exception de) {
            // Rethrows any font, image or barcode failure unchecked through ExceptionConverter,
            // because this override declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
