/*
 * Builds the picking list PDF (file name 拣货单), whose item rows carry one quantity column per
 * customer. The number of customer columns comes from head field TotalCount and their codes from
 * TBNo_CusCode1..N. initColumns and outputTableSum walk these fields in the same order so the
 * summary row lines up under the header. onEndPage draws a three-row header on every page at a
 * fixed spot above the body, and no report footer is built.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBCPrintCWPDF extends AbstractTranReport {

    /**
     * A top margin of 90 keeps body rows clear of the header that onEndPage writes from 20 points
     * below the page top; the left and right margins also fix that header's width.
     */
    public TranBCPrintCWPDF(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("拣货单");
        this.getTemplate().setBroadwise(true);
        this.getTemplate().setMarginTop(90.0F);
        this.getTemplate().setMarginLeft(10.0F);
        this.getTemplate().setMarginRight(10.0F);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        DataRow head = this.getTemplate().dataSet().head();
        // The layout is three text columns, then one column per customer, then total and storage
        // location, so with TotalCount 2 the table has 7 columns.
        template.addColumn(new StringColumn("PartCode_", "商品编号", 7));
        template.addColumn(new StringColumn("Desc_", "品名", 10));
        template.addColumn(new StringColumn("Spec_", "规格", 8));

        // 客户号
        for (int i = 1; i <= head.getInt("TotalCount"); i++) {
            // Each customer column uses the customer code both as its data field name and as its
            // title, so item rows must hold quantities under fields named after the codes; when
            // TotalCount is 0 the loop adds none.
            template.addColumn(new NumberColumn(head.getString("TBNo_CusCode" + i),
                    head.getString("TBNo_CusCode" + i), 10));
        }

        template.addColumn(new NumberColumn("Total_", "合计", 4));
        template.addColumn(new StringColumn("DefaultCW_", "储位", 4));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        DataSet dataSet = this.getTemplate().dataSet();
        PdfPCell cell = createDataCell();

        // This must be the same count initColumns used, or the summary cells drift out of their
        // columns.
        int totalCount = dataSet.head().getInt("TotalCount");

        // SumRecord totals each customer-code field and Total_ over all rows, and getDouble is
        // read only after run().
        SumRecord sum = new SumRecord(dataSet);
        for (int i = 1; i <= totalCount; i++) {
            sum.addField(dataSet.head().getString("TBNo_CusCode" + i));
        }
        sum.addField("Total_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("合计：", this.getFont10()));
        // The label spans the three text columns. Colspan is set back to 1 for every later cell
        // because the same cell object is reused and each addCell takes its settings at the time
        // of the call.
        cell.setColspan(3);
        tableBody.addCell(cell);


        for (int i = 1; i <= totalCount; i++) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The #.## pattern drops trailing zeros, so 12.5 prints as 12.5 and 3.0 as 3.
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble(dataSet.head().getString("TBNo_CusCode" + i))),
                    this.getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Total_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // A blank cell under storage location completes the row: 3 + N + 1 + 1 cells for N
        // customers.
        cell.setPhrase(new Paragraph(" ", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Any failure is wrapped in iText's unchecked ExceptionConverter because the page-event
        // method cannot throw checked exceptions.
        try {
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            f8_1.setColor(BaseColor.GRAY);
            Font f18 = new Font(this.getChineseFont(), 16, Font.BOLD);
            DataRow head = this.getTemplate().dataSet().head();
            // 报表头
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The header spans the page width minus the template margins; widths 19:15:13:2 leave
            // a narrow fourth column for the total-page image.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            // 系统信息
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("BCCW01-A4 " + " " + MyConfig.product().pdfSysName() + " 010-55550100", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 页码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);
            // The total page count goes in as an image from getTotalPage, next to the current page
            // number that spans the first three columns.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 标题
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            // Writes all three header rows (the end bound of 10 is past the row count) at the left
            // margin, 20 points below the top edge, straight onto the page content.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
