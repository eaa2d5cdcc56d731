/*
 * Produces a retail sale receipt PDF on paper 58 wide, with the same structure as the return
 * receipt. It defines item columns, adds no sum row to the table, builds a footer of payment
 * figures and order details from the head record, and has onEndPage draw the header at a fixed
 * position. The footer adds a member points line. The header has only title and phone rows, so the
 * top margin is 50 rather than 60.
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

public class PrintBEReceiptReport extends AbstractTranReport {

    /**
     * A top margin of 50 leaves room for the two header rows that onEndPage draws above the body.
     * Page height 150 and width 58 are in the template's units.
     */
    public PrintBEReceiptReport(HttpServletResponse resp) {
        super(resp);
        // 周边
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        // 顶边距
        getTemplate().setMarginTop(50);
        // 文件名
        getTemplate().setFileName("零售小票");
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
        // OriAmount is declared as a StringColumn while quantity and price are NumberColumns, so
        // the amount goes through string-column output rather than number-column output. Keys must
        // match detail row fields exactly as written.
        template.addColumn(new StringColumn("Desc_", "品名", 15));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OirUP_", "售价", 4));
        template.addColumn(new StringColumn("OriAmount", "金额", 4));
    }

    /**
     * Left empty so the item table gets no total row; totals come from head fields in
     * outputReportFoot.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Every cell spans all four columns, so each text line is one full row. Lines print in the
     * order added, between two dashed separator rows.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

        Font f10 = new Font(getChineseFont(), 9, Font.NORMAL);

        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100F);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        // 第一条横线
        PdfPCell col1 = new PdfPCell();
        col1.setHorizontalAlignment(Element.ALIGN_TOP);
        col1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        col1.setBorder(Rectangle.UNDEFINED);
        col1.setPaddingTop(1f);
        col1.setPhrase(new Paragraph("-----------------------------------", f10));
        col1.setColspan(4);
        table.addCell(col1);
        // 总数量
        PdfPCell col2 = new PdfPCell();
        col2.setHorizontalAlignment(Element.ALIGN_TOP);
        col2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        col2.setBorder(Rectangle.UNDEFINED);
        col2.setPaddingTop(1f);
        // getDouble's result goes through %s and Double.toString: a head TNum of 5 prints as
        // 总数量：5.0.
        col2.setPhrase(
                new Paragraph(String.format("总数量：%s", head.getDouble("TNum")), f10));
        col2.setColspan(4);
        table.addCell(col2);
        // 总金额
        PdfPCell col3 = new PdfPCell();
        col3.setBorder(Rectangle.UNDEFINED);
        col3.setPhrase(new Paragraph(String.format("总金额：%s", head.getDouble("TOriAmount_")), f10));
        col3.setColspan(4);
        table.addCell(col3);
        // 付款金额
        PdfPCell col4 = new PdfPCell();
        col4.setBorder(Rectangle.UNDEFINED);
        // Here PayAmount_ is labelled as the amount paid, while the return receipt shows the same
        // field as the refund amount.
        col4.setPhrase(new Paragraph(String.format("付款金额：%s", head.getDouble("PayAmount_")), f10));
        col4.setColspan(4);
        table.addCell(col4);
        // 找零金额
        PdfPCell col5 = new PdfPCell();
        col5.setBorder(Rectangle.UNDEFINED);
        col5.setPhrase(new Paragraph(String.format("找零金额：%s", head.getDouble("GiveAmount_")), f10));
        col5.setColspan(4);
        table.addCell(col5);
        // 累计余额
        PdfPCell col6 = new PdfPCell();
        col6.setBorder(Rectangle.UNDEFINED);
        col6.setPhrase(new Paragraph(String.format("累计余额：%s", head.getDouble("CusBookAmount_")), f10));
        col6.setColspan(4);
        table.addCell(col6);
        // 会员积分
        PdfPCell col6_0 = new PdfPCell();
        col6_0.setBorder(Rectangle.UNDEFINED);
        // Member points use the same %s formatting, so a DoValues_ of 2 prints as 2.0.
        col6_0.setPhrase(
                new Paragraph(String.format("会员积分：%s", head.getDouble("DoValues_")), f10));
        col6_0.setColspan(4);
        table.addCell(col6_0);

        // 第二条横线
        PdfPCell col7 = new PdfPCell();
        col7.setBorder(Rectangle.UNDEFINED);
        col7.setPhrase(new Paragraph("-----------------------------------", f10));
        col7.setColspan(4);
        table.addCell(col7);
        // 客户
        PdfPCell col8 = new PdfPCell();
        col8.setBorder(Rectangle.UNDEFINED);
        col8.setPhrase(new Paragraph(String.format("客户：%s", head.getString("CusName_")), f10));
        col8.setColspan(4);
        table.addCell(col8);
        // 单号
        PdfPCell col9 = new PdfPCell();
        col9.setBorder(Rectangle.UNDEFINED);
        col9.setPhrase(new Paragraph(String.format("单号：%s", head.getString("TBNo_")), f10));
        col9.setColspan(4);
        table.addCell(col9);
        // 时间
        PdfPCell col10 = new PdfPCell();
        col10.setBorder(Rectangle.UNDEFINED);
        // The date object is printed with %s, so the text is its toString output.
        col10.setPhrase(new Paragraph(String.format("日期：%s", head.getDatetime("AppDate_")), f10));
        col10.setColspan(4);
        table.addCell(col10);
        // 温馨提示
        PdfPCell col11 = new PdfPCell();
        col11.setBorder(Rectangle.UNDEFINED);
        col11.setPhrase(new Paragraph("请妥善保管购物凭证！多谢惠顾！", f10));
        col11.setColspan(4);
        table.addCell(col11);

        return table;
    }

    /**
     * Draws only the Title_ row and the phone row on the direct content. With a 50 top margin, the
     * body begins below them.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f18 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 10, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(1);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute width; the page width minus both side margins
            // makes the header match the body width.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{20});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(head.getString("Title_"), f18));
            table.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setPhrase(new Paragraph("电话：" + head.getString("Tel1_"), f8));
            table.addCell(cell2);

            // Rows 0 and 1 are written, with the table's top edge 10 units below the page top and
            // its left edge at the left margin.
            table.writeSelectedRows(0, 2, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            // setWidths can throw iText's checked DocumentException, which onEndPage cannot
            // declare, so any failure is rethrown wrapped in ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}
