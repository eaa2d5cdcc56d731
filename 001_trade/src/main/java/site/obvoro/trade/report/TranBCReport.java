/*
 * Builds the sales order PDF (file name 销售单): one line per item with quantity, price, amount,
 * retail price and remark. A summary row totals quantity and amount. A keep-together footer holds
 * the closing remark and sign-off fields. onEndPage draws a ten-row header on each page, with
 * title, page number, a Code 128 barcode of the order number and the customer, delivery and
 * payment details, all taken from the dataset head.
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

public class TranBCReport extends AbstractTranReport {

    public TranBCReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("销售单");
        // A top margin of 155 leaves room for the tall header that onEndPage draws from 20 points
        // below the page top, so body rows start beneath it.
        this.getTemplate().setMarginTop(155.0f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // Description and specification share one wide left-aligned column, so the summary label
        // later spans this column and the sequence column.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("ListUP_", "零售价", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();

        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Only quantity and original amount are totalled; run() must come before the getDouble
        // reads below.
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The label covers the sequence and description/spec columns. The reused cell keeps its
        // last alignment, so the empty cells after the quantity total stay centred.
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Empty cells sit under the unit and unit-price columns, which have no meaningful total.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The amount total is formatted with #.##, so 1250.50 prints as 1250.5.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        int cols = 5;
        PdfPTable table = new PdfPTable(cols);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the table together moves the whole footer to the next page instead of splitting
        // the remark from the signature lines.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        // 单据备注
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2);
        cell.setColspan(5);
        // The first row is the order's closing remark across all five columns.
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        table.addCell(cell);

        // 单据签核
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // The 20-point top padding leaves writing space above the five sign-off labels. The same
        // cell is re-added five times with only its phrase changed, filling exactly one row of
        // five columns: review, stock preparation, salesperson, printing user and preparer.
        cell.setPaddingTop(20);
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

        // 客户签字
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(5);
        // The last row is a full-width line for the customer's signature.
        cell.setPhrase(new Paragraph("客户签字：", this.getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The Font objects are rebuilt on every page event; f18 is created at size 16.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Widths 19:15:13:2 give the first two columns most of the space, with a narrow fourth
            // column for the total-page image.
            table.setWidths(new int[] { 19, 15, 13, 2 });
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("ISO-BC01-A4 " + " " + MyConfig.product().pdfSysName() + " 010-55550100", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title spans two columns and two rows, so it occupies the left half of rows 2 and
            // 3 while the page number and barcode fill the right half.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page number and the total-page image complete row 2 in columns 3 and 4.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // Because the title still holds columns 1–2 of row 3, this two-by-two barcode cell
            // lands in columns 3–4 of rows 3 and 4.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the order number from head field TBNo_ and is drawn with a bar
            // height of 12.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            // The head remark fills columns 1–2 of row 4, beside the lower half of the barcode,
            // and a minimum height of 12 keeps the row from collapsing when the remark is empty.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // Settlement customer, order date and warehouse code share one full-width row.
            String text1 = String.format("结算客户：%s  日期：%s 仓别：%s", head.getString("CusName_"), head.getFastDate("TBDate_"),
                    head.getString("WHCode_"));
            cell.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            // The logistics number takes one column and the management number the remaining three,
            // together one row.
            cell.setPhrase(new Paragraph(String.format("物流单号：%s", head.getString("FastMail_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("管理编号：%s", head.getString("ManageNo_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // Receiving customer name, contact and mobile number are joined with spaces on one
            // row.
            cell.setPhrase(new Paragraph(
                    String.format("收货客户：%s %s %s", head.getString("RecName_"), head.getString("Contact_"), head.getString("TelMobi_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("订单备注：%s", head.getString("Remark_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), f10));
            table.addCell(cell);

            // The rows counted out are system info, two title rows, remark, settlement, logistics,
            // receiver, address, order remark and payment terms, ten in all, which the row bound
            // of 10 covers exactly. Adding a row would leave it unwritten unless the bound is
            // raised.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Any failure is rethrown as an unchecked ExceptionConverter because the page-event
            // method cannot declare checked exceptions.
            throw new ExceptionConverter(de);
        }
    }

}
