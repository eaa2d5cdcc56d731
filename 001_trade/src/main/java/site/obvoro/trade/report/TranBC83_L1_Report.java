/*
 * Prints a sales slip as a PDF on a tall page, as a subclass of AbstractTranReport. The
 * constructor sets the page size, top margin and file name, and initColumns declares seven detail
 * columns. outputTableSum adds a totals row for quantity and amount, and outputReportFoot builds a
 * four-slot signature row. onEndPage draws the header each time a page ends. Every part reads the
 * print template's data set: detail rows feed the columns and totals, and the head row feeds the
 * title, barcode, customer lines and signer names.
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

public class TranBC83_L1_Report extends AbstractTranReport {

    /**
     * A top margin of 97 keeps the body clear of the header that onEndPage writes from 10 below
     * the top edge. No bottom margin is set here, so the template keeps whatever default it
     * already has. The file name is also used in the header title after the company name.
     */
    public TranBC83_L1_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("销售单");
        getTemplate().setMarginTop(97);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(279);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        // The price column always shows OriUP_, and the amount column shows OriAmount_.
        template.addColumn(new NumberColumn("OriUP_", "价格", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The totals row fills the seven detail columns as 2+1+1+1+1+1: the label over sequence
        // and description, then quantity total, blank unit, blank price, amount total and blank
        // remark. Only Num_ and OriAmount_ are summed. For example, rows with OriAmount_ 10 and
        // 2.5 give 12.5, and the #.## pattern keeps at most two decimals.
        PdfPCell cell = createDataCell();
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField(new String[]{"Num_", "OriAmount_",});
        sumRecord.run();
        String oriAmount = Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sumRecord.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        // The reused cell still carries the label's span of 2, so it is reset to 1 before every
        // later slot to keep the row at seven columns.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(oriAmount, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four equal columns hold exactly the four one-column slots below, all in one row. There
        // is no separate remark row. One cell is reused and only its phrase changes, so all slots
        // share the same padding and no border.
        PdfPTable pdfP = new PdfPTable(4);
        pdfP.setWidthPercentage(100);
        pdfP.setHorizontalAlignment(Element.ALIGN_LEFT);
        pdfP.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(8.0f);
        cell.setPaddingBottom(2.0f);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        pdfP.addCell(cell);

        cell.setPhrase(new Paragraph("仓库：", getFont10()));
        pdfP.addCell(cell);

        // Only the sales and maker slots pull names from the head row (SalesName, AppUser_). The
        // review and warehouse slots are label-only, with space left for a signature.
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        pdfP.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        pdfP.addCell(cell);

        return pdfP;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // The header is rebuilt on each call so the page number stays current. Checked exceptions
        // from setWidths, Image.getInstance or barcode creation are wrapped in the unchecked
        // ExceptionConverter, which this callback is allowed to throw.
        try {
            Font font = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontMaker8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font3 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // The four columns are proportioned 19:15:13:2 across the page width minus the side
            // margins. From the cells below: row 0 is the form code line. Rows 1–2 hold the title
            // in columns 1–2. Row 1 has the page number and total-page image in columns 3–4. The
            // barcode fills columns 3–4 of rows 2–3, and the settlement line fills columns 1–2 of
            // row 3. Rows 4–6 hold the receiver, address and remark lines.
            PdfPTable barTable = new PdfPTable(4);
            barTable.getDefaultCell().setMinimumHeight(5);
            barTable.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            barTable.setWidths(new int[]{19, 15, 13, 2});

            // 单头开始
            PdfPCell cella1 = new PdfPCell();
            cella1.setPaddingTop(0f);
            cella1.setBorder(PdfPCell.UNDEFINED);
            cella1.setPhrase(new Paragraph("BC83-L1  " + MyConfig.product().pdfSysName() + " 010-00000000", fontMaker8));
            cella1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cella1.setColspan(4);
            barTable.addCell(cella1);

            PdfPCell cella2 = new PdfPCell();
            cella2.setBorder(PdfPCell.UNDEFINED);
            cella2.setHorizontalAlignment(Element.ALIGN_TOP);
            cella2.setColspan(2);
            cella2.setRowspan(2);
            cella2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font3));
            barTable.addCell(cella2);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            barTable.addCell(cell);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setRight(0f);
            barTable.addCell(cell4);

            PdfPCell cella5 = new PdfPCell();
            cella5.setBorder(PdfPCell.UNDEFINED);
            cella5.setColspan(2);
            cella5.setRowspan(2);
            // The Code 128 barcode of TBNo_ is 12 high and takes two columns and two rows to the
            // right of the title.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cella5.setImage(image);
            barTable.addCell(cella5);

            PdfPCell celltwo1 = new PdfPCell();
            celltwo1.setBorder(PdfPCell.UNDEFINED);
            celltwo1.setColspan(2);
            celltwo1.setPadding(1f);
            celltwo1.setPaddingTop(7.0f);
            String sql1 = String.format("结算单位：%s　日期：%s　仓别：%s　", head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"));
            celltwo1.setPhrase(new Paragraph(sql1, font));
            barTable.addCell(celltwo1);

            PdfPCell celltwo2 = new PdfPCell();
            celltwo2.setBorder(PdfPCell.UNDEFINED);
            celltwo2.setColspan(4);
            celltwo2.setPadding(1f);
            // The negative top padding lifts this receiver line up into the space of the row
            // above.
            celltwo2.setPaddingTop(-10.0f);
            celltwo2.setPhrase(new Paragraph(
                    String.format("收货客户：%s　%s　%s　", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")),
                    font));
            barTable.addCell(celltwo2);

            PdfPCell celltwo3 = new PdfPCell();
            celltwo3.setBorder(PdfPCell.UNDEFINED);
            celltwo3.setColspan(4);
            celltwo3.setPaddingTop(-10.0f);
            celltwo3.setPadding(1f);
            celltwo3.setPhrase(new Paragraph(String.format("客户地址：%s", head.getString("Address_")), font));
            barTable.addCell(celltwo3);

            PdfPCell celltwo4 = new PdfPCell();
            celltwo4.setColspan(4);
            celltwo4.setPadding(1f);
            celltwo4.setBorder(PdfPCell.UNDEFINED);
            celltwo4.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font));
            barTable.addCell(celltwo4);

            // Rows from 0 are written with their left edge at the left margin and their top 10
            // below the page's top edge, onto direct content. The end index of 9 is past the seven
            // rows built, so every row is requested.
            barTable.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
