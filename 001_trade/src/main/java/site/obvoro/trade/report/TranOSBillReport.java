/*
 * Renders a shipping bill as a PDF from a DataSet whose head row carries bill-level fields and
 * whose rows are the items. initColumns defines ten item columns, and outputBody prints the item
 * table ReportNum_ times. Each copy gets a totals and consignee block from outputTableSum, and
 * every copy except the last also gets a sign-off row from outputReportFoot and a page break. The
 * template's dataSet, set in outputBody, is shared state: outputTableSum and the onEndPage header
 * both read their head fields from it, so it must be set before any page ends.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranOSBillReport extends AbstractTranReport {

    /**
     * The file name set here is reused by onEndPage as the header title, and the 133 top margin
     * keeps body content below the header table that onEndPage draws from near the page top.
     */
    public TranOSBillReport(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName("出货单");
        this.getTemplate().setMarginTop(133);
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", "序", 2));
        template.addColumn(new StringColumn("OldCode_", "料品编号", 7));
        template.addColumn(new StringColumn("Desc_", "品名", 10));
        template.addColumn(new StringColumn("Spec_", "规格", 11));
        template.addColumn(new StringColumn("CWCodeAndDefaultCW", "库别\n储位", 5).setAlign("left"));
        template.addColumn(new NumberColumn("num_", "数量", 3));
        template.addColumn(new NumberColumn("OutUP2_", "单价", 3));
        template.addColumn(new NumberColumn("NewOriAmount_", "金额", 4));
        template.addColumn(new StringColumn("StContName_", "仓管员", 4));
        template.addColumn(new StringColumn("remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // A ReportNum_ of zero or less skips the loop, so no body table is added at all.
        int count = dataSet.head().getInt("ReportNum_");
        for (int i = 0; i < count; i++) {
            // Set on every pass so that template.dataSet() returns this DataSet in outputTableSum
            // and in the onEndPage header.
            this.getTemplate().setDataSet(dataSet);
            // The same rows are rebuilt for each pass, so every copy shows identical item lines.
            PdfPTable table = this.createBodyTable(this.getTemplate().getColumns(), dataSet);

            this.outputTableSum(table);

            document.add(table);

            // 最后一页不打印
            if (i != count - 1) {
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null) {
                    document.add(tableSum);
                }
                // Starting a new page after each non-final copy keeps each copy on its own page or
                // pages.
                document.newPage();
            }
        }
    }

    /**
     * Appends three rows to the body table: a ten-column totals row, then receiver and phone, then
     * freight method and an empty freight charge.
     */
    public void outputTableSum(PdfPTable tableBody) {
        // SumRecord totals num_ and NewOriAmount_ over every row of the template's DataSet. For
        // example, amounts 1.5 and 2.25 give 3.75.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("num_", "NewOriAmount_");
        sum.run();
        DataRow head = this.getTemplate().dataSet().head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Quantity keeps up to four decimals and amount up to two, so a quantity total of 12.0
        // prints as "12" and 3.755 prints with at most two decimals.
        cell.setPhrase(new Paragraph(String.format("总数量：%s   总金额：%s", Utils.formatFloat("0.####", sum.getDouble("num_")), Utils.formatFloat("0.##", sum.getDouble("NewOriAmount_"))), getFont10()));
        cell.setColspan(10);
        tableBody.addCell(cell);


        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setColspan(4);
        cell1.setPhrase(new Paragraph(String.format("收货人：%s", head.getString("contact_")), getFont10()));

        tableBody.addCell(cell1);
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setColspan(6);
        cell2.setPhrase(new Paragraph(String.format("电话：%s", head.getString("TelMobi_")), getFont10()));
        tableBody.addCell(cell2);
        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell3.setColspan(4);
        cell3.setPhrase(new Paragraph(String.format("物流方式：%s", head.getString("freight_way_")), getFont10()));
        tableBody.addCell(cell3);
        PdfPCell cell4 = new PdfPCell();
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setColspan(6);
        cell4.setPhrase(new Paragraph("运费：", getFont10()));
        tableBody.addCell(cell4);
    }

    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Six cells of colspan 2 fill exactly the 12 columns, so the sign-off labels form one row,
        // and keepTogether stops that row from splitting across pages.
        PdfPTable tableSum = new PdfPTable(12);
        tableSum.setWidthPercentage(100f);
        tableSum.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableSum.setKeepTogether(true);
        DataRow head = dataSet.head();
        PdfPCell cell5 = new PdfPCell();

        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setColspan(2);
        cell5.setPhrase(new Paragraph("财务：", getFont10()));
        tableSum.addCell(cell5);

        PdfPCell cell6 = new PdfPCell();
        cell6.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell6.setColspan(2);
        cell6.setPhrase(new Paragraph("值班警卫：", getFont10()));
        tableSum.addCell(cell6);

        PdfPCell cell7 = new PdfPCell();
        cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell7.setColspan(2);
        cell7.setPhrase(new Paragraph("仓库：", getFont10()));
        tableSum.addCell(cell7);

        PdfPCell cell8 = new PdfPCell();
        cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell8.setColspan(2);
        cell8.setPhrase(new Paragraph("核准：", getFont10()));
        tableSum.addCell(cell8);

        PdfPCell cell9 = new PdfPCell();
        cell9.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell9.setColspan(2);
        // Only the salesperson and preparer cells take values from the head row; the other four
        // cells are blank labels for handwritten signatures.
        cell9.setPhrase(new Paragraph(String.format("业务：%s", head.getString("CusSalesName_")), getFont10()));
        tableSum.addCell(cell9);

        PdfPCell cell10 = new PdfPCell();
        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell10.setColspan(2);
        cell10.setPhrase(new Paragraph(String.format("制表：%s", head.getString("AppUser_")), getFont10()));
        tableSum.addCell(cell10);
        return tableSum;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            // Four columns weighted 19:15:13:2 span the page width minus the left and right
            // margins. Rows 0 up to 10 are written with their top 20 units below the page top,
            // inside the space reserved by the 133 top margin.
            PdfPTable tbPrint = new PdfPTable(4);
            tbPrint.getDefaultCell().setMinimumHeight(5);
            tbPrint.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            tbPrint.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell12 = new PdfPCell();
            cell12.setBorder(Rectangle.UNDEFINED);
            cell12.setPhrase(new Paragraph("OS64-A4  " + MyConfig.product().pdfSysName() + " 0755-12345678", font8_1));
            cell12.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell12.setColspan(4);
            tbPrint.addCell(cell12);

            PdfPCell cell22 = new PdfPCell();
            cell22.setBorder(Rectangle.UNDEFINED);
            cell22.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell22.setColspan(2);
            // Full-width spaces before the file name shift the title to the right within its
            // two-column cell.
            cell22.setPhrase(new Paragraph("　　　　　　　" + this.getTemplate().getFileName(), font18));
            tbPrint.addCell(cell22);

            Image.getInstance(getTotalPage());
            PdfPCell cell32 = new PdfPCell();
            cell32.setBorder(Rectangle.UNDEFINED);
            cell32.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell32.setVerticalAlignment(Element.ALIGN_TOP);
            cell32.setColspan(1);
            // Shows the current page number. The next cell holds the image from getTotalPage, so
            // the total page count can appear beside it as an image rather than as text.
            cell32.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            tbPrint.addCell(cell32);

            cell32 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell32.setVerticalAlignment(Element.ALIGN_TOP);
            cell32.setBorder(Rectangle.UNDEFINED);
            cell32.setColspan(1);
            tbPrint.addCell(cell32);

            PdfPCell cell42 = new PdfPCell();
            cell42.setBorder(Rectangle.UNDEFINED);
            cell42.setColspan(2);
            cell42.setRowspan(1);
            cell42.setPaddingBottom(2f);
            // 在单号前两位之后插入 "25" 用于显示
            String tb_no = String.format("%s25%s", head.getString("tb_no_").substring(0, 2), head.getString("tb_no_").substring(2));
            String text = String.format("ERP客户：%s                        出货单号：%s", head.getString("ERPCode_"), tb_no);
            cell42.setPhrase(new Paragraph(text, font10));
            tbPrint.addCell(cell42);

            PdfPCell cell52 = new PdfPCell();
            cell52.setBorder(Rectangle.UNDEFINED);
            cell52.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell52.setColspan(2);
            // Spans two columns and three rows so the barcode sits to the right of the bill-number
            // line and the following lines.
            cell52.setRowspan(3);
            cell52.setPaddingTop(-2f);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 cod128 = new Barcode128();
            // The barcode encodes the raw tb_no_, without the "25" inserted into the displayed
            // number, so a scanned code differs from the printed bill number.
            cod128.setCode(head.getString("tb_no_"));
            cod128.setBarHeight(12);
            // The image is built against the under-content layer; passing null colors leaves the
            // colors to Barcode128's defaults.
            Image image = cod128.createImageWithBarcode(cb, null, null);
            cell52.setImage(image);
            tbPrint.addCell(cell52);

            PdfPCell cell62 = new PdfPCell();
            cell62.setBorder(Rectangle.UNDEFINED);
            cell62.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell62.setColspan(4);
            cell62.setPadding(1);
            cell62.setPaddingBottom(2);
            cell62.setPhrase(new Paragraph(String.format("客户代码：%s    %s", head.getString("cus_code_"), head.getString("cus_name_")), font10));
            tbPrint.addCell(cell62);

            PdfPCell cell72 = new PdfPCell();
            cell72.setBorder(Rectangle.UNDEFINED);
            cell72.setColspan(4);
            cell72.setPadding(1);
            cell72.setPaddingBottom(2);
            cell72.setPhrase(new Paragraph(String.format("送货地址：%s", head.getString("Address_")), font10));
            tbPrint.addCell(cell72);

            PdfPCell cell82 = new PdfPCell();
            cell82.setBorder(Rectangle.UNDEFINED);
            cell82.setColspan(4);
            cell82.setPadding(1);
            cell82.setPaddingBottom(2);
            // Blank underscores and the A/B/C options are left for handwriting; only the customer,
            // address and creation-time lines carry data.
            cell82.setPhrase(new Paragraph("出货时间：____月____日____时　　业务主张货物送达时间：　　　　　　A：电子通讯　　B：传真　　C：随货发出", font10));
            tbPrint.addCell(cell82);

            PdfPCell cell92 = new PdfPCell();
            cell92.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell92.setBorder(Rectangle.UNDEFINED);
            cell92.setColspan(4);
            cell92.setPadding(1);
            cell92.setPaddingBottom(2);
            cell92.setPhrase(new Paragraph("首批配货：是囗　否囗　　本期配货：_____个系列；应配店头海报_____张；本期出货已配送_____张；件数：______", font10));
            tbPrint.addCell(cell92);

            PdfPCell cell102 = new PdfPCell();
            cell102.setColspan(4);
            cell102.setPadding(1);
            cell102.setBorder(Rectangle.UNDEFINED);
            cell102.setPaddingBottom(2);
            // create_time_ is printed as the head row's string value, with no date formatting
            // applied here.
            cell102.setPhrase(new Paragraph(String.format("推荐商品配货_____个系列_____套，金额_____元　　业务主张捆包箱数：　　　制表时间：%s", head.getString("create_time_")), font10));
            tbPrint.addCell(cell102);

            // 写入页面中
            tbPrint.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception ex) {
            // onEndPage cannot throw checked exceptions, so any failure, such as a font, image or
            // substring error, is wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(ex);
        }
    }
}
