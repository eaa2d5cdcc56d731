/*
 * Renders a sales slip as a PDF on a small fixed page. initColumns declares seven item columns,
 * outputTableSum appends a totals row under them, and outputReportFoot returns a five-column
 * footer with fixed payment and contact text plus the names of the people involved. onEndPage
 * draws a header at an absolute position near the top of every page. All values come from the
 * template's data set: header fields from its head row, totals summed over its item rows. The
 * large top margin set in the constructor leaves room at the top of each page for that header.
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

/**
 * The constructor writes page size, margins and file name into the shared print template, and the
 * overridden methods supply the columns, totals row, footer and page header.
 */
public class TranBCReport1_181018 extends AbstractTranReport {

    public TranBCReport1_181018(HttpServletResponse resp) {
        super(resp);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(113);
        getTemplate().setMarginLeft(15);
        getTemplate().setMarginRight(15);
        getTemplate().setMarginBottom(15);
        // The file name also forms the title: onEndPage appends it to CorpName_ in the header.
        getTemplate().setFileName("销售单");
    }

    @Override
    public void initColumns(PrintTemplate reportTemplate) {
        // Seven columns with relative widths 2+20+3+3+3+3+10 = 44, and the totals row in
        // outputTableSum must span exactly these seven.
        reportTemplate.addColumn(new StringColumn("It_", "序", 2));
        // Desc_ and Spec_ feed one left-aligned column.
        reportTemplate.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
        reportTemplate.addColumn(new NumberColumn("Num_", "数量", 3));
        reportTemplate.addColumn(new StringColumn("Unit_", "单位", 3));
        reportTemplate.addColumn(new NumberColumn("OriUP_", "单价", 3));
        reportTemplate.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        reportTemplate.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and added six times, so any setting not changed before
        // an addCell carries over from the previous use.
        PdfPCell cell = createDataCell();

        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        // run() computes the totals over the template's data set, so it must come before the
        // getDouble reads below.
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The label spans the serial and name columns, then quantity, unit, price, amount and
        // remark take one each: 2+1+1+1+1+1 = 7, matching initColumns.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern drops trailing zeros, so a quantity total of 12.0 prints as 12.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The unit and price columns stay blank and keep the centered alignment set just above.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The last blank fills the remark column and completes the seven-column row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns: the first row's single cell spans all five, and the second row splits 2 +
        // 2 + 1 for maker, salesperson and warehouse.
        PdfPTable tableList = new PdfPTable(5);
        tableList.setWidthPercentage(100);
        tableList.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together makes iText move the footer whole to the next page rather than split it.
        tableList.setKeepTogether(true);
        // 获取抬头栏
        DataRow dataHead = dataSet.head();

        // 收款账号与查询电话
        PdfPCell cell_2 = new PdfPCell();
        cell_2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell_2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell_2.setBorder(Rectangle.UNDEFINED);
        cell_2.setPaddingTop(2);
        cell_2.setColspan(5);
        // Fixed payment and contact text, not read from the data set.
        cell_2.setPhrase(new Paragraph("免费帐号：工行 6222  0000  0000  000  0000      农行 6228  0000  0000  0000  000  户名：陈一\n"
                + "查询电话：400 000 0000     0000—0000000", this.getFont10()));
        tableList.addCell(cell_2);

        // The three signer cells reuse this one cell object, changing only colspan and phrase
        // between adds.
        PdfPCell cellRight = new PdfPCell();
        cellRight.setHorizontalAlignment(Element.ALIGN_TOP);
        cellRight.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellRight.setBorder(Rectangle.UNDEFINED);
        cellRight.setPaddingTop(2);
        cellRight.setColspan(2);
        // The maker comes from AppUser_ and the salesperson from SalesName in the head row.
        cellRight.setPhrase(new Paragraph(String.format("制单：%s", dataHead.getString("AppUser_")), this.getFont10()));
        tableList.addCell(cellRight);

        cellRight.setColspan(2);
        cellRight.setPhrase(new Paragraph(String.format("业务：%s", dataHead.getString("SalesName")), this.getFont10()));
        tableList.addCell(cellRight);

        cellRight.setColspan(1);
        // The warehouse cell carries only its label; no field is read for it.
        cellRight.setPhrase(new Paragraph("仓库：", this.getFont10()));
        tableList.addCell(cellRight);

        return tableList;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot throw checked exceptions, so any failure (fonts, widths, barcode,
        // image) is rethrown wrapped in the unchecked ExceptionConverter.
        try {
            // 使用统一字体
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 20, Font.NORMAL);

            // The same head row is read on every page, so every page shows identical header fields
            // apart from the page number.
            DataRow dataHead = this.getTemplate().dataSet().head();

            // 表格主体表格
            PdfPTable tbBody = new PdfPTable(4);
            tbBody.getDefaultCell().setMinimumHeight(5);
            // The width is the page width minus both margins so the header lines up with the body;
            // the widths 19:15:13:2 split it, e.g. 490 units give 190, 150, 130 and 20.
            tbBody.setTotalWidth((document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight()));
            int[] bodyWidth = new int[] { 19, 15, 13, 2 };
            tbBody.setWidths(bodyWidth);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            // The top line joins a fixed code, the product's PDF system name from MyConfig and a
            // fixed number, right-aligned across all four columns.
            cell1.setPhrase(new Paragraph("BC106-L2   " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            tbBody.addCell(cell1);

            // 表格抬头-内容
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // The title spans one row, so the page number and total-page image fill columns 3 and
            // 4 of that row. Column 3 only needs one more line, as noted on
            // cell1_3.
            cell2.setRowspan(1);
            cell2.setMinimumHeight(20);
            // The title is CorpName_ followed by the file name set in the constructor.
            cell2.setPhrase(new Paragraph(dataHead.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            tbBody.addCell(cell2);

            PdfPCell cell1_3 = new PdfPCell();// 第3列只需再写1行
            cell1_3.setBorder(Rectangle.UNDEFINED);
            cell1_3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1_3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber() is the page being closed, so each page shows its own number.
            cell1_3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            tbBody.addCell(cell1_3);

            // Later pages are not yet written when this runs, so the total comes from
            // getTotalPage() as an image instead of text.
            PdfPCell cell1_4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell1_4.setBorder(Rectangle.UNDEFINED);
            cell1_4.setRight(0);
            tbBody.addCell(cell1_4);

            PdfPCell cell2_1 = new PdfPCell();// 左侧条码
            cell2_1.setBorder(Rectangle.UNDEFINED);
            cell2_1.setColspan(2);
            cell2_1.setRowspan(2);
            // Code 128 barcode of TBNo_ at bar height 12; the two nulls keep the default bar and
            // text colours.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(dataHead.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell2_1.setImage(image);
            tbBody.addCell(cell2_1);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);// 设置底部对齐
            cell3.setColspan(2);
            cell3.setMinimumHeight(2f);
            // The receiver name and Tel1_ are separated by a full-width space.
            cell3.setPhrase(new Paragraph(
                    String.format("收货客户：%s　%s", dataHead.getString("RecName_"), dataHead.getString("Tel1_")), font10));
            tbBody.addCell(cell3);

            PdfPCell cell4 = new PdfPCell();// 收货地址
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setColspan(4);
            cell4.setPaddingTop(2);
            cell4.setMinimumHeight(2f);
            cell4.setPhrase(new Paragraph(String.format("收货地址：%s", dataHead.getString("Address_")), font10));
            tbBody.addCell(cell4);

            PdfPCell cellRemark = new PdfPCell();
            cellRemark.setColspan(4);
            cellRemark.setPadding(1);
            cellRemark.setBorder(Rectangle.UNDEFINED);
            cellRemark.setPhrase(new Paragraph(String.format("备注说明：%s", dataHead.getString("Remark_")), font10));
            tbBody.addCell(cellRemark);

            PdfPCell cellPayCondition = new PdfPCell();
            cellPayCondition.setColspan(4);
            cellPayCondition.setPadding(1);
            cellPayCondition.setBorder(Rectangle.UNDEFINED);
            // The balance printed is -PayTotal - TAmount2; e.g. PayTotal -500 and TAmount2 120
            // give 500 - 120 = 380, shown by %s as 380.0.
            cellPayCondition.setPhrase(new Paragraph(
                    String.format("付款条件：累计余额 %s", -dataHead.getDouble("PayTotal") - dataHead.getDouble("TAmount2")),
                    font10));
            tbBody.addCell(cellPayCondition);

            // Rows from 0 up to, but not including, 10 are drawn with the top-left corner at the
            // left margin, 10 units below the page top, on the content layer above the body.
            tbBody.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
