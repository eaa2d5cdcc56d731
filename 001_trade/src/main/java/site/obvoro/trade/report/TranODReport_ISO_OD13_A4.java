/*
 * Lays out a printable A4 PDF stock-preparation notice for one trade document, using the page
 * template owned by AbstractTranReport. The constructor sets the file name, page size and top
 * margin. initColumns defines the detail grid, and outputTableSum appends a totals row matching
 * that grid. outputReportFoot builds the signature strip from the document head. onEndPage redraws
 * a positioned header on every page with the title, page counter, a barcode of TBNo_ and the
 * customer details, all read from the head row of the template's dataset.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranODReport_ISO_OD13_A4 extends AbstractTranReport {

    public TranODReport_ISO_OD13_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("备货通知单");
        // The 145 top margin keeps the detail table clear of the header that onEndPage draws from
        // 20 below the page top downward.
        getTemplate().setMarginTop(145);
        // 297 by 210 are the A4 dimensions; onEndPage takes the header width from the page size
        // minus the template's left and right margins.
        getTemplate().setPageHeight(297);
        getTemplate().setPageWidth(210);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The seven columns have width weights 2+16+4+3+4+3+10 = 42, and outputTableSum must fill
        // exactly seven column slots in the same order.
        template.addColumn(new StringColumn("It_", "序", 2));
        // Desc_ and Spec_ are combined into one left-aligned column rather than two grid columns.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("CurStock_", "仓库存", 4));
        template.addColumn(new StringColumn("CWCode_", "默认储位", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every summary cell, so each alignment, colspan and phrase
        // change carries forward until it is overwritten.
        PdfPCell cell = createDataCell();

        // SumRecord totals Num_ over every row of the template's dataset; only this field is
        // summed.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // A colspan of 2 puts the label under both the sequence and product columns.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so a total of
        // 12.50 prints as 12.5 and 3.0 prints as 3.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // The colspan must go back to 1 here, or the total and the blank cells after it would each
        // take two slots and overflow the seven-column row.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        // These four blank cells fill the unit, stock, location and remark slots, completing 2 + 1
        // + 4 = 7 columns.
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The five columns each hold one signature field, so the footer is a single row.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together stops the signature row being split across a page break.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5f);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        DataRow head = dataSet.head();

        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("备货：", this.getFont10()));
        table.addCell(cell);

        // Head values are read directly and formatted with %s into the labels.
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Any failure while building the header, such as from the image or barcode calls, is
        // rethrown as iText's unchecked ExceptionConverter, because this page-event method
        // declares no checked exceptions.
        try {
            // 初始化字体
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            // 获取单头数据
            DataRow head = this.getTemplate().dataSet().head();


            // 设置表格的初始类型
            PdfPTable table = new PdfPTable(4);
            // The widths 19:15:13:2 leave the narrow fourth column for the total-page image beside
            // the page-number text.
            table.getDefaultCell().setMinimumHeight(5f);
            // A total width is required because writeSelectedRows places the table at absolute
            // coordinates instead of flowing it through the document.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1_1 = new PdfPCell();
            cell1_1.setBorder(Rectangle.UNDEFINED);
            // Row 1 is this single cell spanning all four columns.
            cell1_1.setPhrase(new Paragraph("ISO-OD13-A4  " + MyConfig.product().pdfSysName() + " 000-0000-0000", f8_1));
            cell1_1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1_1.setColspan(4);
            table.addCell(cell1_1);

            PdfPCell cell1_2 = new PdfPCell();

            cell1_2.setBorder(Rectangle.UNDEFINED);
            cell1_2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell1_2.setColspan(2);
            // The title spans two columns and two rows, so in rows 2 and 3 only columns 3 and 4
            // remain free.
            cell1_2.setRowspan(2);
            cell1_2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell1_2);

            PdfPCell cell1_3 = new PdfPCell();
            cell1_3.setBorder(Rectangle.UNDEFINED);
            cell1_3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1_3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Row 2 columns 3 and 4 show this page's number, then the image built from
            // getTotalPage().
            cell1_3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell1_3);

            PdfPCell cell1_3_1 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell1_3_1.setBorder(Rectangle.UNDEFINED);
            cell1_3_1.setRight(0);
            table.addCell(cell1_3_1);

            PdfPCell cell1_4 = new PdfPCell();
            cell1_4.setBorder(Rectangle.UNDEFINED);
            cell1_4.setColspan(2);
            // The barcode takes columns 3 and 4 of rows 3 and 4, next to the lower half of the
            // title and the blank cell below it.
            cell1_4.setRowspan(2);
            cell1_4.setPaddingRight(19);
            // 生成条形码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // A Code 128 barcode of the document number TBNo_ is printed, with its text drawn
            // under the bars by createImageWithBarcode.
            code128.setCode(head.getString("TBNo_")); // 条形码需要的数据
            // 设置条形码高度
            code128.setBarHeight(12f);
            // 创建条形码
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell1_4.setImage(image);

            table.addCell(cell1_4);

            PdfPCell cell1_5 = new PdfPCell();
            cell1_5.setBorder(Rectangle.UNDEFINED);
            cell1_5.setColspan(2);
            cell1_5.setPhrase(new Paragraph("", f8));
            // This blank cell fills columns 1 and 2 of row 4, beside the lower half of the
            // barcode.
            table.addCell(cell1_5);

            PdfPCell cell1_6 = new PdfPCell();
            cell1_6.setBorder(Rectangle.UNDEFINED);
            cell1_6.setColspan(4);
            cell1_6.setPadding(1f);
            // Rows 5 to 9 are full-width text lines built from head fields.
            String text1 = String.format("结算单位：%s  日期：%s 仓别：%s           管理编号：%s ", head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell1_6.setPhrase(new Paragraph(text1, f10));

            table.addCell(cell1_6);

            PdfPCell cell1_7 = new PdfPCell();
            cell1_7.setBorder(Rectangle.UNDEFINED);
            cell1_7.setColspan(4);
            cell1_7.setPadding(1f);
            cell1_7.setPhrase(new Paragraph(String.format("收货客户：%s %s %s", head.getString("RecName"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell1_7);

            PdfPCell cell1_8 = new PdfPCell();
            cell1_8.setBorder(Rectangle.UNDEFINED);
            cell1_8.setColspan(4);
            cell1_8.setPadding(1f);
            cell1_8.setPhrase(new Paragraph(String.format("客户地址：%s", head.getString("Address_")), f10));
            table.addCell(cell1_8);

            PdfPCell cell1_9 = new PdfPCell();
            cell1_9.setColspan(4);
            cell1_9.setPadding(1f);
            cell1_9.setBorder(Rectangle.UNDEFINED);
            cell1_9.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell1_9);

            PdfPCell cell1_10 = new PdfPCell();
            cell1_10.setColspan(4);
            cell1_10.setPadding(1f);
            cell1_10.setBorder(Rectangle.UNDEFINED);
            cell1_10.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), f10));
            table.addCell(cell1_10);

            // Rows 0 to 8 are written with an exclusive end of 9, matching the nine rows built
            // above, and the table is drawn downward from 20 units below the top edge.
            table.writeSelectedRows(0, 9,
                    getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
