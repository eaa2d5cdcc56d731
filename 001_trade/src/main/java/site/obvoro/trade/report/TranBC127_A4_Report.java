/*
 * Renders an A4 shipment-note PDF. initColumns declares the item grid, outputTableSum appends a
 * totals row under it, and outputReportFoot returns the terms and signature block. onEndPage draws
 * a header on every page from the head row of the template's data set. The showUP flag is read
 * when columns are declared and again when the totals row is built, so the two agree only if it
 * does not change between those calls. The header is written at absolute coordinates near the top
 * of the page, above the 150-point top margin.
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

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.core.ImageConfig;

public class TranBC127_A4_Report extends AbstractTranReport {
    /**
     * When true, the unit-price and amount columns and their totals cells are included, giving
     * eight grid columns; when false, both are left out and the grid has six.
     */
    private boolean showUP = true;

    public TranBC127_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货单");
        // The top margin keeps body rows below the header that onEndPage writes from 20 points
        // under the page top, so it must stay tall enough for that header's rows.
        getTemplate().setMarginTop(150f);
    }

    @Override
    public void initColumns(PrintTemplate sender) {
        sender.addColumn(new StringColumn("It_", "序", 2));
        sender.addColumn(new StringColumn("PartCode_", "商品编号", 6));
        sender.addColumn(new StringColumn("PDFImageUrl_", "图片", 8));
        sender.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        sender.addColumn(new NumberColumn("Num_", "数量", 3));

        if (isShowUP()) {
            sender.addColumn(new NumberColumn("OriUP_", "单价", 3));
            sender.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        }

        sender.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();

        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField(new String[]{"OriAmount_", "Num_"});
        sr.run();
        // With the "#.##" pattern, quantities 1.5 and 2 sum to 3.5 and print as "3.5", while a sum
        // of 3.0 prints as "3".
        String sNum = Utils.formatFloat("#.##", sr.getDouble("Num_"));
        String sAmount = Utils.formatFloat("#.##", sr.getDouble("OriAmount_"));

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("合计：", getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(sNum, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // This blank cell sits under 单价 when prices are shown; otherwise it sits under 备注 and
        // closes the row.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 单价、金额
            if (isShowUP()) {
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setPhrase(new Paragraph(sAmount, getFont10()));
                tableBody.addCell(cell);
                cell.setPhrase(new Paragraph("", getFont10()));
                tableBody.addCell(cell);
            }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font fontChinese10 = new Font(getChineseFont(), 10, Font.NORMAL);
        DataRow master = dataSet.head();

        PdfPTable footTitleTable = new PdfPTable(4); // 包含列数
        footTitleTable.setWidthPercentage(100); // 宽度100%
        footTitleTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together makes iText move the whole block to the next page rather than split the
        // terms from the signatures.
        footTitleTable.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setColspan(5);
        cell.setBorderWidthTop(0f);
        cell.setPaddingLeft(0f);
        // The spaces after each line break line up items 2 to 4 under item 1, which follows the
        // 备注： label.
        String info = "备注：1.此送货单一经收货人签署即视为有效的购销合同；\n               "
                + "2.货物验货后，收货方保证于双方协议期限内付清货款；\n               "
                + "3.如拖欠货款，收货方需承担3%的违约金和由此引起的一切经济和法律责任；\n               "
                + "4.商品如有质量问题，请客户在7天内通知我司；\n";
        cell.setPhrase(new Paragraph(info, fontChinese10));
        footTitleTable.addCell(cell);

        // A fresh cell is used so the terms cell's colspan and padding do not carry over. From
        // here on, the same cell is reused for all four signature slots, each taking one column.
        cell = new PdfPCell();
        cell.setPaddingTop(5f);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("财务审核：", getFont10()));
        footTitleTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务员：%s", master.getString("SalesName")), getFont10()));
        footTitleTable.addCell(cell);
        cell.setPhrase(new Paragraph("客户签收：", getFont10()));
        footTitleTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("跟单文员：%s", master.getString("AppUser_")), getFont10()));
        footTitleTable.addCell(cell);

        return footTitleTable;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            Font fontChinese8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontChinese8Code = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontChinese11 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font fontChineseGold11 = new Font(getChineseFont(), 11, Font.NORMAL);
            // Two fonts share the gold colour RGB(221, 178, 49), used for the company name in both
            // languages.
            fontChineseGold11.setColor(new BaseColor(221, 178, 49));
            Font fontChinese16 = new Font(getChineseFont(), 16, Font.NORMAL);
            Font fontGold18 = new Font(getChineseFont(), 18, Font.NORMAL);
            fontGold18.setColor(new BaseColor(221, 178, 49));
            DataRow master = getTemplate().dataSet().head();

            PdfPTable pageNumTable = new PdfPTable(7);
            pageNumTable.getDefaultCell().setMinimumHeight(5);
            // Absolute writing through writeSelectedRows needs a total width, so it is set to the
            // page width minus both side margins.
            pageNumTable.setTotalWidth(doc.getPageSize().getWidth()
                    - getTemplate().getMarginLeft() - getTemplate().getMarginRight()); // 设置表格宽度
            // The relative widths sum to 54. With an A4 width of 595 points and, say, 36-point
            // margins, each unit is 523 / 54, about 9.7 points, so the 17-weight column is about
            // 165 points wide.
            pageNumTable.setWidths(new int[]{6, 6, 4, 17, 12, 6, 3});

            PdfPCell cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setPhrase(new Paragraph("B" + "C" + "1" + "2" + "7" + "-" + "A4" + "  " + MyConfig.product().pdfSysName() + " " + "000-00000000", fontChinese8Code));
            cellN.setColspan(7);
            cellN.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pageNumTable.addCell(cellN);

            // The logo spans three columns and two rows, so the first three columns of the next
            // row are already filled and the English name needs only colspan 4 to complete that
            // row.
            Image EclipseIMG = Image.getInstance(ImageConfig.Report_204001_Logo());
            EclipseIMG.scaleAbsolute(30f, 30f);
            cellN = new PdfPCell(EclipseIMG);
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setRowspan(2);
            cellN.setColspan(3);
            cellN.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellN.setVerticalAlignment(Element.ALIGN_MIDDLE);

            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            cellN.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellN.setBorder(PdfPCell.UNDEFINED);
            cellN.setColspan(2);
            cellN.setPhrase(new Paragraph("示例贸易公司", fontGold18));
            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellN.setVerticalAlignment(Element.ALIGN_TOP);
            // The page number comes from the writer as the page ends. The next cell holds the
            // getTotalPage() image, so the two read as one label.
            cellN.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页,", fontChinese8));
            pageNumTable.addCell(cellN);
            cellN = new PdfPCell(Image.getInstance(getTotalPage()));
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellN.setVerticalAlignment(Element.ALIGN_TOP);
            cellN.setRight(0f);
            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            cellN.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setColspan(4);
            cellN.setPhrase(new Paragraph(" Example Trading Company", fontChineseGold11));
            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellN.setColspan(7);
            cellN.setPhrase(new Paragraph("地址：示例路1号", fontChinese11));
            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            cellN.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellN.setBorder(PdfPCell.UNDEFINED);
            cellN.setColspan(7);
            // The title is the file name set in the constructor.
            cellN.setPhrase(new Paragraph(getTemplate().getFileName(), fontChinese16));
            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setColspan(7);
            // All values come from the data set's head row, so every page repeats the same
            // customer, date, contact and document number.
            cellN.setPhrase(new Paragraph(String.format("客户名称：%s　日期：%s　联系人：%s　单号：%s",
                    master.getString("CusName_"), master.getFastDate("TBDate_"),
                    master.getString("Contact_"), master.getString("TBNo_")), fontChinese11));

            pageNumTable.addCell(cellN);
            cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED);
            cellN.setColspan(7);
            cellN.setPhrase(new Paragraph(String.format("地址：%s", master.getString("Address_")), fontChinese11));
            pageNumTable.addCell(cellN);
            cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setColspan(7);
            cellN.setPhrase(new Paragraph(String.format("备注：%s", master.getString("Remark_")), fontChinese11));
            pageNumTable.addCell(cellN);
            // 表格边距
            pageNumTable.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), doc.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Image.getInstance throws checked exceptions. Wrapping them in iText's unchecked
            // ExceptionConverter lets them leave this method.
            throw new ExceptionConverter(e);
        }
    }

    public boolean isShowUP() {
        return showUP;
    }

    /**
     * initColumns and outputTableSum each read this flag when they run, so set it before the
     * template builds its columns.
     */
    public void setShowUP(boolean showUP) {
        this.showUP = showUP;
    }
}
