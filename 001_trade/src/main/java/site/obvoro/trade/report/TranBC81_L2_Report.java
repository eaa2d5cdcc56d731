/*
 * Prints a sales slip as a PDF on top of AbstractTranReport. The constructor fixes the page size,
 * margins and file name. initColumns declares the seven detail columns, outputTableSum adds a
 * totals row under them, and outputReportFoot builds the remark and signature block. onEndPage
 * builds and writes the header block each time a page ends. All of these read one data set held by
 * the print template: the detail rows feed the columns and totals, and the head row feeds the
 * title, barcode, customer lines and footer names.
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

public class TranBC81_L2_Report extends AbstractTranReport {

    /**
     * The top margin of 110 keeps detail rows out of the band where onEndPage writes the header
     * table, which starts 10 below the page's top edge. Lowering the margin lets the body run
     * under the header. The file name set here is also appended to the company name to form the
     * header title.
     */
    public TranBC81_L2_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("销售单");
        getTemplate().setMarginTop(110);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        // The unit price column depends on CorpNo_ in the head row. For 174003 or 204006 it shows
        // GoodUP_; for any other value it shows OriUP_, and a missing value also falls there
        // because equals is called on the literal. The amount column is OriAmount_ in both cases.
        // This reads the head of the template's data set, so the data must already be attached
        // when columns are built.
        if ("174003".equals(getTemplate().dataSet().head().getString("CorpNo_"))
                || "204006".equals(getTemplate().dataSet().head().getString("CorpNo_")))
            template.addColumn(new NumberColumn("GoodUP_", "单价", 3));
        else
            template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The totals row has to fill the seven detail columns. The label spans two columns
        // (sequence and description), then one cell each sits under quantity, unit, price, amount
        // and remark: 2+1+1+1+1+1 = 7. Only Num_ and OriAmount_ are summed. For example, rows with
        // Num_ 2 and 3.5 give 5.5, and the #.## pattern keeps at most two decimals.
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
        // One cell object is reused for every slot, so the span must go back to 1 after the
        // two-column label. Otherwise each later cell would also take two columns and overflow the
        // row.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // These blanks leave the unit and price columns empty, so the summed amount lands under
        // the amount column and the last blank under remark.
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
        // The table has five equal columns. The first row is a single cell spanning all five for
        // the head's FootRemark, and the second row holds five one-column signature slots that
        // exactly fill it.
        PdfPTable pdfP = new PdfPTable(5);
        pdfP.setWidthPercentage(100);
        pdfP.setHorizontalAlignment(Element.ALIGN_LEFT);
        pdfP.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(3.0f);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingBottom(3.0f);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        pdfP.addCell(cell);


        // A new cell is needed because the previous one still has colspan 5 and different padding.
        // This one is then reused for all five signature slots, with only its phrase changed.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(8.0f);
        cell.setPaddingBottom(2.0f);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        pdfP.addCell(cell);


        cell.setPhrase(new Paragraph("备货：", getFont10()));
        pdfP.addCell(cell);

        // The sales, print and maker slots append SalesName, PrintUser_ and AppUser_ from the head
        // row. The review and stocking slots carry only their label, which leaves room to sign by
        // hand.
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        pdfP.addCell(cell);


        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        pdfP.addCell(cell);


        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        pdfP.addCell(cell);
        return pdfP;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Everything inside is rebuilt on every call, so the page number is current for each page.
        // Checked exceptions from setWidths, Image.getInstance or the barcode are wrapped in the
        // unchecked ExceptionConverter because this callback cannot declare them.
        try {
            Font font = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontMaker8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font3 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // The header has four columns in proportion 19:15:13:2 across the printable width
            // (page width minus both side margins). Traced from the cells below, the rows are laid
            // out as follows. Row 0 is the right-aligned form code line. Rows 1–2 hold the
            // 16-point title in columns 1–2. Row 1 has the page number in column 3 and the
            // total-page image in column 4. Rows 2–3 hold the barcode in columns 3–4. Row 3 holds
            // the settlement line in columns 1–2. Rows 4–7 are full-width lines for receiver,
            // address, remark and payment terms.
            PdfPTable barTable = new PdfPTable(4);
            barTable.getDefaultCell().setMinimumHeight(5);
            barTable.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            barTable.setWidths(new int[]{19, 15, 13, 2});

            // 单头开始
            PdfPCell cella1 = new PdfPCell();
            cella1.setPaddingTop(0f);
            cella1.setBorder(PdfPCell.UNDEFINED);
            cella1.setPhrase(new Paragraph("BC81-L2  " + MyConfig.product().pdfSysName() + " 010-00000000", fontMaker8));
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
            // The image from getTotalPage() sits right after this text, in the narrow fourth
            // column.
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
            PdfContentByte cb = writer.getDirectContentUnder();
            // The barcode is a Code 128 image of TBNo_ with a bar height of 12, placed in a cell
            // spanning two columns and two rows beside the title.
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
            String sql1 = String.format("结算单位：%s　日期：%s　仓别：%s", head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"));
            celltwo1.setPhrase(new Paragraph(sql1, font));
            barTable.addCell(celltwo1);

            PdfPCell celltwo2 = new PdfPCell();
            celltwo2.setBorder(PdfPCell.UNDEFINED);
            celltwo2.setColspan(4);
            celltwo2.setPadding(1f);
            // The negative top padding raises this line's text into the space of the row above it.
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
            celltwo3.setPhrase(new Paragraph(String.format("联系地址：%s", head.getString("Address_")), font));
            barTable.addCell(celltwo3);

            PdfPCell celltwo4 = new PdfPCell();
            celltwo4.setColspan(4);
            celltwo4.setPadding(1f);
            celltwo4.setBorder(PdfPCell.UNDEFINED);
            celltwo4.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font));
            barTable.addCell(celltwo4);

            PdfPCell celltwo5 = new PdfPCell();
            celltwo5.setColspan(4);
            celltwo5.setPadding(1f);
            celltwo5.setBorder(PdfPCell.UNDEFINED);
            celltwo5.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), font));
            barTable.addCell(celltwo5);

            // The table is written at absolute coordinates: x is the left margin and y is 10 below
            // the top edge, on the direct content layer. End index 9 lies past the eight rows
            // built here, so all of them are requested.
            barTable.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
