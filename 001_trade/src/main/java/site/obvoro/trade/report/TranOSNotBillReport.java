/*
 * Renders a shipping note as an A4 PDF through the inherited print template: the constructor fixes
 * page size and margins, initColumns defines the ten item columns, and outputBody writes the item
 * table once per requested copy. outputTableSum appends a total-quantity row and receiver rows to
 * each copy's table. outputReportFoot builds a one-row sign-off table that goes between copies.
 * onEndPage draws a header table with form code, page numbers, picking number, converted note
 * number, barcode and customer details. Both outputTableSum and onEndPage read the template's data
 * set, so outputBody must call setDataSet before them.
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

/**
 * 出货单打印报表（OS63-1-A4）
 */
public class TranOSNotBillReport extends AbstractTranReport {

    public TranOSNotBillReport(HttpServletResponse response) {
        super(response);
        // The file name set here is also printed as the large title in the page header by
        // onEndPage.
        getTemplate().setFileName("出货单");
        // 上边距158
        getTemplate().setMarginTop(158F);
        // A4
        getTemplate().setPageWidth(210);
        // 210 by 297 is the A4 size; the 158 top margin leaves room for the header table that
        // onEndPage writes at 20 below the page top.
        getTemplate().setPageHeight(297);
    }

    /**
     * Adds exactly ten columns, in print order; the spans in outputTableSum add up to ten per row
     * to match them. The third StringColumn argument is a relative width, 56 in total here, so
     * Spec_ at 11 gets about a fifth of the row.
     */
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("it_", "序", 2));
        pt.addColumn(new StringColumn("OldCode_", "料品编号", 7));
        pt.addColumn(new StringColumn("Desc_", "品名", 10));
        pt.addColumn(new StringColumn("Spec_", "规格", 11));
        // The header contains a line break so the warehouse and bin labels stack in one narrow
        // column.
        pt.addColumn(new StringColumn("CWCodeAndDefaultCW", "库别\n储位", 5).setAlign("left"));
        pt.addColumn(new NumberColumn("num_", "数量", 3));
        pt.addColumn(new StringColumn("OriUP", "单价", 3));
        pt.addColumn(new StringColumn("OriAmount", "金额", 3));
        pt.addColumn(new StringColumn("StContName_", "仓管员", 4));
        pt.addColumn(new StringColumn("remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet)
            throws DocumentException, IOException {
        // ReportNum_ from the head row is the number of copies; zero or a negative value writes no
        // body at all.
        for (int i = 0; i < dataSet.head().getInt("ReportNum_"); i++) {
            // Must run before createBodyTable and outputTableSum, which read the data set back
            // through getTemplate().
            getTemplate().setDataSet(dataSet);
            PdfPTable tableBody = createBodyTable(getTemplate().getColumns(), dataSet);
            // 表身数量合计及收货信息
            outputTableSum(tableBody);
            document.add(tableBody);
            // Only copies before the last get the sign-off table and a page break. For ReportNum_
            // = 3, copies 0 and 1 are followed by a foot and a new page, and copy 2 is not.
            if (i != dataSet.head().getInt("ReportNum_") - 1) {
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null)
                    document.add(tableSum);
                // Starting a new page also fires onEndPage, so every copy gets its own header.
                document.newPage();
            }
        }
    }

    /**
     * Appends three rows to the given body table: the quantity total across all ten columns, then
     * receiver and phone (4 + 6), then freight method and freight (4 + 6).
     */
    public void outputTableSum(PdfPTable tableBody) {
        // 数量合计
        SumRecord sum_ = new SumRecord(getTemplate().dataSet());
        // Only num_ is summed, across every row of the template's data set.
        sum_.addField("num_");
        sum_.run();
        DataRow head = getTemplate().dataSet().head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The pattern "0.####" keeps up to four decimals and drops trailing zeros, so 12.50 prints
        // as 12.5 and 3.0 as 3.
        cell.setPhrase(new Paragraph(String.format("总数量：%s", Utils.formatFloat("0.####", sum_.getDouble("num_"))),
                getFont10()));
        cell.setColspan(10);
        tableBody.addCell(cell);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setColspan(4);
        cell2.setPhrase(new Paragraph(String.format("收货人：%s", head.getString("contact_")), getFont10()));
        tableBody.addCell(cell2);

        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell3.setColspan(6);
        cell3.setPhrase(new Paragraph(String.format("电话：%s", head.getString("TelMobi_")), getFont10()));
        tableBody.addCell(cell3);

        PdfPCell cell4 = new PdfPCell();
        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell4.setColspan(4);
        cell4.setPhrase(new Paragraph(String.format("物流方式：%s", head.getString("freight_way_")), getFont10()));
        tableBody.addCell(cell4);

        PdfPCell cell5 = new PdfPCell();
        cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell5.setColspan(6);
        // The freight cell carries only its label; its value is left blank for handwriting.
        cell5.setPhrase(new Paragraph("运费：", getFont10()));
        tableBody.addCell(cell5);
    }

    /**
     * Returns a 12-column table with a single row: six cells spanning two columns each fill it
     * exactly. Only the sales and preparer cells take values from the head row; the others are
     * blank signature labels.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(12);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the table together stops the sign-off row from splitting across two pages.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell3.setColspan(2);
        cell3.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(cell3);

        PdfPCell cell4 = new PdfPCell();
        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell4.setColspan(2);
        cell4.setPhrase(new Paragraph("值班警卫：", getFont10()));
        table.addCell(cell4);

        PdfPCell cell5 = new PdfPCell();
        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setColspan(2);
        cell5.setPhrase(new Paragraph("仓别：", getFont10()));
        table.addCell(cell5);

        PdfPCell cell6 = new PdfPCell();
        cell6.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell6.setColspan(2);
        cell6.setPhrase(new Paragraph("核准：", getFont10()));
        table.addCell(cell6);

        PdfPCell cell7 = new PdfPCell();
        cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell7.setColspan(2);
        cell7.setPhrase(new Paragraph(String.format("业务：%s", head.getString("CusSalesName_")), getFont10()));
        table.addCell(cell7);

        PdfPCell cell8 = new PdfPCell();
        cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell8.setColspan(2);
        cell8.setPhrase(new Paragraph(String.format("制表：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell8);

        return table;
    }

    /**
     * Page event that builds the header for each page as a 4-column table and writes it at an
     * absolute position, so it does not take part in the document flow. Its width is the page
     * width minus the template's left and right margins.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font footerFont = new Font(getChineseFont(), 8, Font.NORMAL);
            Font footerFont2 = new Font(getChineseFont(), 16, Font.NORMAL);
            // Head fields are read from the data set last passed to the template, so every copy
            // shows the same header values.
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            PdfPCell cell;
            table.getDefaultCell().setMinimumHeight(5);
            table
                    .setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths 19:15:13:2; the last narrow column holds the total-page image beside
            // the page number.
            table.setWidths(new int[]{19, 15, 13, 2});

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            // First row, right-aligned across all four columns: the form code, the product's PDF
            // system name and a fixed number.
            cell.setPhrase(new Paragraph("OS63-1-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", footerFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setColspan(3);
            // Shows the current page from the writer; the total follows in the next cell as an
            // image built from getTotalPage().
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell);

            // 取得图片对象
            Image.getInstance(getTotalPage());
            // 显示总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setColspan(1);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setRowspan(1);
            // The picking number takes only the first column; the title fills the other three.
            cell.setPhrase(new Paragraph(String.format("拣货号：%s", head.getString("PickingNo_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(3);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph("　" + getTemplate().getFileName(), footerFont2));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setColspan(2);
            cell.setPaddingBottom(2);
            cell.setRowspan(1);
            // Inserts "25" after the first two characters of tb_no_, so "AB1234" becomes
            // "AB251234". tb_no_ must have at least two characters, or substring throws and the
            // exception below ends the page event.
            String transNo = String.format("%s25%s", head.getString("tb_no_").substring(0, 2), head.getString("tb_no_").substring(2));
            cell.setPhrase(new Paragraph(String.format("ERP客户：%s                出货单号：%s", head.getString("ERPCode_"), transNo), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            cell.setRowspan(3);
            // The negative top padding pulls the barcode up into the row above, and it spans three
            // rows at the right.
            cell.setPaddingTop(-12F);
            // 生成条形码并显示在每页页眉
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // 设置条码文本
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(16F);
            // The barcode encodes the raw tb_no_, without the inserted "25", at a bar height of
            // 16.
            Image barCodeImage = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(barCodeImage);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            cell.setPhrase(new Paragraph(
                    String.format("客户代码：%s　　%s", head.getString("cus_code_"), head.getString("cus_name_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            cell.setPhrase(new Paragraph(String.format("送货地址：%s", head.getString("Address_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            // Fixed blanks and option letters meant to be filled in by hand on the printed form.
            cell.setPhrase(new Paragraph("出货时间：____月____日____时　　业务主张货物送达时间：　　　　　　A：电子通讯　　B：传真　　C：随货发出",
                    font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            cell.setPhrase(
                    new Paragraph("首批配货：是囗　否囗　　本期配货：_____个系列；应配店头海报_____张；本期出货已配送_____张", font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            cell.setBorder(PdfPCell.NO_BORDER);
            // Only the creation time is filled from the head row; the other blanks are completed
            // by hand.
            cell.setPhrase(new Paragraph(String.format("推荐商品配货_____个系列_____套，金额_____元　　业务主张捆包箱数：　　　制表时间：%s", head.getString("create_time_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            cell.setBorder(PdfPCell.NO_BORDER);
            // After this last cell, rows 0 up to 12 are drawn at the left margin, 20 below the
            // page top, on the writer's direct content.
            cell.setPhrase(new Paragraph(String.format("件数：______　　备注：%s", head.getString("remark_")), font10));
            table.addCell(cell);
            // 把表格输出到坐标
            table.writeSelectedRows(0, 12, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot declare checked exceptions, so any failure, such as image or font
            // loading, is rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }

    }

}
