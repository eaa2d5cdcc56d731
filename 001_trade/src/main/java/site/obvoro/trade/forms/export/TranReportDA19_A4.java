/*
 * Builds an A4 purchase-order PDF by filling the hooks of AbstractTranReport: seven body columns
 * from the template's data set, a header table drawn as each page ends, a totals-and-terms block
 * after the rows, and a signature strip. The constructor sets the page size and a top margin tall
 * enough for the header, which onEndPage draws at a fixed position on the page rather than in the
 * document flow. The header and the totals both read the data set held by the print template:
 * header fields come from its head row, sums from its detail rows. The seven-column body layout
 * and the totals row must keep the same total span.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/**
 * Purchase-order print layout; AbstractTranReport drives the output and calls back into these
 * methods.
 */
public class TranReportDA19_A4 extends AbstractTranReport {

    public TranReportDA19_A4(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("采购单");
        // 210 by 297 are the A4 sheet dimensions in millimetres.
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
        // The header table is written at an absolute position near the page top, so body content
        // must start below it; a smaller margin would let the rows overlap the header.
        this.getTemplate().setMarginTop(157);
    }

    @Override
    public void initColumns(PrintTemplate temp) {
        temp.addColumn(new StringColumn("It_", "序", 2));
        // One column shows both Desc_ and Spec_ under a single heading.
        temp.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 15).setAlign("left"));
        temp.addColumn(new NumberColumn("Num_", "数量", 3));
        temp.addColumn(new StringColumn("Unit_", "单位", 3));
        temp.addColumn(new NumberColumn("OriUP_", "单价", 3));
        temp.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        temp.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("left"));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            // Same size and style as font8; the top-right tag line uses it.
            Font fontx = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // Six columns with relative widths 15,8,15,8,15,8 (total 69); colspans below add up to
            // 6 per row.
            PdfPTable tableHead = new PdfPTable(6);
            tableHead.getDefaultCell().setMinimumHeight(5);
            // Width is the printable width between the template margins, because writeSelectedRows
            // needs an absolute width.
            tableHead.setTotalWidth(document.getPageSize().getWidth()//
                    - this.getTemplate().getMarginLeft()//
                    - this.getTemplate().getMarginRight());
            int[] columnWidth = new int[6];
            columnWidth[0] = 15;
            columnWidth[1] = 8;
            columnWidth[2] = 15;
            columnWidth[3] = 8;
            columnWidth[4] = 15;
            columnWidth[5] = 8;

            tableHead.setWidths(columnWidth);
            PdfPCell headCell;

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setPhrase(new Paragraph("DA19-A4  示例系统 0000-1234 5678", fontx));
            headCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            headCell.setColspan(6);
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            // Spans four columns and two rows, so the page-number text, the page-total image and
            // the barcode fill the remaining two columns of those rows.
            headCell.setColspan(4);
            headCell.setRowspan(2);
            headCell.setPaddingTop(15);
            // The title is the company name followed directly by the template file name set in the
            // constructor.
            headCell.setPhrase(new Paragraph(head.getString("OurCorpName_") + this.getTemplate().getFileName(), font18));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            headCell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            headCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            tableHead.addCell(headCell);

            // The image from getTotalPage() sits right after the page-number text so the two read
            // as one label.
            headCell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setRight(0);
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(2);
            headCell.setRowspan(1);
            // The barcode is rendered onto the layer under the page content.
            PdfContentByte totalCB = writer.getDirectContentUnder();
            Barcode128 barcode = new Barcode128();
            // Barcode128 encodes TBNo_; the same number is printed as text in the order-number row
            // below.
            barcode.setCode(head.getString("TBNo_"));
            barcode.setBarHeight(14);
            Image codeImage = barcode.createImageWithBarcode(totalCB, null, null);
            headCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            headCell.setImage(codeImage);
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(4);
            headCell.setPhrase(new Paragraph("公司电话：0000 - 1234 5678", font));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            headCell.setColspan(2);
            headCell.setPhrase(new Paragraph(String.format("制表日期：%s", head.getFastDate("TBDate_")), font));
            tableHead.addCell(headCell);

            // From here the cells form one bordered block: this first row keeps its top border,
            // and later rows zero their top and bottom borders so no lines appear between them.
            headCell = new PdfPCell();
            headCell.setBorderWidthBottom(0);
            headCell.setColspan(6);
            headCell.setPadding(1);
            headCell.setPhrase(new Paragraph(String.format("采购单号：%s", head.getString("TBNo_")), font));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(6);
            headCell.setBorderWidthBottom(0);
            headCell.setBorderWidthTop(0);
            headCell.setPadding(1);
            headCell.setPhrase(new Paragraph("公司地址：示例市示例区示例路1号", font));
            tableHead.addCell(headCell);

            // In each three-cell row, left and right borders are zeroed on the inner sides so the
            // row reads as one line inside the block; the outer left and right edges stay drawn.
            headCell = new PdfPCell();
            headCell.setColspan(2);
            headCell.setPadding(1);
            headCell.setBorderWidthBottom(0);
            headCell.setBorderWidthTop(0);
            headCell.setBorderWidthRight(0);
            headCell.setPhrase(new Paragraph("采购币种：RMB", font));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(2);
            headCell.setPadding(1);
            headCell.setBorderWidthBottom(0);
            headCell.setBorderWidthTop(0);
            headCell.setBorderWidthRight(0);
            headCell.setBorderWidthLeft(0);
            headCell.setPhrase(new Paragraph(String.format("采购部：%s", head.getString("SalesName")), font));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(2);
            headCell.setPadding(1);
            headCell.setBorderWidthBottom(0);
            headCell.setBorderWidthTop(0);
            headCell.setBorderWidthLeft(0);
            // Empty filler so the row's colspans still add up to 6.
            headCell.setPhrase(new Paragraph("", font));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(6);
            headCell.setPadding(1);
            headCell.setBorderWidthBottom(0);
            headCell.setBorderWidthTop(0);
            headCell.setPhrase(new Paragraph(String.format("供应商全名：%s", head.getString("SupName_")), font));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(2);
            headCell.setPadding(1);
            headCell.setBorderWidthBottom(0);
            headCell.setBorderWidthTop(0);
            headCell.setBorderWidthRight(0);
            headCell.setPhrase(new Paragraph(String.format("联络人：%s", head.getString("Contact_")), font));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(2);
            headCell.setPadding(1);
            headCell.setBorderWidthBottom(0);
            headCell.setBorderWidthTop(0);
            headCell.setBorderWidthRight(0);
            headCell.setBorderWidthLeft(0);
            headCell.setPhrase(new Paragraph(String.format("电话：%s", head.getString("Tel_")), font));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(2);
            headCell.setPadding(1);
            headCell.setBorderWidthBottom(0);
            headCell.setBorderWidthTop(0);
            headCell.setBorderWidthLeft(0);
            // Empty filler completing the 2+2+2 row.
            headCell.setPhrase(new Paragraph("", font));
            tableHead.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(6);
            headCell.setPadding(1);
            headCell.setBorderWidthBottom(0);
            headCell.setBorderWidthTop(0);
            headCell.setPhrase(new Paragraph("交货地址：示例市示例区示例路1号示例仓库", font));
            tableHead.addCell(headCell);

            // The table has 10 rows (tag, title with page and barcode across two rows, phone/date,
            // then six block rows); the end row 20 is above that, so all rows are drawn. Rows
            // added past 20 would be cut off. Drawing starts at the left margin, 3 units below the
            // top edge.
            tableHead.writeSelectedRows(0, 20, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 3,
                    writer.getDirectContent());
        } catch (Exception e) {
            // Page events cannot throw checked exceptions, so any font, image or barcode failure
            // is wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

    /** 输出报表结论，这里输出小计 */
    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for every add; alignment and colspan set before one add carry
        // over to the following adds until changed.
        PdfPCell cell = createDataCell();
        // 输出小计
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Sums Num_ and OriAmount_ over the template's detail rows; run() must be called before
        // the totals are read.
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();
        Paragraph paragraph;

        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        paragraph = new Paragraph(" 汇总：", this.getFont10());
        cell.setPhrase(paragraph);
        // The label spans the sequence and description columns (2), so the cells line up with the
        // body: 2+1+1+1+1+1 = 7.
        cell.setColspan(2);
        table.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // The quantity total sits under the quantity column, formatted with the #.## pattern, so
        // at most two decimals.
        paragraph = new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10());
        cell.setPhrase(paragraph);
        cell.setColspan(1);
        table.addCell(cell);

        // Blank cells keep the unit and unit-price columns aligned; colspan 1 from the quantity
        // cell still applies.
        paragraph = new Paragraph("", this.getFont10());
        cell.setPhrase(paragraph);
        table.addCell(cell);

        paragraph = new Paragraph("", this.getFont10());
        cell.setPhrase(paragraph);
        table.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // The amount total lands in the fifth column slot, under the amount column.
        paragraph = new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10());
        cell.setPhrase(paragraph);
        table.addCell(cell);

        // Blank under the remarks column, completing the seven-column row.
        paragraph = new Paragraph("", this.getFont10());
        cell.setPhrase(paragraph);
        table.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        paragraph = new Paragraph("注意:\n\n   1、严守交货期，若不能按期交货，需要提前3天礼拜书面通知我公司，否则本公司将取消订单或扣除部分货款余款，以弥补对我司造成的客户罚款和商务经济损失。\n\n"
                + "   2、采购单下达后，供方若在12小时内未签回，视为供方默认交期及签字，有任何问题可接单后反馈我司，超过12小时视为无问题，严禁行贿我司任何人员，事实确凿扣除全部货款，并追究供方法律责任。\n\n"
                + "   3、供应商回签交期若有更改时请提前致电我司采购，同意后方可更改交期，否则若产品因延期造成的一切责任由供方承担。\n\n"
                + "   4、供应商须出具与我司对接跟单人员的授权书，如有离职及时更新跟单人员，否则引起的后果我司概不承担。\n\n"
                + "   5、验收标准及对账：验收标准以双方谈好的标准经我司IQC验收OK，送货任何票据严禁涂改，涂鸦，否则无效而该单据不予对账，后果自负。\n", this.getFont10());
        cell.setPhrase(paragraph);
        // The terms paragraph spans all seven columns as its own row, after the totals.
        cell.setColspan(7);
        table.addCell(cell);
    }

    /**
     * Builds a borderless three-column signature strip for the purchaser, purchasing manager and
     * approver; keepTogether asks iText not to split the table across pages.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // One cell is reused for all three labels; only its phrase changes between adds.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.UNDEFINED);

        cell.setPhrase(new Paragraph("采购员：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("采购主管：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        return table;
    }
}
