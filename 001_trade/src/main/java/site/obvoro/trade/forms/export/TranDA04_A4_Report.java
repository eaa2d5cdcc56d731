/*
 * Defines an A4 PDF purchase order (采购单) printed through the shared transaction-report base, laid
 * out like the other forms in this package. initColumns sets seven item columns, outputTableSum
 * adds a quantity-only totals row, and outputReportFoot adds five signature fields. onEndPage
 * draws the header at a fixed spot on each page: company title, page counter, TBNo_ barcode,
 * settlement, supplier and address lines. All of these read the head row of the dataset held by
 * the template.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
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

/**
 * 采购单
 *
 */
public class TranDA04_A4_Report extends AbstractTranReport {

    public TranDA04_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("采购单");
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        // The 120 top margin reserves room for the header table that onEndPage writes at absolute
        // coordinates. Without it the item rows would print underneath the header.
        getTemplate().setMarginTop(120);
    }

    /**
     * Declares seven columns with relative widths 2, 20, 3, 3, 4, 8 and 10. The product and remark
     * columns are left-aligned so long text reads from the edge.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num1_", "件数", 4));
        template.addColumn(new DateColumn("ReceiveDate_", "期望交期", 8));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Writes a four-column header table straight onto each page. Any exception is rethrown wrapped
     * in iText's unchecked ExceptionConverter.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // Sizing the table to the page width less both margins aligns the header with the
            // body. The 19:15:13:2 weights then split that width.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell;

            cell = new PdfPCell();
            cell.setPaddingTop(0);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph("DA04-A4  " + MyConfig.product().pdfSysName() + " 0755-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // The company title spans two columns and two rows. The extra top padding of 15 lowers
            // it beside the page counter and barcode.
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPaddingTop(15);
            cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);
            // 当前页
            PdfPCell cell_1 = new PdfPCell();
            cell_1.setBorder(PdfPCell.UNDEFINED);
            cell_1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell_1.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell_1);
            // 总页
            PdfPCell cellTotalPages = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTotalPages.setBorder(PdfPCell.UNDEFINED);
            cellTotalPages.setRight(0);
            table.addCell(cellTotalPages);

            PdfPCell cell_3 = new PdfPCell();
            cell_3.setBorder(PdfPCell.UNDEFINED);
            cell_3.setColspan(2);
            // Columns 1 and 2 are still held by the title here, so the barcode fills columns 3 and
            // 4 and spans this row and the next.
            cell_3.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // The barcode encodes TBNo_ at a bar height of 12, using default colours because both
            // colour arguments are null.
            Image image2 = code128.createImageWithBarcode(cb, null, null);
            cell_3.setImage(image2);
            table.addCell(cell_3);

            // An empty spacer fills columns 1 and 2 beside the lower half of the barcode, at least
            // 12 units tall.
            PdfPCell cell_4 = new PdfPCell();
            cell_4.setBorder(PdfPCell.UNDEFINED);
            cell_4.setColspan(2);
            cell_4.setMinimumHeight(12);
            cell_4.setPhrase(new Paragraph("", f8));
            table.addCell(cell_4);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setColspan(4);
            cell2.setPadding(1);
            String str1 = String.format("结算单位：%s 日期：%s 仓别：%s 管理编号：%s",
                    head.getString("SupName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell2.setPhrase(new Paragraph(str1, f10));
            table.addCell(cell2);

            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setColspan(4);
            cell4.setPadding(1);
            // Supplier name, contact and phone come from RecName_, Contact_ and Tel_ and print on
            // one full-width line.
            String str4 = String.format("发货供应商：%s %s %s ", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel_"));
            cell4.setPhrase(new Paragraph(str4, f10));
            table.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(4);
            cell5.setPadding(1);
            // The address line is filled from OurAddress_, not from a supplier field.
            String str6 = String.format("供应商地址：%s", head.getString("OurAddress_"));
            cell5.setPhrase(new Paragraph(str6, f10));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setColspan(4);
            cell6.setPadding(1);
            cell6.setBorder(PdfPCell.UNDEFINED);
            String str5 = String.format("备注说明：%s", head.getString("Remark_"));
            cell6.setPhrase(new Paragraph(str5, f10));
            table.addCell(cell6);

            // The header has eight rows, and rows 0 to 9 are requested so all of them print. The
            // top of the table is placed 10 units below the page top, at the left margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Adds a totals row across all seven columns: a label spanning two, the quantity total, then
     * four blanks for unit, piece count, expected delivery date and remark.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // 构建合计
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        // Only Num_ is summed. Piece counts in Num1_ are not totalled, which is why their column
        // stays blank.
        sumRecord.addField("Num_");
        sumRecord.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Formats the total with "#.##", so 24.0 prints as "24" and 7.125 as "7.13". The centre
        // alignment set above also applies to the blank cells that follow.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a single row of five signature fields that stays on one page. Each field gets one of
     * the five columns because the reused cell keeps its default colspan of 1.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100); //宽度100%填充
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell;

        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);

        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("采购经理：", getFont10()));
        table.addCell(cell);

        // The buyer's name comes from the head's SalesName field, and the preparer's name comes
        // from AppUser_ on the next line.
        cell.setPhrase(new Paragraph(String.format("采购人：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }
}
