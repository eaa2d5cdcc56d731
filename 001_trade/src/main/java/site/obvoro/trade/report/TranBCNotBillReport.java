/*
 * Builds a PDF shipping document from a DataSet: its head row holds document-level fields and its
 * records are the line items. initColumns declares ten item columns. outputBody prints the item
 * table ReportNum_ times. Each copy gets the total and contact rows from outputTableSum, and every
 * copy except the last is followed by the signature foot from outputReportFoot and a page break.
 * onEndPage draws a fixed header block (title, document number, barcode, customer, address and
 * fill-in lines) at the top of every page. All of these read the same head row through the
 * template's dataset, which outputBody sets.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/*
* @desp 出货单
*/
public class TranBCNotBillReport extends AbstractTranReport {

    /**
     * The file name set here is also the title that onEndPage prints in the header. The 158 top
     * margin is where the flowing body starts, below the header block that onEndPage draws from 20
     * points under the page top, so adding header rows may call for a larger margin.
     */
    public TranBCNotBillReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("出货单");
        this.getTemplate().setMarginTop(158f);
        // 设置报表纸大小(A4纸)
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    /**
     * Widths are relative weights (2 to 11, 56 in total). The colspans in outputTableSum (10, then
     * 4+6 twice) assume exactly ten columns, so adding or removing a column means changing those
     * spans.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new StringColumn("Desc_", "品名", 10));
        template.addColumn(new StringColumn("Spec_", "规格", 11));
        // The embedded newline stacks the two captions inside one header cell.
        template.addColumn(new StringColumn("CWCodeAndDefaultCW", "库别\n储位", 5).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("OriUP", "单价", 3));
        template.addColumn(new StringColumn("OriAmount", "金额", 3));
        template.addColumn(new StringColumn("StContName_", "仓管员", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // ReportNum_ is the number of copies and is reread from the head row on each pass. With a
        // value of 0 or less nothing is added. Example: ReportNum_=2 gives body, sums, foot, new
        // page, body, sums; the last copy gets no foot or page break from this loop.
        for (int i = 0; i < dataSet.head().getInt("ReportNum_"); i++) {
            // The dataset must be set before createBodyTable and outputTableSum run, and before
            // the page ends, because outputTableSum and onEndPage read it back through
            // getTemplate().dataSet().
            getTemplate().setDataSet(dataSet);
            PdfPTable tableBody = this.createBodyTable(getTemplate().getColumns(), dataSet);
            outputTableSum(tableBody);
            document.add(tableBody);
            // The foot and the page break only separate copies, so the last copy is never followed
            // by a blank page from this method.
            if (i != dataSet.head().getInt("ReportNum_") - 1) {
                PdfPTable reportFoot = outputReportFoot(dataSet);
                if (reportFoot != null) {
                    document.add(reportFoot);
                }
                document.newPage();
            }
        }
    }

    /**
     * Appends three full-width rows to the body table: the quantity total spanning all ten
     * columns, receiver and phone (4+6), and freight way and freight (4+6). Each row must add up
     * to ten columns, or the next cells would wrap into a partial row.
     */
    public void outputTableSum(PdfPTable tableBody) {
        // The total is recomputed over every record of the template dataset for each copy, so it
        // is the same on every copy.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        DataRow head = getTemplate().dataSet().head();
        // 总数量
        PdfPCell remark = new PdfPCell();
        remark.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The pattern allows up to four decimal places, so a summed Num_ of 12.5 prints as
        // 总数量：12.5.
        remark.setPhrase(new Paragraph(String.format("总数量：%s", Utils.formatFloat("0.####", sum.getDouble("Num_"))), getFont10()));
        remark.setColspan(10);
        tableBody.addCell(remark);

        PdfPCell remark1 = new PdfPCell();
        remark1.setHorizontalAlignment(Element.ALIGN_TOP);
        remark1.setColspan(4);
        remark1.setPhrase(new Paragraph(String.format("收货人：%s", head.getString("Contact_")), getFont10()));
        tableBody.addCell(remark1);

        PdfPCell remark2 = new PdfPCell();
        remark2.setHorizontalAlignment(Element.ALIGN_CENTER);
        remark2.setColspan(6);
        remark2.setPhrase(new Paragraph(String.format("电话：%s", head.getString("TelMobi_")), getFont10()));
        tableBody.addCell(remark2);

        PdfPCell remark3 = new PdfPCell();
        remark3.setHorizontalAlignment(Element.ALIGN_LEFT);
        remark3.setColspan(4);
        remark3.setPhrase(new Paragraph(String.format("物流方式：%s", head.getString("FreightWay_")), getFont10()));
        tableBody.addCell(remark3);

        PdfPCell remark4 = new PdfPCell();
        remark4.setHorizontalAlignment(Element.ALIGN_CENTER);
        remark4.setColspan(6);
        // Only the label is printed here; no dataset field fills the freight amount.
        remark4.setPhrase(new Paragraph("运费：", getFont10()));
        tableBody.addCell(remark4);
    }

