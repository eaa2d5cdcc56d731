/*
 * Lays out a sales-slip PDF on a small custom page. The constructor sizes the page and names the
 * file, initColumns defines eight body columns, outputTableSum appends a totals row, and
 * outputReportFoot returns a signature block. onEndPage, the iText end-of-page callback, draws a
 * header table at fixed coordinates. Totals come from the template dataset's rows, while every
 * header and footer text comes from its head row. The header sits outside the body flow, so only
 * the top margin set in the constructor keeps body rows clear of it.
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
 * 销售单打印报表：页眉含结算客户、收货信息，表尾含审核、备货、业务、打印、制单人员及制单日期
 */
public class TranBC114_L2_Report extends AbstractTranReport {

    /**
     * Page width 216 and height 139 are in the template's own units. The top margin of 97 must
     * stay tall enough for the header block that onEndPage writes down from near the top edge, or
     * body rows print over it.
     */
    public TranBC114_L2_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(97);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Eight columns are bound to dataset fields, and their trailing numbers sum to 42, with
        // the product-name column taking 16. outputTableSum places its totals by this column
        // order, so reordering columns here means changing that row too.
        pt.addColumn(new StringColumn("It_", "序", 2));
        pt.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 16));
        pt.addColumn(new StringColumn("NumAndUnit_", "数量", 3));
        pt.addColumn(new NumberColumn("OriUP_", "单价", 3));
        pt.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        pt.addColumn(new NumberColumn("ListUP_", "统一价", 3));
        pt.addColumn(new StringColumn("PackageNumAndBoxUnit_", "件数", 4));
        pt.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    /**
     * Builds the totals row under the body. The label spans the sequence and product columns, the
     * Num_ total falls under 数量 and the OriAmount_ total under 金额, and the remaining cells are
     * blank. SumRecord gets the template's dataset and both field names, and must run() before
     * getDouble is read.
     */
    public void outputTableSum(PdfPTable table) {
        DataSet dataSet = getTemplate().dataSet();
        SumRecord sum = new SumRecord(dataSet);
        sum.addField("Num_", "OriAmount_");
        sum.run();
        // One cell object is reused for every entry. iText's addCell stores a copy, so later
        // changes to phrase, alignment or colspan leave cells already added untouched.
        PdfPCell cell = this.createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("汇总:", getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        // Centred alignment set here carries forward to every later cell in this row through the
        // shared object.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The numeric Num_ total is shown here, not the NumAndUnit_ text used by this column in
        // the body, formatted with the #.## pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // Blank placeholders for the columns to the right of 金额.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

    }

    /**
     * Returns a borderless five-column signature table. Row one holds 审核 and 备货 as bare labels,
     * plus the salesperson, printing user and creator taken from the head row. Row two leaves four
     * columns blank and puts AppDate_ in the fifth, directly under 制单.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);// 表格是否允许在页面间断层显示

        DataRow head = dataSet.head();

        // 定义用户信息格子
        PdfPCell cell = new PdfPCell();
        // This single cell is reused for all five labels, each taking one column. Because addCell
        // copies it, only the phrase changes between them.
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingBottom(2);
        cell.setColspan(1);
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
        // The date row uses its own cell without the label cell's padding and alignment. Its
        // colspan drops from 4 to 1 after the spacer, so the date lands in column five.
        PdfPCell dateCell = new PdfPCell();
        dateCell.setBorder(PdfPCell.UNDEFINED);
        dateCell.setColspan(4);
        dateCell.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(dateCell);
        dateCell.setColspan(1);
        dateCell.setPhrase(new Paragraph(head.getString("AppDate_"), getFont10()));
        table.addCell(dateCell);

        return table;
    }

    /**
     * Draws the header block at an absolute position on the page that is ending, outside the body
     * table's flow. All values come from the head row, so pages differ only in the page number.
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
            // Total width is the page width minus the template's left and right margins.
            // writeSelectedRows needs it set because the document does not place this table.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Four column weights, 19:15:13:2, out of 49; the narrow last column holds the
            // total-page image.
            table.setWidths(new int[]{19, 15, 13, 2});

            // row 1
            PdfPCell cell = new PdfPCell();

            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title spans the two left columns over two rows. That leaves row one room only
            // for the system info on the right, and row two only for the page-number pair.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f3));
            table.addCell(cell);

            // 系统信息
            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingTop(0f);
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setPhrase(new Paragraph("BC114-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", font_info));
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setColspan(2);

            // 制表信息
            table.addCell(cell2);
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber() is the page now ending, e.g. 第3页 on the third page.
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font));
            table.addCell(cell3);
            // The total page count is placed as an image built from getTotalPage() rather than as
            // text. While this page ends, only the current page number is available from the
            // writer.
            PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setRight(0);
            // 总共页数
            table.addCell(cell4);

            // 单据备注
            PdfPCell cell9 = new PdfPCell();
            // Full-width row for HeadRemark in 8-point type, directly under the two title rows.
            cell9.setColspan(4);
            cell9.setBorder(PdfPCell.UNDEFINED);
            cell9.setRight(0);
            cell9.setPhrase(new Paragraph(head.getString("HeadRemark"), font));
            table.addCell(cell9);


            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(4);
            cell5.setPadding(1);
            cell5.setPaddingTop(3);
            // Joins settlement customer, document date, warehouse and management number with
            // full-width spaces; TBDate_ is read through getFastDate.
            String x = String.format("结算客户：%s　日期：%s　仓别：%s　管理编号：%s", head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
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

            // Seven rows are built (two title rows, then five full-width lines), so the range 0 to
            // 9 covers them all. The block's top edge sits 10 points below the page top, and its
            // left edge at the template's left margin.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure in fonts, image or table
            // is rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
