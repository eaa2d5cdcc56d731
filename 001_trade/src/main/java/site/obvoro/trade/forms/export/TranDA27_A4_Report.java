/*
 * Builds an A4 purchase-order PDF from a data set whose head row holds order-level fields and
 * whose rows are order lines, by filling in the hooks of AbstractTranReport. initColumns sets the
 * eight-column line table. outputTableSum appends a total row, the head remark and fixed supplier
 * requirements after the line rows. outputReportFoot returns a separate remarks and signature
 * table. onEndPage draws the company and order header at a fixed position on every page, and the
 * constructor's large top margin keeps body content below that header.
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
 * Every dynamic value printed comes from the template's data set, either the head row or the
 * summed detail rows, so the data set must be loaded before rendering.
 */
public class TranDA27_A4_Report extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranDA27_A4_Report.class);

    /**
     * Page size 210 by 297 is A4. The file name is the Chinese word used for the downloaded
     * purchase order.
     */
    public TranDA27_A4_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("采购单");
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
        // The 192 top margin reserves vertical space for the header table that onEndPage writes at
        // absolute coordinates near the top of each page.
        this.getTemplate().setMarginTop(192f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative weights, 4+6+12+6+3+5+5+6 = 47, so the description column gets 12/47
        // of the table width. The eight columns are why every full-width row in outputTableSum
        // spans 8.
        template.addColumn(new StringColumn("It_", "ITEM\n(項 目)", 4));
        template.addColumn(new StringColumn("PartCode_", "PART NO.\n編  號", 6).setAlign("left"));
        // Description and specification come from two fields of each row but share one cell.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "DESCRIPTION\n貨  品", 12).setAlign("left"));
        template.addColumn(new StringColumn("Num_", "QUANTITY\n數  量", 6));
        template.addColumn(new StringColumn("Unit_", "UNIT\n单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "UNIT PRICE\n單  價", 5));
        template.addColumn(new NumberColumn("OriAmount_", "AMOUNT\n金  額", 5));
        template.addColumn(new StringColumn("Remark_", "REMARK\n备 注", 6));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
        PdfPCell cell = this.createDataCell();
        // The total is recomputed over all rows of the template data set on each call. For
        // example, line amounts 100.5 and 20.25 sum to 120.75.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The fixed tax note spans 3 columns and the total label spans 5, so together they fill
        // one eight-column row.
        cell.setPhrase(new Paragraph("含13%增值税", this.getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The long run of spaces before the amount pushes the number toward the right side of the
        // left-aligned cell. The "#.##" pattern prints the sum with at most two decimals.
        cell.setPhrase(new Paragraph(String.format("TOTAL AMOUNT \n \u5408 \u8a08 \u7e3d \u984d\uff1a                                                     %s",
                Utils.formatFloat("#.##", sum.getDouble("OriAmount_"))), this.getFont10()));
        cell.setColspan(5);
        tableBody.addCell(cell);
        // The head row's remark gets its own full-width row beneath the total, not any line item's
        // remark.
        cell.setPhrase(new Paragraph(getTemplate().dataSet().head().getString("Remark_"), this.getFont10()));
        cell.setColspan(8);
        tableBody.addCell(cell);
        /*
         * 环保的具体要求
         */
        PdfPCell cellEnvTitle = this.createDataCell();
        // The title cell drops its bottom border and the text cell below drops its top border, so
        // the heading and its text read as one boxed block.
        cellEnvTitle.setPhrase(new Paragraph("环保要求如下：", f10));
        cellEnvTitle.setBorderWidthBottom(0);
        cellEnvTitle.setHorizontalAlignment(Element.ALIGN_TOP);
        cellEnvTitle.setColspan(8);
        tableBody.addCell(cellEnvTitle);
        PdfPCell cellEnvText = this.createDataCell();
        cellEnvText.setHorizontalAlignment(Element.ALIGN_TOP);
        // Negative top padding pulls the requirement text up against the heading above it.
        cellEnvText.setPaddingTop(-3f);
        cellEnvText.setBorderWidthTop(0);
        cellEnvText.setBorderWidthBottom(0);
        String envText = "需符合ST 2016 PART3标准要求,不能含有以下有害物质!\n" +
                "        1: 不能含有以下8大重金属! 即不能含有: 铅,汞,镉,锑,硒,砷,钡,铬.\n" +
                "        2: 不能含有6种邻苯二甲酸盐! 即不能含有: DBP,BBP,DEHP,DNOP,DINP,DIDP.\n" +
                "        3: 不能含有甲醛!\n" +
                "        我司会不定期的对来料进行抽样化验,如发现测试不合格将会追究一切经济损失及责!";
        cellEnvText.setColspan(8);
        // The row span of 5 reserves five table rows of height for the multi-line requirement
        // text.
        cellEnvText.setRowspan(5);
        cellEnvText.setPhrase(new Paragraph(envText, this.getFont10()));
        tableBody.addCell(cellEnvText);
        /*
         * 以下是备注信息
         */
        PdfPCell cellNotice = this.createDataCell();
        cellNotice.setHorizontalAlignment(Element.ALIGN_TOP);
        cellNotice.setPaddingTop(-5f);
        cellNotice.setBorderWidthBottom(0);
        cellNotice.setBorderWidthTop(0);
        cellNotice.setPhrase(new Paragraph("另外,请注意以下二点：", f10));
        cellNotice.setColspan(8);
        tableBody.addCell(cellNotice);
        PdfPCell cellNoticeText = this.createDataCell();
        cellNoticeText.setHorizontalAlignment(Element.ALIGN_TOP);
        cellNoticeText.setPaddingTop(-5f);
        // Only the top border is removed here, so this final text cell's bottom border closes the
        // whole requirements box.
        cellNoticeText.setBorderWidthTop(0);
        String noticeText = "        1: 以上订购物料不可含有对我司塑胶件有腐蚀性的化学物质,例如使用后造成胶件破裂等.\n" +
                "        否则最终后果一律由贵司承担!\n" +
                "        2: 贵司如要更换供应商请务必书面通知我司.需对新供应商的物料进行所有化验后方可使用.\n";

        cellNoticeText.setColspan(8);
        cellNoticeText.setRowspan(5);
        cellNoticeText.setPhrase(new Paragraph(noticeText, this.getFont10()));
        tableBody.addCell(cellNoticeText);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        // If the widths are rejected, the error is logged and the table keeps its default widths
        // rather than failing the report.
        try {
            table.setWidths(new int[]{20, 7, 20});
        } catch (DocumentException e) {
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks iText to move the whole block to the next page instead of splitting
        // it.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        // One borderless cell is reused for every remarks row, with only the phrase and column
        // span changed before each add.
        PdfPCell cell = new PdfPCell();//定义一个cell容器
        //备注的模块开始
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setColspan(3);
        cell.setPhrase(new Paragraph("REMARK : ( 備註 )", this.getFont10()));
        table.addCell(cell);

        // The delivery date comes from the same ReceiveDate_ field that the page header prints as
        // REV DATE.
        cell.setPhrase(new Paragraph(String.format("1. DELIVERY DATE :    %s    交货", head.getFastDate("ReceiveDate_")), this.getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("2. SHIP TO :    %s    ", head.getString("OurCorpName_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("3. 請依指定時間地點送貨，若有延期及問題，請提早通知！", this.getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("4.每次送貨，單上必須注明訂單號碼及貨品名稱！", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("5. 送貨時，發票或送貨單需留 2張存檔！", this.getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("6.不合格產品，本公司可隨時退貨及拒收！", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("7. 若數量不符合約，本公司有權不接收及拒付該貨款！", this.getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("8.大陸交貨需安排轉廠核銷！\n", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // The first add spans all three columns with only a bottom border, which draws a rule
        // across the table beneath the numbered remarks.
        PdfPCell cellSign = new PdfPCell();
        cellSign.setPhrase(new Paragraph("\n", this.getFont10()));
        cellSign.setBorder(Rectangle.BOTTOM);
        cellSign.setColspan(3);
        table.addCell(cellSign);
        cellSign.setBorder(PdfPCell.UNDEFINED);
        cellSign.setPhrase(new Paragraph("CONFIRMED AND ACCEPTED BY SELLERS", this.getFont10()));
        cellSign.setColspan(2);
        table.addCell(cellSign);
        cellSign.setPhrase(new Paragraph("SAMPLE TRADING COMPANY\n", this.getFont10()));
        cellSign.setColspan(1);
        table.addCell(cellSign);
        // Three blank lines across the full width leave vertical space for handwritten signatures
        // above the lines that follow.
        cellSign.setPhrase(new Paragraph("\n\n\n", this.getFont10()));
        cellSign.setColspan(3);
        table.addCell(cellSign);
        /*
         * 签名模块的按下面的划线方式进行设计的.
         */
        PdfPCell cellSignLeft = new PdfPCell();
        cellSignLeft.setBorder(PdfPCell.UNDEFINED);
        cellSignLeft.setBorderWidthTop(1);
        cellSignLeft.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cellSignLeft);
        PdfPCell cellSignMid = new PdfPCell();
        cellSignMid.setBorder(PdfPCell.UNDEFINED);
        cellSignMid.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cellSignMid);
        PdfPCell cellSignRight = new PdfPCell();
        cellSignRight.setBorder(PdfPCell.UNDEFINED);
        cellSignRight.setBorderWidthTop(1);
        // The right signature caption uses a smaller 8-point font than the rest of the footer.
        cellSignRight.setPhrase(new Paragraph("Authorized Signature(s)\n", new Font(this.getChineseFont(), 8, Font.NORMAL)));
        table.addCell(cellSignRight);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f10Alt = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f14 = new Font(this.getChineseFont(), 14, Font.NORMAL);
            // 字体样式
            Font f18Bold = new Font(this.getChineseFont(), 18, Font.ITALIC);
            Font f20 = new Font(this.getChineseFont(), 20, Font.NORMAL);
            // 头部信息
            DataRow head = this.getTemplate().dataSet().head();
            // 以下是信息栏
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5f);
            // Absolute positioning with writeSelectedRows needs an explicit total width. Here it
            // is the page width minus the template's left and right margins, so the header lines
            // up with the body.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{6, 10, 10, 10, 6, 6});
            PdfPCell cellLogo = new PdfPCell();
            cellLogo.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            Image image = Image.getInstance(ImageConfig.Report_silverAngel());
            cellLogo.setBorder(PdfPCell.UNDEFINED);
            cellLogo.setColspan(1);
            // The logo spans two rows in the first column, so the next row's Chinese name and
            // address start in the second column. For example, row two holds only 3+2 new columns.
            cellLogo.setRowspan(2);
            cellLogo.setImage(image);
            table.addCell(cellLogo);
            // 单位名称
            PdfPCell cellCorpName = new PdfPCell();
            cellCorpName.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cellCorpName.setBorder(PdfPCell.UNDEFINED);
            cellCorpName.setColspan(3);
            cellCorpName.setPhrase(new Paragraph("Sample Trading Company", f20));
            table.addCell(cellCorpName);
            // 行1
            PdfPCell cellAddress_1 = new PdfPCell();
            cellAddress_1.setBorder(PdfPCell.UNDEFINED);
            cellAddress_1.setPhrase(new Paragraph("Unit 1, 1 Example Street,", f10Alt));
            cellAddress_1.setColspan(2);
            cellAddress_1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellAddress_1.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cellAddress_1);
            PdfPCell cellChineseName = new PdfPCell();
            cellChineseName.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cellChineseName.setBorder(PdfPCell.UNDEFINED);
            cellChineseName.setColspan(3);
            cellChineseName.setPhrase(new Paragraph("示例貿易公司\n示例工廠", f14));
            table.addCell(cellChineseName);
            // 行2
            PdfPCell cellAddress_2 = new PdfPCell();
            cellAddress_2.setBorder(PdfPCell.UNDEFINED);
            cellAddress_2.setPhrase(new Paragraph("Example District,  Example City\nTel. No.: 000-0000 0000 ( 3 Lines )\nFax No.: 000-0000 0001\nE-mail : info@company.example", f10Alt));
            cellAddress_2.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellAddress_2.setColspan(2);
            table.addCell(cellAddress_2);
            // 空
            PdfPCell cellNull = new PdfPCell();
            cellNull.setBorder(PdfPCell.UNDEFINED);
            cellNull.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellNull.setPhrase(new Paragraph("", f10Alt));
            // These blank cells and the title each span two rows, filling the grid around the
            // title so the label pairs below start on a fresh row.
            cellNull.setRowspan(2);
            table.addCell(cellNull);
            // 标题
            PdfPCell cellTitle = new PdfPCell();
            cellTitle.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cellTitle.setBorder(PdfPCell.UNDEFINED);
            cellTitle.setColspan(3);
            cellTitle.setRowspan(2);
            // The strong negative top padding lifts the title up toward the company name rows
            // above it.
            cellTitle.setPaddingTop(-28f);
            cellTitle.setPhrase(new Paragraph("PURCHASE ORDER", f18Bold));
            table.addCell(cellTitle);
            // 空2
            PdfPCell cellNull2 = new PdfPCell();
            cellNull2.setBorder(PdfPCell.UNDEFINED);
            cellNull2.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellNull2.setPhrase(new Paragraph("", f10Alt));
            cellNull2.setColspan(2);
            cellNull2.setRowspan(2);
            table.addCell(cellNull2);
            // 行3,4
            PdfPCell cellTo = new PdfPCell();
            cellTo.setBorder(PdfPCell.UNDEFINED);
            cellTo.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            // Each labelled pair spans 3+3 columns to fill a six-column row. The left half
            // describes the supplier and the right half describes the order.
            cellTo.setPhrase(new Paragraph(String.format("TO:%s", head.getString("SupName_")), f10));
            cellTo.setColspan(3);
            cellTo.setPaddingTop(5f);
            table.addCell(cellTo);
            PdfPCell cellPoNo = new PdfPCell();
            cellPoNo.setBorder(PdfPCell.UNDEFINED);
            cellPoNo.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cellPoNo.setPhrase(new Paragraph(String.format("P.O. NO.:%s", head.getString("TBNo_")), f10));
            cellPoNo.setColspan(3);
            cellPoNo.setPaddingTop(5f);
            table.addCell(cellPoNo);
            // 行5,6
            PdfPCell cellAttn = new PdfPCell();
            cellAttn.setBorder(PdfPCell.UNDEFINED);
            cellAttn.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cellAttn.setPhrase(new Paragraph(String.format("ATTN.:%s", head.getString("Contact_")), f10));
            cellAttn.setColspan(3);
            table.addCell(cellAttn);
            PdfPCell cellDate = new PdfPCell();
            cellDate.setBorder(PdfPCell.UNDEFINED);
            cellDate.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cellDate.setPhrase(new Paragraph(String.format("DATE：%s", head.getFastDate("TBDate_")), f10));
            cellDate.setColspan(3);
            table.addCell(cellDate);
            // 行7,8
            PdfPCell cellTel = new PdfPCell();
            cellTel.setBorder(PdfPCell.UNDEFINED);
            cellTel.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cellTel.setPhrase(new Paragraph(String.format("TEL NO. :%s", head.getString("Tel_")), f10));
            cellTel.setColspan(3);
            table.addCell(cellTel);
            PdfPCell cellRevDate = new PdfPCell();
            cellRevDate.setBorder(PdfPCell.UNDEFINED);
            cellRevDate.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cellRevDate.setPhrase(new Paragraph(String.format("REV DATE :%s", head.getFastDate("ReceiveDate_")), f10));
            cellRevDate.setColspan(3);
            table.addCell(cellRevDate);
            // 行9,10
            PdfPCell cellFax = new PdfPCell();
            cellFax.setBorder(PdfPCell.UNDEFINED);
            cellFax.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cellFax.setPhrase(new Paragraph(String.format("FAX NO.:%s", head.getString("SalesName")), f10));
            cellFax.setColspan(3);
            table.addCell(cellFax);
            PdfPCell cellRef = new PdfPCell();
            cellRef.setBorder(PdfPCell.UNDEFINED);
            cellRef.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cellRef.setPhrase(new Paragraph(String.format("REF.:%s", head.getString("ManageNo_")), f10));
            cellRef.setColspan(3);
            table.addCell(cellRef);
            //行11
            PdfPCell cellAdd = new PdfPCell();
            cellAdd.setBorder(PdfPCell.UNDEFINED);
            cellAdd.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cellAdd.setPhrase(new Paragraph(String.format("ADD.:%s", head.getString("OurAddress_")), f10));
            // The address spans all six columns as the last header row.
            cellAdd.setColspan(6);
            table.addCell(cellAdd);

            // Rows 0 to 10 cover all nine rows built above. The table's top edge is placed at the
            // left margin, 20 units below the page top, on the page's direct content so it does
            // not flow with the body.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
