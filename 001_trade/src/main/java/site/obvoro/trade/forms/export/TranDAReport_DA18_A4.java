/*
 * Renders a purchase order as an A4 PDF from a DataSet whose head row holds order-level values
 * such as supplier, dates and addresses, and whose body rows become item lines. The constructor
 * fixes page size and a large top margin. initColumns declares the eight item columns that the row
 * area and outputTableSum both lay out against. outputTableSum appends the total, the head remark
 * and fixed material requirements under the items, and outputReportFoot builds the remarks and
 * signature block. onEndPage draws the company and supplier header at an absolute position in the
 * space the top margin leaves free.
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

// 采购单打印（A4）
public class TranDAReport_DA18_A4 extends AbstractTranReport {
    /**
     * Only outputReportFoot writes to this logger, when the column widths cannot be applied.
     */
    private static final Logger log = LoggerFactory.getLogger(TranDAReport_DA18_A4.class);

    /**
     * Width 210 and height 297 give A4 proportions. The top margin of 192 keeps body content below
     * the header table that onEndPage writes from 20 units under the page top.
     */
    public TranDAReport_DA18_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("采购单");
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        getTemplate().setMarginTop(192);
    }

    /**
     * Relative widths add up to 4+6+17+6+3+5+5+6 = 52, so the description column takes 17/52 of
     * the table width. The colspans in outputTableSum assume exactly these eight columns.
     */
    public void initColumns(PrintTemplate template) {
        // 定义表格栏位
        template.addColumn(new StringColumn("It_", "ITEM\n(項 目)", 4));
        template.addColumn(new StringColumn("PartCode_", "PART NO.\n編  號", 6).setAlign("left"));
        // Description and specification are combined into a single cell, so one column shows both
        // fields of each row.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "DESCRIPTION\n貨  品", 17).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "QUANTITY\n數  量", 6));
        template.addColumn(new StringColumn("Unit_", "UNIT\n单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "UNIT PRICE\n單  價", 5));
        template.addColumn(new NumberColumn("OriAmount_", "AMOUNT\n金  額", 5));
        template.addColumn(new StringColumn("Remark_", "REMARK\n备 注", 6));
    }

    /**
     * One cell object is reconfigured before each addCell. Settings such as left alignment
     * therefore carry over from one cell to the next unless they are reset, as with the remark
     * cell after the total.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        Font f10_b = new Font(getChineseFont(), 10, Font.NORMAL);
        PdfPCell cell = createDataCell();

        // Totals OriAmount_ over every row of the template's dataset. An empty dataset gives a
        // total of zero.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        // The blank 3-column cell and the 5-column total cell fill one full row of 8, so the total
        // sits under the quantity, unit, price, amount and remark columns.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The run of spaces pushes the formatted amount toward the right edge of the 5-column
        // cell. The #.## pattern limits the total to two decimal places.
        cell.setPhrase(new Paragraph(String.format("TOTAL AMOUNT \n 合 計 總 額：                                                     %s",
                Utils.formatFloat("#.##", sum.getDouble("OriAmount_"))), getFont10()));
        cell.setColspan(5);
        tableBody.addCell(cell);

        // The order-level remark comes from the head row, not from a body row, and takes the whole
        // row width of 8 columns.
        cell.setPhrase(new Paragraph(getTemplate().dataSet().head().getString("Remark_"), getFont10()));
        cell.setColspan(8);
        tableBody.addCell(cell);

        PdfPCell cell11 = createDataCell();
        cell11.setPhrase(new Paragraph("环保要求如下：", f10_b));
        // Clearing the bottom border here, and the top and bottom borders of the cells below,
        // makes the requirement heading and its text read as one boxed block.
        cell11.setBorderWidthBottom(0.0f);
        cell11.setHorizontalAlignment(Element.ALIGN_TOP);
        cell11.setColspan(8);
        tableBody.addCell(cell11);

        PdfPCell cell21 = createDataCell();
        cell21.setHorizontalAlignment(Element.ALIGN_TOP);
        // Negative top padding pulls the text up against the heading cell above, which has no
        // bottom border between them.
        cell21.setPaddingTop(-3);
        cell21.setBorderWidthTop(0.0f);
        cell21.setBorderWidthBottom(0.0f);
        String s1 = "需符合ST 2016 PART3标准要求,不能含有以下有害物质!\n" +
                "        1: 不能含有以下8大重金属! 即不能含有: 铅,汞,镉,锑,硒,砷,钡,铬.\n" +
                "        2: 不能含有6种邻苯二甲酸盐! 即不能含有: DBP,BBP,DEHP,DNOP,DINP,DIDP.\n" +
                "        3: 不能含有甲醛!\n" +
                "        我司会不定期的对来料进行抽样化验,如发现测试不合格将会追究一切经济损失及责!";
        cell21.setColspan(8);
        // Spans all 8 columns and 5 rows, so the multi-line requirement text has room without
        // growing the rows above it.
        cell21.setRowspan(5);
        cell21.setPhrase(new Paragraph(s1, getFont10()));
        tableBody.addCell(cell21);

        PdfPCell cell31 = createDataCell();
        cell31.setHorizontalAlignment(Element.ALIGN_TOP);
        // Same border and padding treatment as the block above, so the second heading joins its
        // text without a visible gap.
        cell31.setPaddingTop(-5);
        cell31.setBorderWidthBottom(0.0f);
        cell31.setBorderWidthTop(0.0f);
        cell31.setPhrase(new Paragraph("另外,请注意以下二点：", f10_b));
        cell31.setColspan(8);
        tableBody.addCell(cell31);

        PdfPCell cell41 = createDataCell();
        cell41.setHorizontalAlignment(Element.ALIGN_TOP);
        cell41.setPaddingTop(-5);
        cell41.setBorderWidthTop(0.0f);
        String s2 = "        1: 以上订购物料不可含有对我司塑胶件有腐蚀性的化学物质,例如使用后造成胶件破裂等.\n" +
                "        否则最终后果一律由贵司承担!\n" +
                "        2: 贵司如要更换供应商请务必书面通知我司.需对新供应商的物料进行所有化验后方可使用.\n";
        cell41.setColspan(8);
        // Last cell of the summary. It keeps its bottom border, which closes the boxed block.
        cell41.setRowspan(5);
        cell41.setPhrase(new Paragraph(s2, getFont10()));
        tableBody.addCell(cell41);

    }

    /**
     * The footer is a separate 3-column table returned to the caller. Its content comes from the
     * head row of the dataset passed in.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        try {
            // Widths 20, 7 and 20 make 47 parts. A colspan-2 cell covers 27/47 of the width and a
            // colspan-1 cell covers 20/47. setWidths throws only when the array length differs
            // from the column count, and the table then keeps its default equal widths.
            table.setWidths(new int[]{20, 7, 20});
        } catch (DocumentException e) {
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the remarks and signature block together instead of letting them split across a
        // page break.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        // The borderless cell is reused for all the remark lines. Alternating colspan 2 and 1
        // pairs the numbered items two per row, with odd numbers on the left and even numbers on
        // the right.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(3);
        cell.setPhrase(new Paragraph("REMARK : ( 備 註 )", getFont10()));
        table.addCell(cell);

        // The delivery date comes from ReceiveDate_, the same field the header prints as REV DATE.
        cell.setPhrase(new Paragraph(String.format("1. DELIVERY DATE :    %s    交货", head.getFastDate("ReceiveDate_")), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("2. SHIP TO :    %s    ", head.getString("OurCorpName_")), getFont10()));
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

        // A one-line cell with only a bottom border draws a full-width rule between the remarks
        // and the signature section.
        PdfPCell cell11 = new PdfPCell();
        cell11.setPhrase(new Paragraph("\n", getFont10()));
        cell11.setBorder(Rectangle.BOTTOM);
        cell11.setColspan(3);
        table.addCell(cell11);

        cell11.setBorder(Rectangle.UNDEFINED);
        cell11.setPhrase(new Paragraph("CONFIRMED AND ACCEPTED BY SELLERS", getFont10()));
        cell11.setColspan(2);
        table.addCell(cell11);
        cell11.setPhrase(new Paragraph("NORTHWIND TRADING CO.\n",
                getFont10()));
        cell11.setColspan(1);
        table.addCell(cell11);

        // Three empty lines across all columns leave vertical space for handwritten signatures
        // above the lines drawn next.
        cell11.setPhrase(new Paragraph("\n\n\n", getFont10()));
        cell11.setColspan(3);
        table.addCell(cell11);

        // The outer cells draw a 1.0 top border over an empty or captioned cell, which forms the
        // two signature lines. The borderless middle cell keeps them apart in the narrow 7-part
        // column.
        PdfPCell cell21 = new PdfPCell();
        cell21.setBorder(Rectangle.UNDEFINED);
        cell21.setBorderWidthTop(1.0f);
        cell21.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell21);
        PdfPCell cell31 = new PdfPCell();
        cell31.setBorder(Rectangle.UNDEFINED);
        cell31.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell31);
        PdfPCell cell41 = new PdfPCell();
        cell41.setBorder(Rectangle.UNDEFINED);
        cell41.setBorderWidthTop(1.0f);
        cell41.setPhrase(new Paragraph("Authorized Signature(s)\n", new Font(getChineseFont(), 8, Font.NORMAL)));
        table.addCell(cell41);

        return table;
    }

    /**
     * Page-end hook. The header is drawn straight onto the page content, so it appears on each
     * page where the hook runs, independent of the flowing body. Any failure is rethrown as
     * iText's unchecked ExceptionConverter, because the hook signature declares no checked
     * exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f10_1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f14 = new Font(getChineseFont(), 14, Font.NORMAL);
            Font f18_B = new Font(getChineseFont(), 18, Font.ITALIC); // 斜体
            Font f20 = new Font(getChineseFont(), 20, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // Widths 6, 10, 10, 10, 6 and 6 make 48 parts across six columns. Each header row
            // below is filled by spans that add up to 6, for example 1 + 3 + 2 in the first row.
            PdfPTable table = new PdfPTable(6); // 设置为6列的表格
            table.getDefaultCell().setMinimumHeight(5);
            // An absolutely written table needs an explicit total width. It is set to the page
            // width minus the left and right margins, to line up with the body.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{6, 10, 10, 10, 6, 6});

            // 公司logo
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            Image image = Image.getInstance(ImageConfig.Report_silverAngel());
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            // The logo spans two rows, so the company-name row and the subtitle row both sit to
            // its right.
            cell.setRowspan(2);
            cell.setImage(image);
            table.addCell(cell);

            // 公司信息
            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(3);
            cell2.setPhrase(new Paragraph("Northwind Trading Co.", f20));
            table.addCell(cell2);

            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPhrase(new Paragraph("Room 100, 1 Example Road,", f10_1));
            cell11.setColspan(2);
            cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell11);

            PdfPCell cell41 = new PdfPCell();
            cell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setColspan(3);
            cell41.setPaddingTop(8);
            cell41.setPhrase(new Paragraph("北风贸易 C/O 东方制品厂", f14));
            table.addCell(cell41);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setPhrase(new Paragraph("Example District,  Example City\n" +
                    "Tel. No.: 000-0000 0000 ( 3 Lines )\n" +
                    "Fax No.: 000-0000 0001\n" +
                    "E-mail : info@northwind.example", f10_1));
            cell31.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell31.setColspan(2);
            table.addCell(cell31);


            // 空白框
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setPhrase(new Paragraph("", f10_1));
            cell7.setColspan(1);
            cell7.setRowspan(2);
            table.addCell(cell7);

            PdfPCell cell81 = new PdfPCell();
            cell81.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(3);
            cell81.setRowspan(2);
            // The large negative top padding lifts the title up toward the rows above inside its
            // two-row span.
            cell81.setPaddingTop(-35);
            cell81.setPhrase(new Paragraph("PURCHASE ORDER", f18_B));
            table.addCell(cell81);

            // 空白框
            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell91.setPhrase(new Paragraph("", f10_1));
            cell91.setColspan(2);
            cell91.setRowspan(2);
            table.addCell(cell91);

            // 供应商信息
            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setHorizontalAlignment(Element.ALIGN_LEFT);
            // From here, pairs of 3-column cells put supplier-side fields on the left and order
            // fields on the right, all read from the dataset head row.
            cell101.setPhrase(new Paragraph(String.format("TO:%s", head.getString("SupName_")), f10));
            cell101.setColspan(3);
            cell101.setPaddingTop(5);
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell111.setPhrase(new Paragraph(String.format("P.O. NO.:%s", head.getString("TBNo_")), f10));
            cell111.setColspan(3);
            cell111.setPaddingTop(5);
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
            // Reference and address each take all 6 columns, so each gets a full-width line at the
            // bottom of the header.
            cell171.setColspan(6);
            table.addCell(cell171);

            PdfPCell cell181 = new PdfPCell();
            cell181.setBorder(Rectangle.UNDEFINED);
            cell181.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell181.setPhrase(new Paragraph(String.format("ADD.:%s", head.getString("OurAddress_")), f10));
            cell181.setColspan(6);
            table.addCell(cell181);

            // Writes rows from index 0 up to but not including 10, with the top-left corner at the
            // left margin and 20 units below the page top.
            table.writeSelectedRows(
                    0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }

}
