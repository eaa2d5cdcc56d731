/*
 * Renders a purchase order as an A4 PDF from a data set: the head row supplies order-level fields,
 * and each body row becomes one line in an eight-column item table. The base report class drives
 * the output. This class supplies the columns, a totals-and-terms block after the items, a closing
 * terms-and-signature table, and a page header drawn at a fixed position. The totals block and the
 * page header both read the template's data set, so that data set must be loaded before rendering
 * starts. The header is written outside the document flow, which is why the constructor reserves a
 * large top margin.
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

public class TranDAReport_DA17_A4 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranDAReport_DA17_A4.class);

    /**
     * The response goes straight to the base report; the constructor then configures the template
     * that every later method reads through getTemplate().
     */
    public TranDAReport_DA17_A4(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("采购单");
        // Page size is given as 210 by 297, the A4 dimensions noted beside it.
        getTemplate().setPageWidth(210); // A4：210 * 297
        getTemplate().setPageHeight(297);
        // 4.8 times 40 gives a top margin of 192, leaving the band that onEndPage paints the fixed
        // header into; a smaller margin would let item rows run under the header.
        getTemplate().setMarginTop(4.8f * 40);
    }

    /**
     * Columns are added in print order, and the third argument is a relative width. The eight
     * widths total 47, so the description column at 12 takes about a quarter of the row. The count
     * of eight matters because outputTableSum builds rows whose colspans add up to eight.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        //编号,题目,宽度
        template.addColumn(new StringColumn("It_", "ITEM\n(項 目)",4));
        // Part numbers and descriptions are left-aligned; columns with no setAlign call keep the
        // column type's default.
        template.addColumn(new StringColumn("PartCode_", "PART NO.\n編  號",6).setAlign("left"));
        //品名
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "DESCRIPTION\n貨  品",12).setAlign("left"));
        // Quantity, unit price and amount read numeric fields; OriAmount_ is the same field
        // totalled in outputTableSum.
        template.addColumn(new NumberColumn("Num_", "QUANTITY\n數  量",6));
        template.addColumn(new StringColumn("Unit_", "UNIT\n单位",3));
        template.addColumn(new NumberColumn("OriUP_", "UNIT PRICE\n單  價",5));
        template.addColumn(new NumberColumn("OriAmount_", "AMOUNT\n金  額",5));
        template.addColumn(new StringColumn("Remark_", "REMARK\n备 注",6));
    }

    /**
     * Appends rows after the items in the same body table, so every row added here must fill eight
     * columns in total.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Used only for the two heading lines of the terms box; the body text uses getFont10().
        Font f10_b = new Font(getChineseFont(), 10, Font.NORMAL);
        PdfPCell cell = createDataCell();
        // SumRecord is built over the template's data set, the field to total is registered, and
        // run is called before the total is read below.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // The first row is an empty 3-column cell followed by a 5-column total cell, 3 + 5 = 8, so
        // the total sits under the quantity-to-remark columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(3);
        // iText's addCell stores a copy of the cell, so reusing this one cell and changing its
        // phrase and colspan afterwards does not alter rows already added.
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        // The run of spaces pushes the formatted total to the right inside the cell; the value is
        // formatted with the "#.##" pattern.
        cell.setPhrase(new Paragraph(String.format("TOTAL AMOUNT \n 合 計 總 額：                                                     %s", Utils.formatFloat("#.##", sum.getDouble("OriAmount_"))), getFont10()));
        cell.setColspan(5);
        tableBody.addCell(cell);

        // The head row's Remark_ gets a full-width row of its own; an empty remark still adds a
        // bordered row.
        cell.setPhrase(new Paragraph(getTemplate().dataSet().head().getString("Remark_"), getFont10()));
        cell.setColspan(8);
        tableBody.addCell(cell);

        // The next four cells form one bordered box. The first drops its bottom border, the middle
        // two drop both top and bottom, and the last drops its top, so only the outer edges show.
        PdfPCell cell11 = createDataCell();
        cell11.setPhrase(new Paragraph("环保要求如下：", f10_b));
        cell11.setBorderWidthBottom(0);
        cell11.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        cell11.setColspan(8);
        tableBody.addCell(cell11);

        PdfPCell cell21 = createDataCell();
        cell21.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        // Negative top padding pulls the text up toward the heading above, closing the gap left by
        // the missing border.
        cell21.setPaddingTop(-3);
        cell21.setBorderWidthTop(0);
        cell21.setBorderWidthBottom(0);
        // Fixed environmental-requirement text, printed on every order whatever the data holds.
        String field = "需符合ST 2016 PART3标准要求,不能含有以下有害物质!\n" +
                "        1: 不能含有以下8大重金属! 即不能含有: 铅,汞,镉,锑,硒,砷,钡,铬.\n" +
                "        2: 不能含有6种邻苯二甲酸盐! 即不能含有: DBP,BBP,DEHP,DNOP,DINP,DIDP.\n" +
                "        3: 不能含有甲醛!\n" +
                "        我司会不定期的对来料进行抽样化验,如发现测试不合格将会追究一切经济损失及责!";
        cell21.setColspan(8);
        cell21.setRowspan(5);
        cell21.setPhrase(new Paragraph(field, getFont10()));
        tableBody.addCell(cell21);

        // Second heading of the box, with the same border treatment so the two text blocks read as
        // one box.
        PdfPCell cell31 = createDataCell();
        cell31.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        cell31.setPaddingTop(-5);
        cell31.setBorderWidthBottom(0);
        cell31.setBorderWidthTop(0);
        cell31.setPhrase(new Paragraph("另外,请注意以下二点：", f10_b));
        cell31.setColspan(8);
        tableBody.addCell(cell31);

        PdfPCell cell41 = createDataCell();
        cell41.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        cell41.setPaddingTop(-5);
        cell41.setBorderWidthTop(0);
        // Fixed supplier-obligation text, indented with spaces to line up under its heading.
        String mcatAD = "        1: 以上订购物料不可含有对我司塑胶件有腐蚀性的化学物质,例如使用后造成胶件破裂等.\n" +
                "        否则最终后果一律由贵司承担!\n" +
                "        2: 贵司如要更换供应商请务必书面通知我司.需对新供应商的物料进行所有化验后方可使用.\n";

        cell41.setColspan(8);
        cell41.setRowspan(5);
        cell41.setPhrase(new Paragraph(mcatAD, getFont10()));
        tableBody.addCell(cell41);

    }

    /**
     * Builds the closing section as a standalone three-column table and returns it to the caller.
     * The widths 20, 7 and 20 give each outer column 20/47 of the width.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        try {
            table.setWidths(new int[]{20, 7, 20});
        } catch (DocumentException e) {
            // If the widths are rejected, the error is logged and the table is still built with
            // its default widths.
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to move the whole closing table to a new page rather than split it across
        // two.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        // 页尾
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // UNDEFINED removes the cell frame so the terms print as plain text.
        cell.setBorder(Rectangle.UNDEFINED);

        cell.setColspan(3);
        cell.setPhrase(new Paragraph("REMARK : ( 備註 )", getFont10()));
        table.addCell(cell);
        // ReceiveDate_ is also printed as REV DATE in the page header.
        cell.setPhrase(new Paragraph(String.format("1. DELIVERY DATE :    %s    交货"
                , head.getFastDate("ReceiveDate_")), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("2. SHIP TO :    %s    "
                , head.getString("OurCorpName_")), getFont10()));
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

        // A blank full-width cell with only a bottom border draws a horizontal rule between the
        // terms and the signature area.
        PdfPCell cell11 = new PdfPCell();
        cell11.setPhrase(new Paragraph("\n", getFont10()));
        cell11.setBorder(Rectangle.BOTTOM);
        cell11.setColspan(3);
        table.addCell(cell11);

        // The border is cleared again on the reused cell, so the copies added after the rule are
        // unframed.
        cell11.setBorder(Rectangle.UNDEFINED);
        cell11.setPhrase(new Paragraph("CONFIRMED AND ACCEPTED BY SELLERS", getFont10()));
        cell11.setColspan(2);
        table.addCell(cell11);
        cell11.setPhrase(new Paragraph("NORTHWIND TRADING CO.\n", getFont10()));
        cell11.setColspan(1);
        table.addCell(cell11);

        // Three blank lines leave vertical room for handwritten signatures.
        cell11.setPhrase(new Paragraph("\n\n\n", getFont10()));
        cell11.setColspan(3);
        table.addCell(cell11);

        // The last row has three cells. The outer two carry a top border of width 1 as signature
        // lines, and the middle one is a borderless gap; the right line is captioned in 8-point
        // type.
        PdfPCell cell21 = new PdfPCell();
        cell21.setBorder(Rectangle.UNDEFINED);
        cell21.setBorderWidthTop(1);
        cell21.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell21);
        PdfPCell cell31 = new PdfPCell();
        cell31.setBorder(Rectangle.UNDEFINED);
        cell31.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell31);
        PdfPCell cell41 = new PdfPCell();
        cell41.setBorder(Rectangle.UNDEFINED);
        cell41.setBorderWidthTop(1);
        cell41.setPhrase(new Paragraph("Authorized Signature(s)\n", new Font(getChineseFont(), 8, Font.NORMAL)));
        table.addCell(cell41);
        return table;
    }

    /**
     * Draws the letterhead and order details through the writer's direct content at a fixed
     * position, so they sit in the top margin rather than in the flowing text. It reads the same
     * head row as the body.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // f10 and f10_1 are built identically; f10 carries the data fields and f10_1 the fixed
            // address text.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f10_1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f14 = new Font(getChineseFont(), 14, Font.NORMAL);
            Font f18_B = new Font(getChineseFont(), 18, Font.ITALIC);

            Font f20 = new Font(getChineseFont(), 20, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // The table is not added to the document, so its width is set absolutely from the page
            // width minus both margins, which writeSelectedRows needs.
            PdfPTable table = new PdfPTable(6); // 一共有几列
            table.getDefaultCell().setMinimumHeight((float) 5); // 每行高度宽
            table.setTotalWidth(document.getPageSize().getWidth()
                    - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths total 48, so for example the first column gets 6/48 of the usable
            // width.
            table.setWidths(new int[]{6, 10, 10, 10, 6, 6});// 设置每列占比例

            //标题
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            Image img = Image.getInstance(ImageConfig.Report_silverAngel());
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setRowspan(2);
            cell.setImage(img);
            table.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(3);
            cell2.setPhrase(new Paragraph("Northwind Trading Co.", f20));
            table.addCell(cell2);

            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPhrase(new Paragraph("Unit 1, 1 Example Road,", f10_1));
            cell11.setColspan(2);
            cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell11);


            PdfPCell cell41 = new PdfPCell();
            cell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setColspan(3);
            cell41.setPhrase(new Paragraph("北风贸易商行 \n 北风制品厂", f14));
            table.addCell(cell41);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setPhrase(new Paragraph("Example District\n" +
                    "Tel. No.: 000-0000 0000 ( 3 Lines )\n" +
                    "Fax No.: 000-0000 0001\n" +
                    "E-mail : info@northwind.example", f10_1));
            cell31.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell31.setColspan(2);
            table.addCell(cell31);

            // This row is built from three cells that each span two rows, 1 + 3 + 2 = 6. The row
            // after it therefore has no free cells, and the TO line starts on the row after that.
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
            // Negative top padding of 28 lifts the title upward inside its two-row block.
            cell81.setPaddingTop(-28);
            cell81.setPhrase(new Paragraph("PURCHASE ORDER", f18_B));
            table.addCell(cell81);


            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell91.setPhrase(new Paragraph("", f10_1));
            cell91.setColspan(2);
            cell91.setRowspan(2);
            table.addCell(cell91);

            // From here each pair of 3-column cells fills one row: supplier and order number,
            // contact and date, phone and revision date, fax and reference. The address then runs
            // alone across all six columns.
            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setHorizontalAlignment(Element.ALIGN_LEFT);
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
            cell171.setColspan(3);
            table.addCell(cell171);

            PdfPCell cell181 = new PdfPCell();
            cell181.setBorder(Rectangle.UNDEFINED);
            cell181.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell181.setPhrase(new Paragraph(String.format("ADD.:%s", head.getString("OurAddress_")), f10));
            cell181.setColspan(6);
            table.addCell(cell181);

            // Draws rows from index 0 up to 10, which reaches past the last row built above. The
            // table starts at the left margin, with its top 20 units below the page's top edge.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft()//marginLeft,,,,表格距离左边的距离，也就是左边距
                    //marginTop,,,,,表格距离上边的距离，也就是上边距
                    , document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception de) {
            // Any failure, including loading the logo image, is rethrown inside iText's unchecked
            // ExceptionConverter, so the method needs no throws clause.
            throw new ExceptionConverter(de);
        }
    }
}
