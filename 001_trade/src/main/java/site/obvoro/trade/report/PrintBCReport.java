/*
 * Produces a sales slip PDF on paper 70 wide. The constructor sets the layout and initColumns
 * defines three item columns. outputTableSum appends a quantity total, outputReportFoot adds
 * review and printer lines, and onEndPage draws an order header from the head record. Unlike the
 * two receipt reports, the quantity total here is computed by summing Num_ over the detail rows
 * with SumRecord, not read from a head field.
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
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class PrintBCReport extends AbstractTranReport {

    /**
     * The top margin of 95 is larger than on the receipts because the absolutely drawn header here
     * has six lines, and the body must start below all of them. Borders are left at the base
     * class's setting.
     */
    public PrintBCReport(HttpServletResponse resp) {
        super(resp);
        // 周边
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        // 文件名
        getTemplate().setFileName("销售小票");
        // 顶边距
        getTemplate().setMarginTop(95);
        // 打印纸的高度
        getTemplate().setPageHeight(300);
        // 宽度为打印纸的宽度
        getTemplate().setPageWidth(70);
        getFont10().setSize(8F);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("PartCode_", "料号", 7));
        // Item name and spec share one column: ComplexColumn takes both field keys and lays them
        // out under the single 品名规格 title.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 10));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The SumRecord wraps the template's data set and is told to total Num_. run must come
        // before sum.getDouble below, which reads the accumulated result.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);

        // Cells come from the base class's createDataCell. Each has its border cleared so the
        // total row prints without lines even when the item rows have them.
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorder(Rectangle.UNDEFINED);
        // Blank spacer cells before and after put the label in the second position and the total
        // in the third.
        cell.setPhrase(new Paragraph(" "));
        tableBody.addCell(cell);

        PdfPCell cell2 = createDataCell();
        cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPhrase(new Paragraph("总数量：", f10));
        tableBody.addCell(cell2);

        PdfPCell cell3 = createDataCell();
        cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell3.setBorder(Rectangle.UNDEFINED);
        // The total uses the "#.##" pattern through Utils.formatFloat, not the %s formatting used
        // in the receipt footers.
        cell3.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), f10));
        tableBody.addCell(cell3);

        PdfPCell cell4 = createDataCell();
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setBorder(Rectangle.UNDEFINED);
        cell4.setPhrase(new Paragraph(" "));
        tableBody.addCell(cell4);
    }

    /**
     * The footer holds an empty 审核 line for a reviewer's mark and the printing user from
     * PrintUser_. Each cell spans all four columns, so each takes one full-width row.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

        Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);

        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100F);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // iText keeps this small table whole, moving it to the next page rather than splitting it.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell sumCell = new PdfPCell();
        sumCell.setHorizontalAlignment(Element.ALIGN_TOP);
        sumCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        sumCell.setBorder(Rectangle.UNDEFINED);
        sumCell.setPaddingTop(1f);
        sumCell.setPhrase(new Paragraph("审核：", f10));
        sumCell.setColspan(4);
        table.addCell(sumCell);

        PdfPCell sumCell1 = new PdfPCell();
        sumCell1.setBorder(Rectangle.UNDEFINED);
        sumCell1.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), f10));
        sumCell1.setColspan(4);
        table.addCell(sumCell1);

        return table;
    }

    /**
     * Builds the header on the page's direct content, outside the document flow. The title row is
     * CorpName_ followed by the file name set in the constructor, so for CorpName_ "A" it reads
     * A销售小票. Order number, date, customer, receiver and remark then follow, one row each.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 11, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // These four weights only matter for cells spanning fewer than four columns. Every
            // cell here spans all four, so each row uses the full width.
            table.setWidths(new int[]{16, 25, 3, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            // The 10-unit bottom padding sets the title apart from the order lines under it.
            cell.setPaddingBottom(10f);
            table.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(4);
            cell2.setPadding(1F);
            cell2.setPhrase(new Paragraph(String.format("出货单号：%s", head.getString("TBNo_")), f8));
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(4);
            cell3.setPadding(1F);
            // The date value is inserted with %s, so it prints as that value's toString text.
            cell3.setPhrase(new Paragraph(String.format("出货日期：%s", head.getFastDate("TBDate_")), f8));
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell();
            cell4.setColspan(4);
            cell4.setPadding(1F);
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setPhrase(new Paragraph(String.format("出货客户：%s", head.getString("CusName_")), f8));
            table.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setColspan(4);
            cell5.setPadding(1F);
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setPhrase(new Paragraph(String.format("收货人：%s", head.getString("Contact_")), f8));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setColspan(4);
            cell6.setPadding(1F);
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setPhrase(new Paragraph(String.format("备注：%s", head.getString("Remark_")), f8));
            table.addCell(cell6);

            // Starts at row 0, so the company title row is drawn first; rows 1 to 5 are the order
            // fields and the end index 9 just covers all of them.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            // setWidths can throw iText's checked DocumentException, which onEndPage cannot
            // declare, so failures are wrapped in the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}
