/*
 * Prints a sales slip (销售单) as a PDF through the AbstractTranReport base, on a taller page than
 * the delivery-note layout. The rows of the template's data set fill the detail columns. The
 * summary row mixes a value summed over those rows with totals taken straight from the head row,
 * and adds a brand summary line below. The head row also drives the footer signatures and the
 * header that onEndPage, the iText page-event hook, redraws at a fixed position on every page.
 * That header carries the title, page count, a Code 128 barcode of TBNo_, and customer, delivery
 * and payment lines.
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

public class TranBC40_L2_Report extends AbstractTranReport {

    /**
     * Sets a 216 by 140 page with a top margin of 123. That margin is the room the body leaves for
     * the header written from 5 below the top edge. No bottom margin is set here, so the
     * template's own value applies.
     */
    public TranBC40_L2_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("销售单");
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(140);
        this.getTemplate().setMarginTop(123);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("ListUP_", "统一价", 3));
        template.addColumn(new NumberColumn("PackageNum_", "件数", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Concatenating with an empty string prints the Double in its default form, so a TNum of
        // 12 shows as 12.0, unlike the amount, which is formatted with #.##.
        cell.setPhrase(new Paragraph(getTemplate().dataSet().head().getDouble("TNum") + "", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The two blanks fill the unit and unit-price positions, which puts the amount total under
        // OriAmount_. The three blanks after it cover ListUP_, PackageNum_ and Remark_.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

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

        // Alignment is reset to left and the colspan set to 9, so the BrandRemark_ text takes a
        // whole row of its own beneath the totals.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(String.format("各品牌销售金额汇总：%s", getTemplate().dataSet().head().getString("BrandRemark_")), this.getFont10()));
        cell.setColspan(9);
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

        // A fresh cell drops the remark row's padding and colspan. The label cells then reuse this
        // object and change only the phrase.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Rectangle.LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("备货：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // Six columns with weights 19:7:8:8:13:3, a total of 58. The title spans the first
            // four (42/58), the page number takes 13/58, and the total-page image takes 3/58. The
            // table width is the page width minus both side margins.
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 7, 8, 8, 13, 3});
            PdfPCell cell = new PdfPCell();

            cell.setPaddingTop(5);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("BC80-L2  演示软件  0000-00000000", font8_1));
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setColspan(6);
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Rectangle.LEFT);
            cell.setColspan(4);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font16));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell);

            // The total page count is placed as an image obtained from getTotalPage, next to the
            // current page number.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // The barcode cell spans the last two columns and five rows, so it runs down beside
            // the detail lines that follow.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(5);

            // 生成条码图像
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes TBNo_ as Code 128 with a bar height of 15. The null colours leave iText's
            // default.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(15);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(6);
            // A top padding of 15 pushes the first detail line (settlement customer, date,
            // warehouse, ManageNo_) down clear of the title row.
            cell.setPaddingTop(15);
            String text1 = String.format("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s "
                    , head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text1, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(6);
            cell.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s　",
                    head.getString("RecName_"), head.getString("Contact_"),
                    head.getString("Tel1_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(6);
            cell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(6);
            cell.setBorder(Rectangle.UNDEFINED);
            // Puts the logistics number from FastMail_ and the head's Remark_ on one line,
            // separated by a run of spaces.
            cell.setPhrase(new Paragraph(String.format("物流单号：%s               备注说明：%s", head.getString("FastMail_"), head.getString("Remark_")), font10));
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setColspan(6);
            cell.setBorder(Rectangle.UNDEFINED);
            // Shows the head's PayType field as the last header line.
            cell.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), font10));
            table.addCell(cell);

            // Writes rows 0 up to, but not including, 10 at the left margin, 5 below the top edge,
            // on the direct content layer drawn over the body.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5, writer.getDirectContent());
        } catch (Exception de) {
            // Converts any font, image or barcode failure into an unchecked ExceptionConverter,
            // because this override declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
