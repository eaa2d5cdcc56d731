/*
 * Defines a small-format PDF purchase-return slip (进货退回单) printed through the shared
 * transaction-report base. The constructor sets the page size and a large top margin, and
 * initColumns declares the seven item columns. outputTableSum adds one totals row under those
 * columns, and outputReportFoot builds the bank-details and signature block. onEndPage draws the
 * header table (title, page counter, barcode of TBNo_, supplier and address lines) at a fixed
 * position near the top of the page. Every part reads its head fields from the dataset held by the
 * template.
 */
package site.obvoro.trade.forms.export;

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
 * 进货退货单打印设置 BG13-L1
 *
 */
public class TranBGReport_BG13_L1 extends AbstractTranReport {

    public TranBGReport_BG13_L1(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("进货退回单");
        // 5.5 * 8.5
        getTemplate().setPageWidth(216);
        // The numbers match 8.5 × 5.5 inches in millimetres (8.5 × 25.4 ≈ 216, 5.5 × 25.4 ≈ 139),
        // so the slip prints in landscape on a half-letter sheet.
        getTemplate().setPageHeight(139);
        // The large top margin keeps the item table below the header that onEndPage draws at
        // absolute coordinates from the top of the page; shrinking it lets body rows run under the
        // header text.
        getTemplate().setMarginTop(108);
        getTemplate().setMarginBottom(10);
    }

    /**
     * Declares the body columns in print order with relative widths 2, 18, 3, 3, 3, 3 and 8, seven
     * columns in all. outputTableSum depends on this order and count.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // One column prints both Desc_ and Spec_ under a single heading, so the totals row spans
        // it together with the sequence column.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    /**
     * Adds one summary row to the body table, covering all seven columns: 2 (label) + 1 (quantity)
     * + 1 (unit) + 1 (price) + 1 (amount) + 1 (remark). Changing initColumns without changing this
     * sequence shifts the totals into the wrong columns.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // 构建合计
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        // Only quantity and amount are totalled over every dataset row; unit price is not summed
        // because a total of prices has no meaning.
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();
        // The "#.##" pattern drops trailing zeros and rounds to two places, so 10.0 prints as "10"
        // and 3.456 prints as "3.46".
        String originalAmt_ = Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_"));
        String num_ = Utils.formatFloat("#.##", sumRecord.getDouble("Num_"));

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the sequence and product columns so the quantity total lands under 数量.
        cell.setColspan(2);
        tableBody.addCell(cell);

        // One cell object is reused for the remaining columns. The centre alignment set here stays
        // in effect for every later cell in the row, because it is not reset.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num_, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // These two blanks fill the unit and unit-price columns, so the amount total lands under
        // 金额.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(originalAmt_, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Builds a five-column block printed after the item table. Its first row holds the account
     * details across the full width, and the second row holds five signature fields, one per
     * column.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the whole footer on one page instead of splitting the bank line from the signature
        // row.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell;

        cell = new PdfPCell();
        cell.setPaddingTop(3);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingBottom(3);
        // Spanning all five columns makes this the only cell in the first row.
        cell.setColspan(5);
        cell.setPhrase(new Paragraph("对公帐号：0000  0000  0000  00000     户名：示例贸易有限公司\n" +
                "开户银行：中国农业银行股份有限公司临湘市支行\n", getFont10()));
        table.addCell(cell);

        // A fresh cell is used for the signature row, so the padding and colspan of the
        // bank-details cell do not carry over.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(8);
        cell.setPaddingBottom(2);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph("供应商签收：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("采购：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("品管：", getFont10()));
        table.addCell(cell);

        // The fifth cell fills out the five-column row with the preparer's name from the head's
        // AppUser_ field.
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Draws the header on each page as a four-column table written directly to the page content,
     * outside the normal flow. Any failure is wrapped in iText's unchecked ExceptionConverter, so
     * the exception propagates even though the method declares no checked exceptions.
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
            // The table width equals the page width minus the left and right margins, so the
            // header lines up with the body table. The widths 19:15:13:2 then share that space.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell;

            cell = new PdfPCell();
            cell.setPaddingTop(0);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph("BG13-L1  " + MyConfig.product().pdfSysName() + " 0755-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // The title spans two columns and two rows. The next two cells therefore fill columns
            // 3 and 4 of the first of those rows.
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("SupName_") + getTemplate().getFileName(), f18));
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
            // The title still occupies columns 1 and 2 of this row, so the barcode takes columns 3
            // and 4 and extends one row down.
            cell_3.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // Encodes the document number TBNo_ as a Code 128 barcode 12 units high. The two null
            // colours leave iText's default colours in use.
            Image image2 = code128.createImageWithBarcode(cb, null, null);
            cell_3.setImage(image2);
            table.addCell(cell_3);

            // Fills columns 1 and 2 of the row whose right half the barcode still occupies. It
            // keeps at least 12 units of height so the barcode has room.
            PdfPCell cell_4 = new PdfPCell();
            cell_4.setBorder(PdfPCell.UNDEFINED);
            cell_4.setColspan(2);
            cell_4.setMinimumHeight(12);
            cell_4.setPhrase(new Paragraph(head.getString(" "), f8));
            table.addCell(cell_4);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setColspan(4);
            cell2.setPadding(1);
            // The negative top padding pulls the settlement line up toward the barcode row above
            // it.
            cell2.setPaddingTop(-10);
            String str1 = String.format("结算单位：%s　日期：%s　仓别：%s　管理编号：%s",
                    head.getString("SupName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell2.setPhrase(new Paragraph(str1, f10));
            table.addCell(cell2);

            // This cell is added twice with different text, giving a two-column row: supplier
            // contact on the left, logistics number on the right.
            PdfPCell cell_6 = new PdfPCell();
            cell_6.setBorder(PdfPCell.UNDEFINED);
            cell_6.setColspan(2);
            cell_6.setPadding(1);
            String str2 = String.format("发货供应商：%s　%s　%s", head.getString("RecName_"), head.getString("ConTact_"), head.getString("Tel1_"));
            cell_6.setPhrase(new Paragraph(str2, f10));
            table.addCell(cell_6);

            String str3 = String.format("物流单号：%s", head.getString("FastMail_"));
            cell_6.setPhrase(new Paragraph(str3, f10));
            table.addCell(cell_6);

            PdfPCell cell_7 = new PdfPCell();
            cell_7.setBorder(PdfPCell.UNDEFINED);
            cell_7.setColspan(4);
            cell_7.setPadding(1);
            String str4 = String.format("供应商地址：%s", head.getString("Address_"));
            cell_7.setPhrase(new Paragraph(str4, f10));
            table.addCell(cell_7);

            PdfPCell cell1 = new PdfPCell();
            cell1.setColspan(4);
            cell1.setPadding(1);
            cell1.setBorder(PdfPCell.UNDEFINED);
            String str5 = String.format("备注说明：%s", head.getString("Remark_"));
            cell1.setPhrase(new Paragraph(str5, f10));
            table.addCell(cell1);

            // The header now has eight rows; requesting rows 0 to 9 covers all of them. Its top
            // edge is placed 10 units below the top of the page, at the left margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
