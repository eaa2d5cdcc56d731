/*
 * Lays out a printable stock-preparation notice on A4-sized PDF pages by filling in the hooks of
 * AbstractTranReport. The constructor sets the template's name, page size and top margin.
 * initColumns declares the eight item columns, and outputTableSum must mirror them with a totals
 * row. outputReportFoot returns a signature strip, and onEndPage draws the header block with the
 * title, page number, barcode and customer details. Every section reads the same head row of the
 * template's data set.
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

public class TranOD25_A4_Report extends AbstractTranReport {

    public TranOD25_A4_Report(HttpServletResponse response) {
        super(response);

        // The file name is also the title suffix, because onEndPage prints CorpName_ followed by
        // it, so renaming it changes the printed heading.
        getTemplate().setFileName("备货通知单");
        // onEndPage writes its header at a fixed 20 points below the page top, independent of this
        // margin, so the two must be kept in step when either changes.
        getTemplate().setMarginTop(139);

        // 210 by 297 are the A4 dimensions in millimetres.
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // outputTableSum mirrors the order of these eight columns cell by cell, so adding,
        // removing or reordering one needs a matching change there.
        template.addColumn(new StringColumn("It_", "序", 2));
        // One column shows both Desc_ and Spec_, left aligned, unlike the numeric columns.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("PackageNum_", "件数", 4));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("CurStock_", "仓库存", 4));
        template.addColumn(new StringColumn("Unit1_", "包装单位", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));

    }

    /**
     * Adds one totals row in which only Num_ is summed. The row spans 2+1+1+4 = 8 columns: a label
     * across 序 and 品名规格, a blank under 件数, the Num_ total under 数量, and blanks under 单位, 仓库存, 包装单位
     * and 备注.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        // Alignment is still left here, because settings carry over on the reused cell until they
        // are changed below.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // For example, item quantities 2, 3.5 and 4 sum to 9.5, which is printed with the pattern
        // #.##.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

    }

    /**
     * Builds the signature strip as a borderless five-column table: salesperson (SalesName),
     * document maker (AppUser_), then blank 备货, 装箱 and 审核 labels. setKeepTogether asks iText not
     * to split the table across pages.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // One cell is reused for all five entries, so the padding, alignment and missing border
        // set here apply to each.
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataSet.head();

        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("装箱：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Draws the page header as a four-column table (relative widths 19:15:13:2) that is as wide as
     * the page minus the left and right margins. Row 0 holds the form code. Rows 1–2 hold the
     * title, with the page number and getTotalPage image on row 1 and the barcode on rows 2–3. Row
     * 3 has a 12-high blank spacer. Rows 4–8 hold the settlement, receiver, address, remark and
     * payment-terms lines.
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
            cell1.setBorder(Rectangle.UNDEFINED);
            // The system name from MyConfig sits between the form code OD25-A4 and the trailing
            // fixed text.
            cell1.setPhrase(new Paragraph("OD25-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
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
            // writer.getPageNumber() is the page being finished; on the second page this prints
            // "第2页  ,".
            cell13.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell13);

            // The page number text and this image share row 1 to the right of the two-row title.
            PdfPCell cell31 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setRight(0);
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell();
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setColspan(2);
            cell41.setRowspan(2);
            cell41.setPaddingRight(20);
            // get the content byte from writer
            PdfContentByte cb = writer.getDirectContentUnder();
            // create the barcode object
            Barcode128 code128 = new Barcode128();
            // TBNo_ is the encoded value, so a longer document number gives a wider barcode.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // create the barcode image
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell41.setImage(image);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(2);
            cell51.setMinimumHeight(12);
            cell51.setPhrase(new Paragraph("", f8));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(Rectangle.UNDEFINED);
            cell61.setColspan(4);
            cell61.setPadding(1);
            // Customer, date, warehouse and manage number are joined into one full-width line.
            String text1 = String.format("结算客户：%s  日期：%s  " + "  仓别：%s" + "   管理编号：%s", head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell61.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(Rectangle.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1);
            cell71.setPhrase(new Paragraph(String.format("收货客户：%s    %s     %s", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(4);
            cell81.setPadding(1);
            cell81.setPhrase(new Paragraph(String.format("客户地址：%s", head.getString("Address_")), f10));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setColspan(4);
            cell91.setPadding(1);
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell91);

            // The cell91 object is reused for the payment-terms row and keeps its colspan, padding
            // and border.
            cell91.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), f10));
            table.addCell(cell91);

            // The end index 9 is exclusive, so rows 0–8 are drawn and any extra header row would
            // need this index raised. The table's top-left corner is at the left margin, 20 points
            // below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // This override declares no checked exceptions, so errors such as those from setWidths
            // or Image.getInstance are wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
