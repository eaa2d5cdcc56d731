/*
 * Builds the PDF layout of a shipping note on a custom page size. initColumns declares nine body
 * columns, outputTableSum appends a totals row and a full-width amount row, outputReportFoot
 * returns a signature block, and onEndPage paints a header table at a fixed position on every
 * page. Column and total values come from the template's data set lines, while header and foot
 * text comes from its head row. The top margin set in the constructor keeps body rows below the
 * header that onEndPage draws absolutely, so the two must change together.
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

import site.obvoro.common.core.AbstractTranReport;

public class TranBC64_L3_Report extends AbstractTranReport {

    /**
     * Page size and margins go onto the shared template before any output. The file name set here
     * is also appended to the company name to form the printed title in onEndPage.
     */
    public TranBC64_L3_Report(HttpServletResponse response) {
        super(response);

        getTemplate().setFileName("出货单");
        getTemplate().setPageWidth(260);
        getTemplate().setPageHeight(139);

        // This top margin reserves the band the onEndPage header occupies. writeSelectedRows
        // paints at absolute coordinates without moving the document flow, so a smaller margin
        // lets body rows run under the header.
        getTemplate().setMarginTop(90f);
        getTemplate().setMarginBottom(10f);

        getTemplate().setMarginRight(120f);
        getTemplate().setMarginBottom(10f);
    }

    @Override
    public void initColumns(PrintTemplate tempInfo) {
        tempInfo.addColumn(new StringColumn("It_", "序", 2));
        tempInfo.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
        tempInfo.addColumn(new NumberColumn("Num_", "数量", 3));
        tempInfo.addColumn(new StringColumn("Unit_", "单位", 3));
        tempInfo.addColumn(new ComplexColumn(new String[] { "PackageNum_", "BoxUnit_" }, "件数", 5));
        tempInfo.addColumn(new NumberColumn("OriUP_", "单价", 3));
        tempInfo.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        tempInfo.addColumn(new NumberColumn("ListUP_", "统一售价", 4));
        tempInfo.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every added cell, so alignment and colspan from the
        // previous addCell carry over unless reset, which is why each step sets colspan again.
        PdfPCell columnSum = createDataCell();
        SumRecord rec = new SumRecord(getTemplate().dataSet());
        // Both fields are registered before run(), and run() comes before any getDouble read of a
        // total.
        rec.addField("Num_", "OriAmount_");
        rec.run();
        columnSum.setHorizontalAlignment(Element.ALIGN_LEFT);
        columnSum.setPhrase(new Paragraph(" 汇总：", getFont10()));
        columnSum.setColspan(2);
        tableBody.addCell(columnSum);

        // Centre alignment set here stays in effect for every remaining cell, including the final
        // amount line.
        columnSum.setHorizontalAlignment(Element.ALIGN_CENTER);
        columnSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", rec.getDouble("Num_")), getFont10()));
        columnSum.setColspan(1);
        tableBody.addCell(columnSum);

        // These three empty cells sit under unit, package count and unit price, so the amount
        // total lands in the seventh column.
        columnSum.setPhrase(new Paragraph("", getFont10()));
        columnSum.setColspan(1);
        tableBody.addCell(columnSum);
        columnSum.setPhrase(new Paragraph("", getFont10()));
        columnSum.setColspan(1);
        tableBody.addCell(columnSum);
        columnSum.setPhrase(new Paragraph("", getFont10()));
        columnSum.setColspan(1);
        tableBody.addCell(columnSum);

        columnSum.setHorizontalAlignment(Element.ALIGN_CENTER);
        columnSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", rec.getDouble("OriAmount_")), getFont10()));
        columnSum.setColspan(1);
        tableBody.addCell(columnSum);

        columnSum.setPhrase(new Paragraph("", getFont10()));
        columnSum.setColspan(1);
        tableBody.addCell(columnSum);
        columnSum.setPhrase(new Paragraph("", getFont10()));
        columnSum.setColspan(1);
        tableBody.addCell(columnSum);

        // Colspan 9 makes this one full-width row; a change to the column count in initColumns
        // needs this value changed with it.
        columnSum.setPhrase(new Paragraph(String.format("本单金额：%s", Utils.formatFloat("#.##", rec.getDouble("OriAmount_"))),
                getFont10()));
        columnSum.setColspan(9);
        tableBody.addCell(columnSum);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable t_report_foot = new PdfPTable(5);
        // 设定列宽占页面百分比
        t_report_foot.setWidthPercentage(100);
        // 设置表格的对齐方式：
        t_report_foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 表格不跨页拆分
        t_report_foot.setKeepTogether(true);

        // 获取表头数据
        DataRow headIn = dataSet.head();

        PdfPCell foot = new PdfPCell();
        foot.setHorizontalAlignment(Element.ALIGN_TOP);
        foot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        foot.setBorder(PdfPCell.UNDEFINED);
        foot.setPaddingTop(2f);
        foot.setColspan(5);
        foot.setPhrase(new Paragraph(headIn.getString("FootRemark"), getFont10()));
        t_report_foot.addCell(foot);

        // 设置表尾
        foot = new PdfPCell();
        foot.setHorizontalAlignment(Element.ALIGN_TOP);
        foot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        foot.setBorder(PdfPCell.UNDEFINED);
        foot.setPaddingTop(20f);
        foot.setColspan(1);
        foot.setPhrase(new Paragraph("审核：", getFont10()));
        t_report_foot.addCell(foot);

        foot.setPhrase(new Paragraph("财务：", getFont10()));
        t_report_foot.addCell(foot);

        foot.setPhrase(new Paragraph(String.format("业务：%s", headIn.getString("SalesName")), getFont10()));
        t_report_foot.addCell(foot);

        foot.setPhrase(new Paragraph(String.format("制单：%s", headIn.getString("PrintUser_")), getFont10()));
        t_report_foot.addCell(foot);

        foot.setPhrase(new Paragraph(String.format("打印：%s", headIn.getString("PrintUser_")), getFont10()));
        t_report_foot.addCell(foot);

        return t_report_foot;
    }

    /**
     * Page-end callback that redraws the header from the head row on each page. Any exception,
     * including a failed barcode or image, is rethrown wrapped in the unchecked
     * ExceptionConverter.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow headOut = getTemplate().dataSet().head();// 获取表头内容

            PdfPTable footer = new PdfPTable(4);
            footer.getDefaultCell().setMinimumHeight(5f);
            // writeSelectedRows needs an absolute total width. With relative widths 19:15:13:2
            // (sum 49), the first column gets 19/49, about 39%, and the last, which holds the
            // total-page image, gets 2/49.
            footer.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            footer.setWidths(new int[] { 19, 15, 13, 2 });// 四列

            // 标题与抬头
            PdfPCell cell2 = new PdfPCell();
            // The title spans all four columns and two rows, so the page-number cell that follows
            // starts on the third row.
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setColspan(4);
            cell2.setRowspan(2);

            cell2.setPhrase(new Paragraph(headOut.getString("CorpName_") + getTemplate().getFileName(), font18));
            footer.addCell(cell2);

            cell2 = new PdfPCell();
            cell2.setColspan(3);
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            footer.addCell(cell2);

            cell2 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setRight(0);
            footer.addCell(cell2);

            // 单据信息
            cell2 = new PdfPCell();
            // Date and warehouse take the left two columns. The barcode cell added next fills the
            // right two columns of this row and the two rows below it, so the receiver and payment
            // rows land on the left under the date.
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setColspan(2);
            cell2.setPadding(1f);
            String bill_info = String.format("日期：%s　仓别：%s", headOut.getFastDate("TBDate_"),
                    headOut.getString("WHCode_"));
            cell2.setPhrase(new Paragraph(bill_info, font10));
            footer.addCell(cell2);

            // 条形码
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setColspan(2);
            cell3.setRowspan(3);
            cell3.setPaddingLeft(80f); // 条形码位置。
            // 得到文字下方的画布
            PdfContentByte cb = writer.getDirectContentUnder();
            // 生成条形码
            Barcode128 barcode = new Barcode128();
            // Encodes the document number TBNo_ with bars 25 units high. Null for both colours
            // leaves the library's default colours.
            barcode.setCode(headOut.getString("TBNo_"));
            barcode.setBarHeight(25f);
            Image upc_a = barcode.createImageWithBarcode(cb, null, null);
            cell3.setImage(upc_a);
            footer.addCell(cell3); // 生成条形码

            // 收货信息
            cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setColspan(2);
            cell2.setPadding(1f);
            bill_info = String.format("收货客户：%s　地址：%s　电话：%s", headOut.getString("CusName_"),
                    headOut.getString("Address_"), headOut.getString("TelMobi_"));
            cell2.setPhrase(new Paragraph(bill_info, font10));
            footer.addCell(cell2);

            cell2 = new PdfPCell();
            cell2.setColspan(2);
            cell2.setPadding(1f);
            cell2.setBorder(PdfPCell.UNDEFINED);
            String remark = String.format("付款条件：%s", headOut.getString("PayType"));
            cell2.setPhrase(new Paragraph(remark, font10));
            footer.addCell(cell2);

            footer.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
