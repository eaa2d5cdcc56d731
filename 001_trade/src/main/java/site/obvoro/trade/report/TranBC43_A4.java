/*
 * Prints an A4 sales slip with prices as a PDF through AbstractTranReport hooks. The constructor
 * sets a 210 by 297 page with a 115 top margin, and initColumns declares eight detail columns.
 * onEndPage draws a header block at a fixed spot, outputTableSum adds a totals row, and
 * outputReportFoot returns the sign-off table. Header fields come from the template DataSet's head
 * row and totals from its rows. Unlike TranBC42_A4_Report, it shows unit price, amount and
 * shipping warehouse, prints an amount total, puts HeadRemark under the barcode and has no
 * payment-terms line.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBC43_A4 extends AbstractTranReport {

    public TranBC43_A4(HttpServletResponse resp) {
        // Settings go on the shared template before any callback reads them; onEndPage reuses this
        // file name as its title suffix.
        super(resp);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        getTemplate().setMarginTop(115);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 3));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("CWCode_", "发货仓别", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Ratio 19:15:11:2 over the width left after both side margins, so wider margins
            // shrink every column in proportion.
            table.setWidths(new int[]{19, 15, 11, 2});
            // 1、右上角标
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setPhrase(new Paragraph("BC43-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setColspan(4);
            table.addCell(cell2);
            // 2、单头
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_TOP);
            cell1.setColspan(2);
            cell1.setRowspan(2);
            cell1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell1);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(PdfPCell.UNDEFINED);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Current page number from the writer; the total is an image from getTotalPage() in
            // the narrow last column.
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(2);
            cell6.setRowspan(4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Code 128 of the document number TBNo_, drawn through a template made from the
            // under-content, with bar height 14.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(14); //条码高度
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell6.setImage(image);
            table.addCell(cell6);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(4);
            cell51.setMinimumHeight(12);
            // HeadRemark fills the spacer row under the title block; the 20 bottom padding
            // separates it from the customer line.
            cell51.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            cell51.setPaddingBottom(20);
            table.addCell(cell51);
            // 3、公式信息
            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1);
            // Settlement customer, date from getFastDate, warehouse and management number share
            // one full-width line.
            String text1 = String.format("结算客户：%s      日期：%s      仓别：%s      管理编号：%s", head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell71.setPhrase(new Paragraph(text1, font10));
            table.addCell(cell71);
            // 4、其它信息
            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(PdfPCell.UNDEFINED);
            cell81.setColspan(4);
            cell81.setPadding(1);
            cell81.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s      物流单号：%s", head.getString("RecName_"), head.getString("Contact_"),
                    head.getString("Tel1_"), head.getString("FastMail_")), font10));
            table.addCell(cell81);

            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(PdfPCell.UNDEFINED);
            cell101.setColspan(4);
            cell101.setPadding(1);
            cell101.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), font10));
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1);
            cell111.setBorder(PdfPCell.UNDEFINED);
            // The head row's Remark_ is labelled as the order remark, apart from the per-line
            // Remark_ column.
            cell111.setPhrase(new Paragraph(String.format("订单备注：%s", head.getString("Remark_")), font10));
            table.addCell(cell111);

            // Only rows 0 through 9 are written, from the left margin 3 units below the page top;
            // a row beyond that range would be left out.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 3, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The two-column label covers the sequence and name-and-spec columns, putting the next
        // cell under quantity.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // Back to one column so the following cells line up one per column.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // After blanks for unit and unit price, this total sits in the sixth column, under amount.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 设置不拆行 true或另存跨行
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        // 1、第一行
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(PdfPCell.UNDEFINED);
        cell2.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), this.getFont10()));
        cell2.setColspan(5);
        table.addCell(cell2);
        // 2、第二行
        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_TOP);
        cell3.setVerticalAlignment(Element.ALIGN_LEFT);
        cell3.setBorder(PdfPCell.UNDEFINED);
        // One cell serves all five labels, so this 15 top padding applies to each.
        cell3.setPaddingTop(15);
        cell3.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph("备货：", this.getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), this.getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell3);
        return table;
    }
}
