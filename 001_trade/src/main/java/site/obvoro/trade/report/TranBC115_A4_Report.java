/*
 * Lays out a sales-slip PDF on a 210 by 297 page. The constructor sizes the page, initColumns
 * defines eight body columns, outputTableSum adds a totals row, outputReportFoot returns the
 * signature block, and onEndPage draws a header table at fixed coordinates as each page ends.
 * Header and footer text comes from the dataset's head row, while totals come from its rows. In
 * the header, the system-info line spans the whole first row above the title, and a blank two-row
 * block separates the title area from the customer lines.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/**
 * 销售单 A4 打印报表：页眉含结算客户、收货信息，表尾含审核、备货、业务、打印、制单人员及制单日期
 */
public class TranBC115_A4_Report extends AbstractTranReport {

    /**
     * Sets a 107 top margin and a 10 bottom margin. The top margin must cover the nine-row header
     * that onEndPage draws from near the top edge, or the body table starts underneath it.
     */
    public TranBC115_A4_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        getTemplate().setMarginTop(107);
        getTemplate().setMarginBottom(10);

    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Column widths total 43, and the product-name column is centred. outputTableSum assumes
        // this eight-column order when it places its two totals.
        pt.addColumn(new StringColumn("It_", "序", 2));
        pt.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 18).setAlign("center"));
        pt.addColumn(new StringColumn("NumAndUnit_", "数量", 3));
        pt.addColumn(new NumberColumn("OriUP_", "单价", 3));
        pt.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        pt.addColumn(new NumberColumn("ListUP_", "统一价", 4));
        pt.addColumn(new StringColumn("PackageNumAndBoxUnit_", "件数", 4));
        pt.addColumn(new StringColumn("Remark_", "备注", 5).setAlign("center"));

    }

    /**
     * Writes the totals row: a label over the first two columns, a quantity total under 数量, an
     * amount total under 金额, and blanks up to the eighth column. The cell is created before the
     * sums, and SumRecord must run() before any getDouble call.
     */
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = this.createDataCell();
        DataSet dataSet = getTemplate().dataSet();
        SumRecord sum = new SumRecord(dataSet);
        // TNum, not Num_, supplies the quantity total shown below.
        sum.addField("Num_", "OriAmount_", "TNum");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // %s prints the double through Double.toString, so a total of 12 shows as 12.0 and is not
        // trimmed like the amount.
        cell.setPhrase(new Paragraph(String.format("%s", sum.getDouble("TNum")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        // The amount uses the #.## pattern. The reused cell keeps the centred alignment and
        // colspan 1 set for the quantity cell, and addCell stores a separate copy each time.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        table.addCell(cell);
        // Three blank cells fill 统一价, 件数 and 备注, bringing the row to exactly eight columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
    }

    /**
     * Five-column signature table kept in one piece. The first row gives 审核 and 备货 as bare labels,
     * plus the salesperson, printing user and creator from the head row. The second row has a
     * four-column blank, then AppDate_ under 制单.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        // A top padding of 8 puts space above the signature labels; all five share it because one
        // cell is reused.
        cell.setPaddingTop(8);
        cell.setPaddingBottom(2);
        // 定义用户信息格子
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        // The date row uses its own unpadded cell. The spacer carries no font, and colspan then
        // drops to 1 so the date lands in the fifth column.
        PdfPCell dateCell = new PdfPCell();
        dateCell.setBorder(PdfPCell.UNDEFINED);
        dateCell.setColspan(4);
        dateCell.setPhrase(new Paragraph(""));
        table.addCell(dateCell);
        dateCell.setColspan(1);
        dateCell.setPhrase(new Paragraph(String.format("%s", head.getString("AppDate_")), getFont10()));
        table.addCell(dateCell);

        return table;
    }

    /**
     * End-of-page callback that draws the header at a fixed position. Every value comes from the
     * head row, so all pages repeat the same customer details and differ only in the page number.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 生成一个10号字大小的指定字体的字符串
            Font f = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font_info = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f3 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Uses 19:15:13:2 column weights across the page width minus the left and right
            // margins. A total width must be set before writeSelectedRows can place the table.
            table.setWidths(new int[]{19, 15, 13, 2});

            // 系统信息
            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingTop(0f);
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setPhrase(new Paragraph("BC115-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", font_info));
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Spanning all four columns makes system info the whole first row, pushing the title
            // down to row two.
            cell2.setColspan(4);

            // 制表信息
            table.addCell(cell2);

            PdfPCell cell = new PdfPCell();

            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title covers the left two columns of rows two and three. Row two's right half
            // takes the page number and the total-page image.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f3));
            table.addCell(cell);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font));
            table.addCell(cell3);
            // Total pages come from getTotalPage() as an image; only the current page number is
            // known while this page ends.
            PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setRight(0);
            // 总共页数
            table.addCell(cell4);

            // 单据备注
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(PdfPCell.UNDEFINED);
            // Only two columns are free on row three because the title still occupies the left
            // pair. A minimum height of 12 keeps the row open when HeadRemark is empty.
            cell9.setColspan(2);
            cell9.setMinimumHeight(12);
            cell9.setPhrase(new Paragraph(head.getString("HeadRemark"), font));
            table.addCell(cell9);

            // This empty full-width two-row block follows the title rows, after the header remark,
            // so the remark stays in the right-hand half.
            PdfPCell cell_8 = new PdfPCell();
            cell_8.setBorder(PdfPCell.UNDEFINED);
            // With the title on rows two and three and this block on rows four and five, the
            // customer lines that follow fall on rows six to nine.
            cell_8.setColspan(4);
            cell_8.setRowspan(2);
            cell_8.setPhrase(new Paragraph(""));
            table.addCell(cell_8);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(4);
            cell5.setPadding(1);
            cell5.setPaddingTop(5);
             // Settlement customer, document date and warehouse, joined by full-width spaces;
             // TBDate_ is read through getFastDate.
             String x = String.format("结算客户：%s　日期：%s　仓别：%s", head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell5.setPhrase(new Paragraph(x, f));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(4);
            cell6.setPadding(1);
            cell6.setPhrase(new Paragraph(
                    String.format("收货客户：%s　%s　%s　", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")),
                    f));
            table.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(PdfPCell.UNDEFINED);
            cell7.setColspan(4);
            cell7.setPadding(1);
            cell7.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f));
            table.addCell(cell7);

            // 单据备注
            PdfPCell cell10 = new PdfPCell();
            cell10.setColspan(4);
            cell10.setPadding(1);
            cell10.setBorder(PdfPCell.UNDEFINED);
            cell10.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f));
            table.addCell(cell10);

            // There are exactly nine rows: system info, two title rows, two blank rows and four
            // customer lines, so 0 to 9 writes them all. Output starts 10 points below the top
            // edge, at the template's left margin.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            // Checked exceptions cannot leave onEndPage, so any failure is rethrown inside iText's
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
