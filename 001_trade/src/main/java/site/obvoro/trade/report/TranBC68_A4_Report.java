/*
 * Builds a sales-document PDF on a 216 by 139 page. The constructor sets page size and margins,
 * initColumns declares seven body columns, outputTableSum adds a totals row aligned to them, and
 * outputReportFoot builds a remark and signature block. The page-end hook draws the full header
 * with barcode and customer details only on page 1, and just a page-number line on later pages. It
 * also resets the document margins at each page end, so from the second page on the margins set in
 * the constructor give way to 36, 36, 20 and 10. Header and footer fields come from the data set's
 * head row.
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

/**
 * BC68-L2 销售单
 */
public class TranBC68_A4_Report extends AbstractTranReport {

    public TranBC68_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单");
        // The top margin of 132 has to clear the tall first-page header; onEndPage replaces the
        // margins for the pages that follow.
        getTemplate().setMarginTop(132);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Seven columns with relative widths 2,16,4,3,4,4,9 (sum 42); the totals row in
        // outputTableSum must emit cells covering exactly these seven positions.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[] {"Desc_", "Spec_"}, "品名规格", 16));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "价格", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 9).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // 输出数据区合计
        PdfPCell cellToBody = createDataCell();

        // 合计
        SumRecord footDoc = new SumRecord(getTemplate().dataSet());
        // Only Num_ and OriAmount_ are totalled, and both are formatted before any cell is built,
        // so the sequence below is pure layout.
        footDoc.addField("Num_", "OriAmount_");
        footDoc.run();

