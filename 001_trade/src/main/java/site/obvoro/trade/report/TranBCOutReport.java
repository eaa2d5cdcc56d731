/*
 * Builds a PDF outbound notice whose body lists items with a combined name-and-spec column, a
 * quantity total row and a borderless signature foot. The head row of the template's dataset
 * supplies the barcode, customer, warehouse and remark fields. onEndPage draws these as a header
 * block at the top of each page. Body output comes from the inherited outputBody, which the shown
 * code does not override. outputTableSum and outputReportFoot each return or add cells laid out to
 * match the five body columns.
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

/*
 * @desp 出仓通知单
 */
public class TranBCOutReport extends AbstractTranReport {

    /**
     * The file name is printed after CorpName_ as the header title. The 119 top margin is smaller
     * than the delivery note's because this header has fewer rows. No page size is set here.
     */
    public TranBCOutReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("出仓通知单");
        this.getTemplate().setMarginTop(119f);
    }

    /**
     * Five columns with weights 2, 20, 3, 3 and 10. The ComplexColumn puts Desc_ and Spec_ in one
     * cell. outputTableSum's colspans (2+1+1+1) depend on this column count.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    public void outputTableSum(PdfPTable tableBody) {
        // One data cell is reconfigured and added four times: the label across 序 and 品名规格, the
        // total under 数量, and blanks under 单位 and 备注.
        PdfPCell remark = this.createDataCell();
        // The total covers every record in the template dataset's Num_ field.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        remark.setHorizontalAlignment(Element.ALIGN_LEFT);
        remark.setPhrase(new Paragraph(" 汇总：", getFont10()));
        remark.setColspan(2);
        tableBody.addCell(remark);

        // Centre alignment set here is not changed again, so the two blank cells added after it
        // are centred as well.
        remark.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern keeps at most two decimals, fewer than the delivery note's four.
        remark.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        remark.setColspan(1);
        tableBody.addCell(remark);

        remark.setPhrase(new Paragraph("", getFont10()));
        remark.setColspan(1);
        tableBody.addCell(remark);

        remark.setPhrase(new Paragraph("", getFont10()));
        remark.setColspan(1);
        tableBody.addCell(remark);
    }

    /**
     * A single borderless cell is reused for five labels in a 5-column table, so the foot is
     * exactly one row. Only 业务 and 打印 take values, from SalesName and AppUser_.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell signCell = new PdfPCell();
        signCell.setHorizontalAlignment(Element.ALIGN_TOP);
        signCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        signCell.setBorder(PdfPCell.UNDEFINED);
        signCell.setPaddingTop(5f);
        signCell.setColspan(1);
        DataRow head = dataSet.head();
        signCell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(signCell);
        signCell.setPhrase(new Paragraph("仓管：", getFont10()));
        table.addCell(signCell);
        signCell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(signCell);
        signCell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(signCell);
        signCell.setPhrase(new Paragraph("客户签字：", getFont10()));
        table.addCell(signCell);
        return table;
    }

    /**
     * 页面结尾生成表格
     *
     * @param writer   PdfWriter
     * @param document Document
     */
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs at the end of each page and rebuilds the header from the head row. Any exception,
        // including a checked one, is rethrown as ExceptionConverter, because the method declares
        // none.
        try {
            Font font = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8B = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);

            // onEndPage depends on the template dataset having been set before the first page
            // ends.
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell pdfPCell4 = new PdfPCell();
            pdfPCell4.setBorder(PdfPCell.UNDEFINED);
            pdfPCell4.setPhrase(new Paragraph("SBC22-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", font8B));
            pdfPCell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfPCell4.setColspan(4);
            table.addCell(pdfPCell4);

            // 列表名称
            PdfPCell head2 = new PdfPCell();
            head2.setBorder(PdfPCell.UNDEFINED);
            head2.setHorizontalAlignment(Element.ALIGN_TOP);
            head2.setColspan(2);
            // This title spans two columns and two rows. The page-number and total-page cells
            // therefore fill columns 3 and 4 of this row, and the barcode then takes columns 3 and
            // 4 of the next two rows beside head3 and head4.
            head2.setRowspan(2);
            head2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font16));
            table.addCell(head2);

            // 页码
            PdfPCell companyName = new PdfPCell();
            companyName.setBorder(PdfPCell.UNDEFINED);
            companyName.setHorizontalAlignment(Element.ALIGN_RIGHT);
            companyName.setVerticalAlignment(Element.ALIGN_BOTTOM);
            companyName.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页" + "  ,", font8));
            table.addCell(companyName);

            PdfPCell cellTotal = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTotal.setBorder(PdfPCell.UNDEFINED);
            cellTotal.setRight(0);
            table.addCell(cellTotal);

            // 条形码
            PdfPCell pdfPCell2 = new PdfPCell();
            pdfPCell2.setBorder(PdfPCell.UNDEFINED);
            pdfPCell2.setColspan(2);
            pdfPCell2.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes TBNo_ as stored, with a 12-point bar height.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            pdfPCell2.setImage(image);
            table.addCell(pdfPCell2);

            PdfPCell head3 = new PdfPCell();
            head3.setBorder(PdfPCell.UNDEFINED);
            head3.setColspan(2);
            head3.setMinimumHeight(12);
            // HeadRemark is printed in the 8-point font. The minimum height keeps the row open
            // even when the remark is empty.
            head3.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            table.addCell(head3);

            // 结算单位、日期、仓库和管理编号
            PdfPCell head4 = new PdfPCell();
            head4.setBorder(PdfPCell.UNDEFINED);
            head4.setColspan(2);
            head4.setPadding(1f);
            // TBDate_ is read with getFastDate and formatted into the line, together with
            // customer, warehouse and management number.
            String temp = String.format("结算单位：%s  日期：%s 仓库：%s  管理编号：%s",
                    head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            head4.setPhrase(new Paragraph(temp, font));
            table.addCell(head4);


            PdfPCell head5 = new PdfPCell();
            head5.setBorder(PdfPCell.UNDEFINED);
            head5.setColspan(2);
            head5.setPadding(1f);
            // The empty cell fills columns 3 and 4 so that the receiving-customer line starts on a
            // fresh full-width row.
            head5.setPhrase(new Paragraph("", font));
            table.addCell(head5);

            PdfPCell head6 = new PdfPCell();
            head6.setBorder(PdfPCell.UNDEFINED);
            head6.setColspan(4);
            head6.setPadding(1f);
            head6.setPhrase(new Paragraph(String.format("收货客户：%s %s %s", head.getString("RecName_"),
                    head.getString("ConTact_"), head.getString("Tel1_")), font));
            table.addCell(head6);

            PdfPCell head7 = new PdfPCell();
            head7.setColspan(4);
            head7.setPadding(1f);
            head7.setBorder(PdfPCell.UNDEFINED);
            head7.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font));
            table.addCell(head7);

            // 写入pdf文档
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception exp) {
            throw new ExceptionConverter(exp);
        }
    }
}
