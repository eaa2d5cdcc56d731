/*
 * Lays out a printable order form on a 216 by 139 page by filling in the hooks of
 * AbstractTranReport. initColumns declares seven item columns, including unit price and amount.
 * outputTableSum appends a totals row that must line up with those columns. outputReportFoot
 * returns a four-field signature strip, and onEndPage draws the header with the title, page
 * number, barcode and customer lines. All sections read one head row of the template's data set.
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

public class TranOD26_L2_Report extends AbstractTranReport {

    /**
     * The header drawn in onEndPage sits 10 points below the page top regardless of the top margin
     * of 94, so change the two together.
     */
    public TranOD26_L2_Report(HttpServletResponse response) {
        super(response);

        // The file name is appended to CorpName_ to form the printed title.
        getTemplate().setFileName("订货单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(94);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // outputTableSum emits cells spanning exactly these seven columns in this order, so any
        // column change must be repeated there.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 18));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "价格", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    /**
     * Totals Num_ and OriAmount_ in one row spanning 2+1+1+1+1+1 = 7 columns: a label across 序 and
     * 品名规格, the quantity total under 数量, blanks under 单位 and 价格, the amount total under 金额, and a
     * blank under 备注.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        // Both totals are formatted with the pattern #.## before any cell is added; for example,
        // amounts 120.5 and 80 give 200.5.
        String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        // Centre alignment and colspan 1 set here stay on the reused cell for the five cells that
        // follow.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(oriAmount, getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

    }

    /**
     * Builds a borderless four-column signature strip: blank 审核 and 备货 labels, then salesperson
     * (SalesName) and document maker (AppUser_).
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        // One cell carries the padding and alignment for all four entries.
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingTop(8);
        cell2.setPaddingBottom(2);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell2);

        return table;
    }

    /**
     * Draws the header as a four-column table (relative widths 19:15:13:2) as wide as the page
     * minus the side margins. The rows hold the form code, a two-row title with the page number
     * and getTotalPage image beside it, and a barcode two columns wide and three rows tall. Below
     * come a two-column settlement line and full-width receiver, address and remark lines. There
     * is no warehouse, payment-terms or spacer cell.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // 表格的标题
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(0);
            cell1.setBorder(Rectangle.UNDEFINED);
            // The system name from MyConfig sits between the form code BC26-L2 and the trailing
            // fixed text.
            cell1.setPhrase(new Paragraph("BC26-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber() is the page being finished; on page 3 this prints "第3页  ,".
            cell13.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell13);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(2);
            // The barcode spans three rows here, against two in the A4 notice.
            cell51.setRowspan(3);
            // get the content byte from writer
            PdfContentByte cb = writer.getDirectContentUnder();
            // create the barcode object
            Barcode128 code128 = new Barcode128();
            // TBNo_ is the encoded value, so its length sets the barcode width.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // create the barcode image
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(2);
            cell7.setPadding(1);
            // The fields are separated with full-width spaces rather than ASCII spaces.
            String text1 = String.format("结算单位：%s　日期：%s　 管理编号：%s　", head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("ManageNo_"));
            cell7.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell7);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1);
            cell9.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell9);

            // No padding is set on this cell, unlike its neighbours, so iText's default cell
            // padding applies.
            PdfPCell cell101 = new PdfPCell();
            cell101.setColspan(4);
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1);
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell111);

            // The end index 9 is exclusive, so only rows 0–8 of the header can appear. The table
            // is drawn at the left margin, 10 points below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions, such as those from setWidths or Image.getInstance, are wrapped
            // because this override declares none.
            throw new ExceptionConverter(de);
        }
    }
}
