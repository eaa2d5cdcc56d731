/*
 * Builds the PDF print layout of a sales document by filling in the hooks of AbstractTranReport.
 * The constructor sets the file name, page size and a large top margin, initColumns declares the
 * nine body columns, and outputTableSum appends one totals row whose cells line up with those
 * columns. outputReportFoot returns a sign-off table, and onEndPage draws a header block at an
 * absolute position in the page-end hook. Every part reads the template's DataSet: header and
 * footer text from its head row, totals from its rows.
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

/***
 * 打印 销售单
 */
public class TranBC44_L1_Report extends AbstractTranReport {

    public TranBC44_L1_Report(HttpServletResponse response) {
        super(response);
        // The file name is also the title suffix: onEndPage prints CorpName_ followed by this
        // value, so changing it changes the printed heading.
        this.getTemplate().setFileName("销售单");
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(297);

        // The body starts below this margin, while onEndPage draws its header from 3 units below
        // the page top downward; the margin must stay at least as tall as that header or body rows
        // will overlap it.
        this.getTemplate().setMarginTop(125);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order must match the cell order in outputTableSum, which emits one cell spanning
        // 序 and 品名规格 and then one cell for each of the other seven columns, nine columns in all;
        // adding, removing or reordering a column here means changing that sequence too.
        template.addColumn(new StringColumn("It_", "序", 2));
        // Desc_ and Spec_ are printed together in a single left-aligned column.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new NumberColumn("ListUP_", "统一价", 4));
        template.addColumn(new StringColumn("CWCode_", "发货仓别", 8));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            // Header text comes from the head row of the same dataset that feeds the body rows and
            // the totals.
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5.0f);
            // A PdfPTable drawn with writeSelectedRows needs a total width before it can be laid
            // out; here it is the page width minus both template margins, split 19:15:11:2, so the
            // last column gets 2/47 of it.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 11, 2});

            // 系统名称
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            // Right-aligned caption across the full row: a fixed form code, the product's PDF
            // system name from MyConfig, then a fixed suffix.
            cell2.setPhrase(new Paragraph("BC44-L1  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell2.setColspan(4);
            table.addCell(cell2);

            // 标题
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell1.setColspan(2); // 2列
            cell1.setRowspan(2);// 2行
            cell1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell1);

            // 页码
            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(PdfPCell.UNDEFINED);
            cell31.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell31.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // The current page number comes from the writer; the next cell places the
            // getTotalPage() image right after this text.
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setRight(0.0f);
            table.addCell(cell41);

            // 单号条码
            PdfPCell cell6 = new PdfPCell(); // 条码
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(2); // 二列
            cell6.setRowspan(4); // 四行
            // The barcode image is built against the page's under-content layer.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the document number TBNo_ as Code 128; the null bar and text colours leave
            // the library defaults in place.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(14);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell6.setImage(image);
            table.addCell(cell6);

            // 表头备注
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(4);
            // The minimum height keeps this row from collapsing when HeadRemark is empty, so the
            // customer lines below stay in place.
            cell51.setMinimumHeight(12.0f);
            cell51.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell51);

            // 结算客户
            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPaddingTop(15);
            // TBDate_ is read through getFastDate and the other fields as strings; full-width
            // spaces separate the label groups.
            String text1 = String.format("结算客户：%s　日期：%s　仓别：%s　管理编号：%s",
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell71.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell71);

            // 收货客户
            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(PdfPCell.UNDEFINED);
            cell81.setColspan(4);
            cell81.setPadding(1.0f);
            cell81.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s　物流单号：%s",
                    head.getString("RecName_"),
                    head.getString("Contact_"),
                    head.getString("Tel1_"),
                    head.getString("FastMail_")), f10));
            table.addCell(cell81);

            // 收货地址
            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(PdfPCell.UNDEFINED);
            cell101.setColspan(4);
            cell101.setPadding(1.0f);
            cell101.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
            table.addCell(cell101);

            // 备注说明
            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1.0f);
            cell111.setBorder(PdfPCell.UNDEFINED);
            cell111.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell111);

            // 付款条件
            PdfPCell cell121 = new PdfPCell();
            cell121.setColspan(4);
            cell121.setPadding(1.0f);
            cell121.setBorder(PdfPCell.UNDEFINED);
            cell121.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), f10));
            table.addCell(cell121);

            // Rows 0 through 9 are written, since the end index 10 is exclusive, with the table's
            // top-left at the left margin and 3 units below the page top; a row added beyond the
            // tenth would not be drawn unless this end index grows.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 3, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so font, image and barcode failures are
            // rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Appends one totals row to the body table. SumRecord totals Num_ and OriAmount_ over the
     * dataset, and run() comes after the fields are registered and before getDouble reads them.
     * One cell object is reused: addCell copies it, so a later change to phrase, colspan or
     * alignment affects only the cells added after it.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        //产生合计项目
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Once colspan is back to 1, each addCell fills one column: quantity under 数量, blanks
        // under 单位 and 单价, the amount under 金额, then blanks under 统一价, 发货仓别 and 备注.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    //覆写尾记录
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Returns the footer as a five-column table: FootRemark across all five columns, then the
        // labels 审核, 备货, 业务, 打印 and 制单 one per column, then a blank cell and the AppDate_ value.
        // Keep-together asks iText to move the whole table to the next page rather than split it.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100.0f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        // 单据备注
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(PdfPCell.UNDEFINED);
        cell2.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), getFont10()));
        cell2.setColspan(5);
        table.addCell(cell2);

        // 审核、备货、业务...
        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_TOP);
        cell3.setVerticalAlignment(Element.ALIGN_LEFT);
        cell3.setBorder(PdfPCell.UNDEFINED);
        cell3.setPaddingTop(15);
        cell3.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell3);
        // 制单日期
        cell2.setPhrase(new Paragraph("", getFont10()));
        cell2.setPaddingTop(6);
        cell2.setColspan(4);
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(head.getString("AppDate_"), getFont10()));
        table.addCell(cell2);

        return table;
    }
}