        String oriAmount = Utils.formatFloat("#.##", footDoc.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", footDoc.getDouble("Num_"));

        cellToBody.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellToBody.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The spans add up to 2+1+1+1+1+1 = 7, matching the seven columns: label under 序 and 品名规格,
        // quantity under 数量, blanks under 单位 and 价格, amount under 金额, and a blank under 备注.
        cellToBody.setColspan(2);
        tableBody.addCell(cellToBody);

        // The center alignment set here stays on the reused cell for every later cell in the row.
        cellToBody.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellToBody.setPhrase(new Paragraph(num, getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);

        cellToBody.setPhrase(new Paragraph("", getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);

        cellToBody.setPhrase(new Paragraph("", getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);

        cellToBody.setPhrase(new Paragraph(oriAmount, getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);

        cellToBody.setPhrase(new Paragraph("", getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);
    }

    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal columns: FootRemark across all five with padding 3 above and below, then one
        // row of five labels; keepTogether asks iText to move the block to the next page rather
        // than split it.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow local = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(3);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingBottom(3);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(local.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        // A new cell drops the colspan of 5; the reused cell then gives each label top padding 8
        // and bottom padding 2.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(8);
        cell.setPaddingBottom(2);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务：%s", local.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", local.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", local.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_bold = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow local = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] {19, 15, 11, 2});
            // Only page 1 carries the full header; every other page gets just the page-number row,
            // which is why the margins are reset after this branch.
            if (writer.getPageNumber() == 1) {
                PdfPCell pdfcell1 = new PdfPCell();
                pdfcell1.setBorder(PdfPCell.UNDEFINED);
                pdfcell1.setPhrase(new Paragraph(String.format("BC68-L2  %s 000-0000-0000", MyConfig.product().pdfSysName()), font8_bold));
                pdfcell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                pdfcell1.setColspan(4);
                table.addCell(pdfcell1);

                PdfPCell pdfcell2 = new PdfPCell();
                pdfcell2.setBorder(PdfPCell.UNDEFINED);
                pdfcell2.setHorizontalAlignment(Element.ALIGN_TOP);
                pdfcell2.setColspan(2);
                // The title spans two columns and two rows, so the last two columns of its first
                // row go to the page-number text and the getTotalPage image.
                pdfcell2.setRowspan(2);
                pdfcell2.setPhrase(new Paragraph(local.getString("CorpName_") + getTemplate().getFileName(), font18));
                table.addCell(pdfcell2);

                PdfPCell pdfcell3 = new PdfPCell();
                pdfcell3.setBorder(PdfPCell.UNDEFINED);
                pdfcell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                pdfcell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
                pdfcell3.setPhrase(new Paragraph(String.format("第%d页  ,", writer.getPageNumber()), font8));
                table.addCell(pdfcell3);

                PdfPCell pdfcell4 = new PdfPCell(Image.getInstance(getTotalPage()));
                pdfcell4.setBorder(PdfPCell.UNDEFINED);
                pdfcell4.setRight(0f);
                table.addCell(pdfcell4);

                // 生成条形码
                PdfPCell pdfcell6 = new PdfPCell();
                pdfcell6.setBorder(PdfPCell.UNDEFINED);
                pdfcell6.setColspan(2);
                pdfcell6.setRowspan(4);
                PdfContentByte cb = writer.getDirectContentUnder();
                // A Code 128 barcode of TBNo_ with bar height 14 is rendered through the
                // under-content layer into an image, placed in a cell spanning two columns and
                // four rows.
                Barcode128 code128 = new Barcode128();
                code128.setCode(local.getString("TBNo_"));
                code128.setBarHeight(14);
                Image image = code128.createImageWithBarcode(cb, null, null);
                pdfcell6.setImage(image);
                table.addCell(pdfcell6);

                PdfPCell pdfcell5 = new PdfPCell();
                pdfcell5.setBorder(PdfPCell.UNDEFINED);
                pdfcell5.setColspan(4);
                pdfcell5.setMinimumHeight(12);
                // This empty cell, with minimum height 12 across all four columns, only adds
                // vertical space before the customer lines.
                pdfcell5.setPhrase(new Paragraph("", font8));
                table.addCell(pdfcell5);

                PdfPCell pdfcell7 = new PdfPCell();
                pdfcell7.setBorder(PdfPCell.UNDEFINED);
                pdfcell7.setColspan(4);
                // Top padding 15 adds more space before the line of settlement unit, date,
                // warehouse and management number.
                pdfcell7.setPaddingTop(15);
                pdfcell7.setPhrase(
                        new Paragraph(String.format("结算单位：%s      日期：%s      仓别：%s      管理编号：%s", local.getString("CusName_"),
                                local.getFastDate("TBDate_"), local.getString("WHCode_"), local.getString("ManageNo_")), font10));
                table.addCell(pdfcell7);

                PdfPCell pdfcell8 = new PdfPCell();
                pdfcell8.setBorder(PdfPCell.UNDEFINED);
                pdfcell8.setColspan(4);
                pdfcell8.setPadding(1);
                // Receiver, contact, phone and logistics number share one full-width line.
                pdfcell8.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s      物流单号：%s", local.getString("RecName_"),
                        local.getString("Contact_"), local.getString("Tel1_"), local.getString("FastMail_")), font10));
                table.addCell(pdfcell8);

                PdfPCell pdfcell10 = new PdfPCell();
                pdfcell10.setBorder(PdfPCell.UNDEFINED);
                pdfcell10.setColspan(4);
                pdfcell10.setPadding(1);
                pdfcell10.setPhrase(new Paragraph(String.format("收货地址：%s", local.getString("Address_")), font10));
                table.addCell(pdfcell10);

                PdfPCell pdfcell11 = new PdfPCell();
                pdfcell11.setColspan(4);
                pdfcell11.setPadding(1);
                pdfcell11.setBorder(PdfPCell.UNDEFINED);
                pdfcell11.setPhrase(new Paragraph(String.format("备注说明：%s", local.getString("Remark_")), font10));
                table.addCell(pdfcell11);

                PdfPCell pdfcell12 = new PdfPCell();
                pdfcell12.setColspan(4);
                pdfcell12.setPadding(1);
                pdfcell12.setBorder(PdfPCell.UNDEFINED);
                pdfcell12.setPhrase(new Paragraph(String.format("付款条件：%s", local.getString("PayType")), font10));
                table.addCell(pdfcell12);

                // Rows 0 to 8 (end index exclusive) are drawn at x = template left margin and y =
                // page height minus 10, outside the body flow; a row added beyond the ninth would
                // not be drawn.
                table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
            } else {
                PdfPCell pdfcell1 = new PdfPCell();
                pdfcell1.setBorder(PdfPCell.UNDEFINED);
                pdfcell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                pdfcell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // On later pages the page text spans the first three columns, bottom and right
                // aligned, so it sits next to the getTotalPage image in the narrow fourth column;
                // the two cells make up a single row.
                pdfcell1.setColspan(3);
                pdfcell1.setPhrase(new Paragraph(String.format("第%d页 ,", writer.getPageNumber()), font8));
                table.addCell(pdfcell1);

                PdfPCell pdfcell2 = new PdfPCell(Image.getInstance(getTotalPage()));
                pdfcell2.setBorder(PdfPCell.UNDEFINED);
                pdfcell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
                pdfcell2.setRight(0f);
                table.addCell(pdfcell2);
                // This row is drawn 7 below the top edge; the row end of 5 only sets an upper
                // limit, and this branch builds a single row.
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7, writer.getDirectContent());
            }
            // This runs at every page end, including page 1, so from the next page on the document
            // uses left 36, right 36, top 20 and bottom 10; the small top margin fits the single
            // page-number line drawn on later pages. The header width above still comes from the
            // template's margins, not these.
            document.setMargins(36, 36, 20, 10);
        } catch (Exception de) {
            // Checked exceptions from fonts, widths and images are wrapped in iText's unchecked
            // ExceptionConverter, because the page-event hook cannot throw them.
            throw new ExceptionConverter(de);
        }
    }
}
