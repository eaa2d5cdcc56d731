/*
 * Builds a narrow PDF receipt for returned goods. The constructor fixes the page size, margins and
 * file name, and initColumns defines the item columns printed for each detail row.
 * outputReportFoot and onEndPage render the totals block and the header, both from the data set's
 * head row. The item table gets no sum row; every total shown is read from a head field, not
 * summed from the detail rows.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class PrintAIReceiptReport extends AbstractTranReport {

    /**
     * Page height 150 and width 58 are in the template's units. The 60 top margin keeps the item
     * table below the header, because onEndPage draws that header at a fixed position rather than
     * in the document flow.
     */
    public PrintAIReceiptReport(HttpServletResponse resp) {
        super(resp);
        // 周边
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        // 顶边距
        getTemplate().setMarginTop(60);
        // 文件名
        getTemplate().setFileName("退货小票");
        // 打印纸的高度
        getTemplate().setPageHeight(150);
        // 宽度为打印纸的宽度
        getTemplate().setPageWidth(58);
        getFont10().setSize(8F);

        // 设置表格内容是否显示边框
        setShowBorder(false);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Field keys are looked up in each detail row exactly as written here, so renaming a data
        // set field means changing the matching key too; the last argument of each column is its
        // width setting.
        template.addColumn(new StringColumn("Desc_", "品名", 15));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OirUP_", "售价", 4));
        template.addColumn(new NumberColumn("OriAmount", "金额", 4));
    }

    /**
     * Left empty so no sum row is appended to the item table; the quantity and amount totals
     * appear in the footer from head values instead.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Every cell in this 4-column table spans all 4 columns, so each line of text takes a full row
     * and prints in the order it is added.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

        // Footer text is 9 point, one point larger than the 8 point body font set in the
        // constructor.
        Font f10 = new Font(getChineseFont(), 9, Font.NORMAL);

        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100F);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to keep the whole footer on one page, moving it to the next page rather than
        // splitting it when it does not fit.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell sumCell = new PdfPCell();
        sumCell.setHorizontalAlignment(Element.ALIGN_TOP);
        sumCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        sumCell.setBorder(Rectangle.UNDEFINED);
        sumCell.setPaddingTop(1f);
        sumCell.setPhrase(new Paragraph("-----------------------------------", f10));
        sumCell.setColspan(4);
        table.addCell(sumCell);

        PdfPCell sumCell1 = new PdfPCell();
        sumCell1.setHorizontalAlignment(Element.ALIGN_TOP);
        sumCell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        sumCell1.setBorder(Rectangle.UNDEFINED);
        sumCell1.setPaddingTop(1f);
        // The double from getDouble is printed through %s, which uses Double.toString: a head TNum
        // of 3 shows as 总数量：3.0.
        sumCell1.setPhrase(
                new Paragraph(String.format("总数量：%s", head.getDouble("TNum")), f10));
        sumCell1.setColspan(4);
        table.addCell(sumCell1);

        PdfPCell sumCell2 = new PdfPCell();
        sumCell2.setBorder(Rectangle.UNDEFINED);
        sumCell2.setPhrase(new Paragraph(String.format("总金额：%s", head.getDouble("TOriAmount_")), f10));
        sumCell2.setColspan(4);
        table.addCell(sumCell2);

        PdfPCell sumCell3 = new PdfPCell();
        sumCell3.setBorder(Rectangle.UNDEFINED);
        // On this return slip PayAmount_ is labelled as the refund amount, while the retail
        // receipt labels the same field as the amount paid.
        sumCell3.setPhrase(new Paragraph(String.format("退回金额：%s", head.getDouble("PayAmount_")), f10));
        sumCell3.setColspan(4);
        table.addCell(sumCell3);

        PdfPCell sumCell4 = new PdfPCell();
        sumCell4.setBorder(Rectangle.UNDEFINED);
        sumCell4.setPhrase(new Paragraph(String.format("找零金额：%s", head.getDouble("GiveAmount_")), f10));
        sumCell4.setColspan(4);
        table.addCell(sumCell4);

        PdfPCell sumCell5 = new PdfPCell();
        sumCell5.setBorder(Rectangle.UNDEFINED);
        sumCell5.setPhrase(new Paragraph(String.format("累计余额：%s", head.getDouble("CusBookAmount_")), f10));
        sumCell5.setColspan(4);
        table.addCell(sumCell5);

        PdfPCell sumCell1_1 = new PdfPCell();
        sumCell1_1.setBorder(Rectangle.UNDEFINED);
        sumCell1_1.setPhrase(new Paragraph("-----------------------------------", f10));
        sumCell1_1.setColspan(4);
        table.addCell(sumCell1_1);

        PdfPCell sumCell6_1 = new PdfPCell();
        sumCell6_1.setBorder(Rectangle.UNDEFINED);
        sumCell6_1.setPhrase(new Paragraph(String.format("客户：%s", head.getString("CusName_")), f10));
        sumCell6_1.setColspan(4);
        table.addCell(sumCell6_1);

        PdfPCell sumCell7_1 = new PdfPCell();
        sumCell7_1.setBorder(Rectangle.UNDEFINED);
        sumCell7_1.setPhrase(new Paragraph(String.format("单号：%s", head.getString("TBNo_")), f10));
        sumCell7_1.setColspan(4);
        table.addCell(sumCell7_1);

        PdfPCell sumCell8_1 = new PdfPCell();
        sumCell8_1.setBorder(Rectangle.UNDEFINED);
        // The date object is inserted with %s, so its text is whatever that object's toString
        // produces.
        sumCell8_1.setPhrase(new Paragraph(String.format("日期：%s", head.getDatetime("AppDate_")), f10));
        sumCell8_1.setColspan(4);
        table.addCell(sumCell8_1);

        PdfPCell sumCell9_1 = new PdfPCell();
        sumCell9_1.setBorder(Rectangle.UNDEFINED);
        sumCell9_1.setPhrase(new Paragraph("请妥善保管购物凭证！多谢惠顾！", f10));
        sumCell9_1.setColspan(4);
        table.addCell(sumCell9_1);

        return table;
    }

    /**
     * Draws the header (Title_, a fixed 退货单 line, then the phone) onto the page's direct content
     * at an absolute position, so it does not push the body down. The constructor's top margin
     * keeps the body clear of it.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f18 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 10, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(1);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute table width. Taking the page width minus both
            // side margins lines the header up with the body.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // A single weight for a single column, so that column takes the whole total width
            // whatever positive number is given.
            table.setWidths(new int[]{20});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(head.getString("Title_"), f18));
            table.addCell(cell);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setPhrase(new Paragraph("退货单", f18));
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setPhrase(new Paragraph("电话：" + head.getString("Tel1_"), f8));
            table.addCell(cell2);

            // The table's top edge is placed 10 units below the page top and its left edge at the
            // left margin; rows are drawn starting from row 0.
            table.writeSelectedRows(0, 7, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            // setWidths can throw iText's checked DocumentException, which onEndPage cannot
            // declare, so any failure is rethrown wrapped in the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