    /**
     * Six cells of colspan 2 fill exactly one row of the 12-column table. setKeepTogether stops
     * that row from being split across a page. Only the business and preparer entries take values,
     * from CusSalesName_ and AppUser_; the others are bare labels.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(12);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell foots = new PdfPCell();
        foots.setHorizontalAlignment(Element.ALIGN_LEFT);
        foots.setColspan(2);
        foots.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(foots);

        PdfPCell foots1 = new PdfPCell();
        foots1.setHorizontalAlignment(Element.ALIGN_LEFT);
        foots1.setColspan(2);
        foots1.setPhrase(new Paragraph("值班警卫：", getFont10()));
        table.addCell(foots1);

        PdfPCell foots2 = new PdfPCell();
        foots2.setHorizontalAlignment(Element.ALIGN_LEFT);
        foots2.setColspan(2);
        foots2.setPhrase(new Paragraph("仓别：", getFont10()));
        table.addCell(foots2);

        PdfPCell foots3 = new PdfPCell();
        foots3.setHorizontalAlignment(Element.ALIGN_LEFT);
        foots3.setColspan(2);
        foots3.setPhrase(new Paragraph("核准：", getFont10()));
        table.addCell(foots3);

        PdfPCell foots4 = new PdfPCell();
        foots4.setHorizontalAlignment(Element.ALIGN_LEFT);
        foots4.setColspan(2);
        foots4.setPhrase(new Paragraph(String.format("业务：%s", head.getString("CusSalesName_")), getFont10()));
        table.addCell(foots4);

        PdfPCell foots5 = new PdfPCell();
        foots5.setHorizontalAlignment(Element.ALIGN_LEFT);
        foots5.setColspan(2);
        foots5.setPhrase(new Paragraph(String.format("制表：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(foots5);

        return table;
    }

    /**
     * 页面结尾生成表格
     *
     * @param writer   PdfWriter
     * @param document Document
     */
    public void onEndPage(PdfWriter writer, Document document) {
        // Called at the end of each page. It rebuilds the header from the head row and writes it
        // at a fixed position. Any exception, including a checked one, is wrapped in
        // ExceptionConverter, a runtime exception, because the method declares none.
        try {
            Font font = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8B = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // writeSelectedRows places the table at an absolute position and needs a total width,
            // so the table is given the page width minus both side margins. The 19:15:13:2 widths
            // then split that width, leaving a narrow fourth column.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell pdfPCell4 = new PdfPCell();
            pdfPCell4.setBorder(PdfPCell.UNDEFINED);
            // A full-width, right-aligned line that joins a fixed label with the system name taken
            // from MyConfig.
            pdfPCell4.setPhrase(new Paragraph("BC63-1-A4  " + MyConfig.product().pdfSysName() + " 000-00000000" , font8B));
            pdfPCell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfPCell4.setColspan(4);
            table.addCell(pdfPCell4);

            // 页码
            PdfPCell companyName = new PdfPCell();
            companyName.setBorder(PdfPCell.UNDEFINED);
            companyName.setHorizontalAlignment(Element.ALIGN_RIGHT);
            companyName.setVerticalAlignment(Element.ALIGN_BOTTOM);
            companyName.setColspan(3);
            // The page number sits in the first three columns. The narrow fourth column holds an
            // image made from getTotalPage(), so the two read side by side.
            companyName.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页" + "  ,", font8));
            table.addCell(companyName);

            Image.getInstance(getTotalPage());
            PdfPCell cellTotal = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTotal.setBorder(PdfPCell.UNDEFINED);
            cellTotal.setColspan(1);
            table.addCell(cellTotal);

            // 拣货号
            PdfPCell totalNumber = new PdfPCell();
            totalNumber.setBorder(PdfPCell.UNDEFINED);
            totalNumber.setVerticalAlignment(Element.ALIGN_MIDDLE);
            totalNumber.setColspan(1);
            totalNumber.setRowspan(1);
            // The picking number takes the first column of this row and the title takes the other
            // three.
            totalNumber.setPhrase(new Paragraph(String.format("拣货号：%s", head.getString("PickingNo_")), font));
            table.addCell(totalNumber);

            // 列表名称
            PdfPCell head2 = new PdfPCell();
            head2.setBorder(PdfPCell.UNDEFINED);
            head2.setHorizontalAlignment(Element.ALIGN_LEFT);
            head2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            head2.setColspan(3);
            head2.setRowspan(1);
            // The leading ideographic space indents the 16-point title.
            head2.setPhrase(new Paragraph("　" + getTemplate().getFileName(), font16));
            table.addCell(head2);

            PdfPCell head3 = new PdfPCell();
            head3.setBorder(PdfPCell.UNDEFINED);
            head3.setColspan(2);
            head3.setPaddingBottom(2f);
            head3.setRowspan(1);
            // A literal "25" is inserted after the first two characters of TBNo_, so "BC1234"
            // prints as "BC251234". TBNo_ needs at least two characters, or substring throws and
            // the page fails through ExceptionConverter. The barcode below encodes the unmodified
            // TBNo_.
            String tbNo = String.format("%s25%s", head.getString("TBNo_").substring(0, 2), head.getString("TBNo_").substring(2));
            String temp = String.format("ERP客户：%s                出货单号：%s",
                    head.getString("ERPCode_"), tbNo);
            head3.setPhrase(new Paragraph(temp, font));
            table.addCell(head3);

            // 条形码
            PdfPCell pdfPCell2 = new PdfPCell();
            pdfPCell2.setBorder(PdfPCell.UNDEFINED);
            pdfPCell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfPCell2.setColspan(2);
            pdfPCell2.setRowspan(3);
            // The barcode spans two columns and three rows. Its negative top padding pulls the
            // image upward. The under-content byte is used only to build the barcode image, and
            // the null colours leave iText's default colours.
            pdfPCell2.setPaddingTop(-12f);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(16);
            Image image = code128.createImageWithBarcode(cb, null, null);
            pdfPCell2.setImage(image);
            table.addCell(pdfPCell2);

            // 客户代码
            PdfPCell head5 = new PdfPCell();
            head5.setBorder(PdfPCell.UNDEFINED);
            head5.setHorizontalAlignment(Element.ALIGN_LEFT);
            head5.setColspan(4);
            head5.setPadding(1f);
            head5.setPaddingBottom(2f);
            head5.setPhrase(new Paragraph(String.format("客户代码：%s　　%s", head.getString("CusCode_"), head.getString("CusName_")), font));
            table.addCell(head5);

            // 地址
            PdfPCell head6 = new PdfPCell();
            head6.setBorder(PdfPCell.UNDEFINED);
            head6.setColspan(4);
            head6.setPadding(1f);
            head6.setPaddingBottom(2f);
            head6.setPhrase(new Paragraph(String.format("送货地址：%s", head.getString("Address_")), font));
            table.addCell(head6);

            PdfPCell head4 = new PdfPCell();
            head4.setBorder(PdfPCell.UNDEFINED);
            head4.setColspan(4);
            head4.setPadding(1f);
            head4.setPaddingBottom(2f);
            // This line and the next two are fixed fill-in text with blanks. Only the preparation
            // time and remark come from the head row.
            head4.setPhrase(new Paragraph("出货时间：____月____日____时　　业务主张货物送达时间：　　　　　　A：电子通讯　　B：传真　　C：随货发出", font));
            table.addCell(head4);

            PdfPCell head7 = new PdfPCell();
            head7.setHorizontalAlignment(Element.ALIGN_LEFT);
            head7.setBorder(PdfPCell.UNDEFINED);
            head7.setColspan(4);
            head7.setPadding(1f);
            head7.setPaddingBottom(2f);
            head7.setPhrase(new Paragraph("首批配货：是囗　否囗　　本期配货：_____个系列；应配店头海报_____张；本期出货已配送_____张", font));
            table.addCell(head7);

            PdfPCell head8 = new PdfPCell();
            head8.setColspan(4);
            head8.setPadding(1f);
            head8.setPaddingBottom(2f);
            head8.setBorder(PdfPCell.UNDEFINED);
            head8.setPhrase(new Paragraph(String.format("推荐商品配货_____个系列_____套，金额_____元　　业务主张捆包箱数：　　　制表时间：%s", head.getString("AppDate_")), font));
            table.addCell(head8);

            PdfPCell head9 = new PdfPCell();
            head9.setColspan(4);
            head9.setPadding(1f);
            head9.setPaddingBottom(2f);
            head9.setBorder(PdfPCell.UNDEFINED);
            head9.setPhrase(new Paragraph(String.format("件数：______　　备注：%s", head.getString("Remark_")), font));
            table.addCell(head9);

            // 写入pdf文档
            table.writeSelectedRows(0, 12, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception exp) {
            throw new ExceptionConverter(exp);
        }
    }
}
