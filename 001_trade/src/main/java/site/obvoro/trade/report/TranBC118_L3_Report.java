/*
 * Produces a short-page sales document as PDF with a seven-column body, a two-cell footer and a
 * page header that depends on the page number. The constructor sets page size and margins on the
 * shared template. initColumns fixes the column layout, and outputTableSum uses colspans that must
 * match it. onEndPage draws the full header with title, barcode, customer and remark only on page
 * 1, and only the page counter on later pages. It then resets the document margins so that pages
 * after the first reserve less space at the top.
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

import site.obvoro.common.core.AbstractTranReport;

public class TranBC118_L3_Report extends AbstractTranReport {

    public TranBC118_L3_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setPageWidth(216);// 页面宽度(mm) 8.5寸
        getTemplate().setPageHeight(93);// 页面高度(mm)
        getTemplate().setMarginTop(97);// 定义顶边栏到虚线的位置
        getTemplate().setMarginBottom(10);
        // The same left and right margins are subtracted from the page width in onEndPage so the
        // header matches the body width.
        getTemplate().setMarginLeft(15);
        getTemplate().setMarginRight(15);
        getTemplate().setFileName("销售单");
    }

    // 初始化数据列
    @Override
    public void initColumns(PrintTemplate template) {
        // There are seven columns with relative widths 2, 20, 3, 4, 3, 4 and 10. Quantity comes
        // after unit here, which is why the totals row groups its label differently.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    // 生成表格合计行
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans sequence, name and unit, so the quantity total lands under the quantity
        // column. Its 3 columns plus 4 single cells make 7.
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blank under unit price.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blank under remark, completing the seven columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    // 生成报表页脚
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Two columns hold one row: the company phone line and the salesperson.
        PdfPTable tableFoot = new PdfPTable(2);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph("公司电话：0000-00000002", getFont10()));

        tableFoot.addCell(cell);

        // The same cell is reused, so it keeps the alignment and border set above.
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        tableFoot.addCell(cell);
        return tableFoot;
    }

    /**
     * Runs once per finished page. Page 1 gets the whole header and later pages only the counter.
     * Failures are rethrown unchecked because the hook cannot throw checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 自定义字体
            Font font10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            Font fontPage = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font20 = new Font(this.getChineseFont(), 20, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // The column widths match the other sales header, 19:15:13:2. On later pages only the
            // last, narrow column holds the total-pages image.
            PdfPTable table = new PdfPTable(4);// 单元格列数
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});// 每一列的占比

            PdfPCell cell = null;
            if (writer.getPageNumber() == 1) {
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setColspan(2);
                cell.setRowspan(2);
                cell.setMinimumHeight(20);
                cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font20));
                table.addCell(cell);

                // 显示第几页，共几页
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", fontPage));
                table.addCell(cell);

                cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setRight(0);
                table.addCell(cell);

                // The title still occupies columns 0–1, so the barcode goes to columns 2–3. Its
                // rowspan of 2 sends the customer and date cell to columns 0–1 of the next row.
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                cell.setRowspan(2);
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(12);
                Image image = code128.createImageWithBarcode(cb, null, null);
                cell.setImage(image);
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format("客户：%s　　日期：%s", head.getString("CusName_"), head.getFastDate("TBDate_")), font10));
                table.addCell(cell);

                // The full-width order remark is the fourth and last row of the first-page header.
                cell = new PdfPCell();
                cell.setColspan(4);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("订单备注：%s", head.getString("Remark_")
                ), font10));
                table.addCell(cell);

                // 写出首页页眉
                table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                        writer.getDirectContent());
            } else {
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // Spanning three columns with right alignment puts the page text against the
                // total-pages image in the last column.
                cell.setColspan(3);
                cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", fontPage));
                table.addCell(cell);

                cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setRight(0);
                table.addCell(cell);

                // 后续页只写出页码
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7,
                        writer.getDirectContent());
            }
            // iText applies these margins when the next page starts. Every page after the first
            // therefore gets a 20-point top margin, with room only for the page-counter line,
            // instead of the space reserved for the first-page header.
            document.setMargins(15, 15, 20, 10);
        } catch (Exception de) {
            // Errors from fonts, images or the barcode leave as the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
