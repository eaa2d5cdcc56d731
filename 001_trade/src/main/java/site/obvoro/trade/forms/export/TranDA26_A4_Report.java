/*
 * Builds a purchase-order PDF from the template's data set: the head row carries order-level
 * fields (supplier, order number, dates, addresses) and the body rows carry the item lines.
 * initColumns defines the eight item columns. outputTableSum appends a total row and fixed
 * supplier requirements to the item table. outputReportFoot returns a separate three-column table
 * of delivery terms and signature lines. onEndPage draws the letterhead and order header at an
 * absolute position near the top of the page, using the large top margin set in the constructor.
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
import com.itextpdf.text.DocumentException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.core.ImageConfig;

/**
 * Purchase-order layout on top of AbstractTranReport, which supplies the template, the fonts,
 * createDataCell and the hooks overridden here.
 */
public class TranDA26_A4_Report extends AbstractTranReport {

    private static final Logger log = LoggerFactory.getLogger(TranDA26_A4_Report.class);

    /**
     * Page width and height are set to 210 and 297. The top margin of 190 reserves the band at the
     * top of each page where onEndPage writes its header table, so item rows start below it.
     */
    public TranDA26_A4_Report(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName("采购单");
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
        this.getTemplate().setMarginTop(190);
    }

    /**
     * Column order matters: outputTableSum spans 3 + 5 cells for its total row and 8 cells for
     * full-width rows, matching these eight columns. The last argument of each column is a
     * relative width; they add up to 47, so the description column gets 12/47 of the table width.
     */
    public void initColumns(PrintTemplate report) {
        report.addColumn(new StringColumn("It_", "ITEM\n(項 目)", 4));
        report.addColumn(new StringColumn("PartCode_", "PART NO.\n編  號", 6).setAlign("left"));
        // Desc_ and Spec_ of a row share one cell under a single header.
        report.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "DESCRIPTION\n貨  品", 12).setAlign("left"));
        report.addColumn(new StringColumn("Num_", "QUANTITY\n數  量", 6));
        report.addColumn(new StringColumn("Unit_", "UNIT\n单位", 3));
        report.addColumn(new NumberColumn("OriUP_", "UNIT PRICE\n單  價", 5));
        report.addColumn(new NumberColumn("OriAmount_", "AMOUNT\n金  額", 5));
        report.addColumn(new StringColumn("Remark_", "REMARK\n备 注", 6));
    }

    /**
     * Adds footer rows inside the item table. A reusable cell carries the payment term and the
     * total, then the head remark. Four stacked cells follow whose top and bottom borders are
     * switched off between them, so they read as one framed block of requirements.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        Font f10_b = new Font(getChineseFont(), 10, Font.NORMAL);
        PdfPCell cell = createDataCell();
        // Sums OriAmount_ over the body rows of the data set. run() must come before getDouble, or
        // the total is not computed yet.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("PAYMENT TERM : 30 DAYS AMS LESS 2%\n付款期", this.getFont10()));
        // Colspan 3 here plus 5 on the next cell fills one eight-column row.
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The long run of spaces pushes the amount to the right within the five-column cell. The
        // #.## pattern writes the sum with at most two decimals, e.g. 1234.5 prints as 1234.5 and
        // 1234.567 as 1234.57.
        cell.setPhrase(new Paragraph(String.format("TOTAL AMOUNT \n 合 計 總 額：                                                     %s", Utils.formatFloat("#.##", sum.getDouble("OriAmount_"))), this.getFont10()));
        cell.setColspan(5);
        tableBody.addCell(cell);
        // Order-level remark from the head row, on its own full-width row.
        cell.setPhrase(new Paragraph(this.getTemplate().dataSet().head().getString("Remark_"), this.getFont10()));
        cell.setColspan(8);
        tableBody.addCell(cell);

        PdfPCell cell11 = createDataCell();
        cell11.setPhrase(new Paragraph("环保要求如下：", f10_b));
        // No bottom border, so this heading joins the text cell below it without a dividing line.
        cell11.setBorderWidthBottom(0);
        cell11.setHorizontalAlignment(Element.ALIGN_TOP);
        cell11.setColspan(8);
        tableBody.addCell(cell11);

        PdfPCell cell21 = createDataCell();
        cell21.setHorizontalAlignment(Element.ALIGN_TOP);
        // Negative top padding pulls the text up to close the gap left by the removed border
        // between this cell and the heading above.
        cell21.setPaddingTop(-3.0f);
        cell21.setBorderWidthTop(0);
        cell21.setBorderWidthBottom(0);
        String text = "需符合ST 2016 PART3标准要求,不能含有以下有害物质!\n" +
                "        1: 不能含有以下8大重金属! 即不能含有: 铅,汞,镉,锑,硒,砷,钡,铬.\n" +
                "        2: 不能含有6种邻苯二甲酸盐! 即不能含有: DBP,BBP,DEHP,DNOP,DINP,DIDP.\n" +
                "        3: 不能含有甲醛!\n" +
                "        我司会不定期的对来料进行抽样化验,如发现测试不合格将会追究一切经济损失及责!";
        cell21.setColspan(8);
        // Rowspan 5 reserves five rows of height for the multi-line text.
        cell21.setRowspan(5);
        cell21.setPhrase(new Paragraph(text, this.getFont10()));
        tableBody.addCell(cell21);

        PdfPCell cell31 = createDataCell();
        cell31.setHorizontalAlignment(Element.ALIGN_TOP);
        cell31.setPaddingTop(-5.0f);
        // Top and bottom borders are off so this sub-heading stays inside the same visual block as
        // the cells above and below.
        cell31.setBorderWidthBottom(0);
        cell31.setBorderWidthTop(0);
        cell31.setPhrase(new Paragraph("另外,请注意以下二点：", f10_b));
        cell31.setColspan(8);
        tableBody.addCell(cell31);

        PdfPCell cell41 = createDataCell();
        cell41.setHorizontalAlignment(Element.ALIGN_TOP);
        cell41.setPaddingTop(-5.0f);
        // Only the top border is removed, so this last cell closes the block with its bottom
        // border.
        cell41.setBorderWidthTop(0);
        String text1 = "        1: 以上订购物料不可含有对我司塑胶件有腐蚀性的化学物质,例如使用后造成胶件破裂等.\n" +
                "        否则最终后果一律由贵司承担!\n" +
                "        2: 贵司如要更换供应商请务必书面通知我司.需对新供应商的物料进行所有化验后方可使用.\n" +
                "";
        cell41.setColspan(8);
        cell41.setRowspan(5);
        cell41.setPhrase(new Paragraph(text1, this.getFont10()));
        tableBody.addCell(cell41);
    }

    /**
     * Returns the three-column footer table: a remark heading, eight numbered terms laid out two
     * per row, a rule line, the seller/buyer confirmation line and two signature lines. It reads
     * only the head row of the data set passed in.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet head) {
        PdfPTable table = new PdfPTable(3);
        try {
            // If the width array does not match the column count, the exception is only logged and
            // the table is still built and returned.
            table.setWidths(new int[]{20, 7, 20});
        } catch (DocumentException e) {
            log.error("{} -> error {}", head, e.getMessage(), e);
        }
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        // Keeps the whole footer on one page instead of splitting it across a page break.
        table.setKeepTogether(true);
        DataRow headRow = head.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // One borderless cell is reused for the text rows. Its colspan is changed before each add
        // so that each pair (2 + 1) fills one three-column row.
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(3);
        cell.setPhrase(new Paragraph("REMARK : ( 備註 )", getFont10()));
        table.addCell(cell);
        // Delivery date comes from ReceiveDate_, the same field the page header shows as REV DATE.
        cell.setPhrase(new Paragraph(String.format("1. DELIVERY DATE :    %s    交货", headRow.getFastDate("ReceiveDate_")), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("2. SHIP TO :    %s    ", headRow.getString("OurCorpName_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("3. 請依指定時間地點送貨，若有延期及問題，請提早通知！", getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("4.每次送貨，單上必須注明訂單號碼及貨品名稱！", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("5. 送貨時，發票或送貨單需留 2張存檔！", getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("6.不合格產品，本公司可隨時退貨及拒收！", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("7. 若數量不符合約，本公司有權不接收及拒付該貨款！", getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("8.大陸交貨需安排轉廠核銷！\n", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // A fresh cell is created here so the bottom-border rule does not carry over the settings
        // of the text cell used above.
        cell = new PdfPCell();
        cell.setPhrase(new Paragraph("\n", getFont10()));
        cell.setBorder(Rectangle.BOTTOM);
        cell.setColspan(3);
        table.addCell(cell);

        // From here the rule cell is reused without borders for the confirmation row and the blank
        // spacing row that follows.
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph("CONFIRMED AND ACCEPTED BY SELLERS", getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("EXAMPLE WORKS CO.\n", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // Three blank lines leave vertical room for handwritten signatures above the lines drawn
        // next.
        cell.setPhrase(new Paragraph("\n\n\n", getFont10()));
        cell.setColspan(3);
        table.addCell(cell);

        // Three cells form the signature row: the first and third draw only a top border as
        // signing lines, and the empty middle cell separates them.
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setBorderWidthTop(1);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setBorderWidthTop(1);
        cell.setPhrase(new Paragraph("Authorized Signature(s)\n", new Font(getChineseFont(), 8, Font.NORMAL)));
        table.addCell(cell);
        return table;
    }

    /**
     * Called at the end of a page. Builds a six-column header table and writes it directly onto
     * the page canvas instead of adding it to the document flow, so it sits in the top margin
     * above the body. Any checked failure, such as loading the logo image, is rethrown as the
     * unchecked ExceptionConverter, because this override declares no checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f10_1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f18_B = new Font(getChineseFont(), 18, Font.ITALIC);
            Font f20 = new Font(getChineseFont(), 20, Font.NORMAL);
            Font f14 = new Font(getChineseFont(), 14, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5.0f);
            // writeSelectedRows needs an absolute total width. It is set to the page width minus
            // the template's left and right margins so the header lines up with the body.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{6, 10, 10, 10, 6, 6});
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            Image image = Image.getInstance(ImageConfig.Report_silverAngel());
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            // The logo spans the first column of the first two rows, so the second row's cells
            // fill only columns 1 to 5.
            cell.setRowspan(2);
            cell.setImage(image);
            table.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(3);
            cell2.setPhrase(new Paragraph("Example Works Co.", f20));
            table.addCell(cell2);
            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPhrase(new Paragraph("Unit 1, 1 Example Street,", f10_1));
            cell11.setColspan(2);
            cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell11);

            PdfPCell cell41 = new PdfPCell();
            cell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setColspan(3);
            cell41.setPaddingTop(8);
            cell41.setPhrase(new Paragraph("示例商行  C/O 示例工坊", f14));
            table.addCell(cell41);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setPhrase(new Paragraph("Example District\n" +
                    "Tel. No.: 000-0000 0000 ( 3 Lines )\n" +
                    "Fax No.: 000-0000 0001\n" +
                    "E-mail : office@mail.example", f10_1));
            cell31.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell31.setColspan(2);
            table.addCell(cell31);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setPhrase(new Paragraph("", f10_1));
            // The next three cells (1 + 3 + 2 columns) each span two rows, so this block fills
            // rows three and four of the header.
            cell7.setRowspan(2);
            table.addCell(cell7);

            PdfPCell cell81 = new PdfPCell();
            cell81.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(3);
            cell81.setRowspan(2);
            // Negative top padding lifts the title up into the space of its two-row block.
            cell81.setPaddingTop(-35);
            cell81.setPhrase(new Paragraph("PURCHASE ORDER", f18_B));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell91.setPhrase(new Paragraph("", f10_1));
            cell91.setColspan(2);
            cell91.setRowspan(2);
            table.addCell(cell91);

            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setHorizontalAlignment(Element.ALIGN_LEFT);
            // From here, pairs of three-column cells give one label per half row, filled from
            // head-row fields. The last cell spans all six columns.
            cell101.setPhrase(new Paragraph(String.format("TO:%s", head.getString("SupName_")), f10));
            cell101.setColspan(3);
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell111.setPhrase(new Paragraph(String.format("P.O. NO.:%s", head.getString("TBNo_")), f10));
            cell111.setColspan(3);
            table.addCell(cell111);

            PdfPCell cell121 = new PdfPCell();
            cell121.setBorder(Rectangle.UNDEFINED);
            cell121.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell121.setPhrase(new Paragraph(String.format("ATTN.:%s", head.getString("Contact_")), f10));
            cell121.setColspan(3);
            table.addCell(cell121);

            PdfPCell cell131 = new PdfPCell();
            cell131.setBorder(Rectangle.UNDEFINED);
            cell131.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell131.setPhrase(new Paragraph(String.format("DATE：%s", head.getFastDate("TBDate_")), f10));
            cell131.setColspan(3);
            table.addCell(cell131);

            PdfPCell cell141 = new PdfPCell();
            cell141.setBorder(Rectangle.UNDEFINED);
            cell141.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell141.setPhrase(new Paragraph(String.format("TEL NO. :%s", head.getString("Tel_")), f10));
            cell141.setColspan(3);
            table.addCell(cell141);

            PdfPCell cell151 = new PdfPCell();
            cell151.setBorder(Rectangle.UNDEFINED);
            cell151.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell151.setPhrase(new Paragraph(String.format("REV DATE :%s", head.getFastDate("ReceiveDate_")), f10));
            cell151.setColspan(3);
            table.addCell(cell151);

            PdfPCell cell161 = new PdfPCell();
            cell161.setBorder(Rectangle.UNDEFINED);
            cell161.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell161.setPhrase(new Paragraph(String.format("FAX NO.:%s", head.getString("SalesName")), f10));
            cell161.setColspan(3);
            table.addCell(cell161);

            PdfPCell cell171 = new PdfPCell();
            cell171.setBorder(Rectangle.UNDEFINED);
            cell171.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell171.setPhrase(new Paragraph(String.format("REF.:%s", head.getString("ManageNo_")), f10));
            cell171.setColspan(3);
            table.addCell(cell171);

            PdfPCell cell181 = new PdfPCell();
            cell181.setBorder(Rectangle.UNDEFINED);
            cell181.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell181.setPhrase(new Paragraph(String.format("ADD.:%s", head.getString("OurAddress_")), f10));
            cell181.setColspan(6);
            table.addCell(cell181);
            // 表格输出
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
