/*
 * Prints a purchase return slip on a small 216 by 139 page with a leaner layout. It has seven
 * detail columns without the part code, a totals row under them, and a single borderless row of
 * five signer labels as the foot, while onEndPage draws the header. The header and foot read the
 * head row of the DataSet, and the totals are summed over its detail rows. The header title joins
 * the supplier name with the template's file name.
 */
package site.obvoro.trade.forms.export;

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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBGReport_BG10_L2 extends AbstractTranReport {

    /**
     * The top margin of 110 keeps the body below the header that onEndPage writes starting 30
     * units under the page top.
     */
    public TranBGReport_BG10_L2(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("进货退回单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(110);
    }

    public void initColumns(PrintTemplate column) {
        // Seven columns; outputTableSum must produce cells whose colspans add up to seven in this
        // same order.
        column.addColumn(new StringColumn("It_", "序", 2));
        column.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        column.addColumn(new NumberColumn("Num_", "数量", 3));
        column.addColumn(new StringColumn("Unit_", "单位", 3));
        column.addColumn(new NumberColumn("OriUP_", "单价", 3));
        column.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        column.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = this.createDataCell();

        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        // Both totals are formatted with #.## before any cell is built, so the row layout below
        // only places the two ready strings.
        String metTotal = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String qtyTotal = Utils.formatFloat("#.##", sum.getDouble("Num_"));

        // 汇总
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // Colspan 2 covers 序 and 品名规格, so the quantity total falls under 数量; the spans 2+1+1+1+1+1
        // give seven columns.
        cell.setColspan(2);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(qtyTotal, getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // Two blank cells go under 单位 and 单价, then the amount under 金额, and a final blank under
        // 备注.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(metTotal, getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    public PdfPTable outputReportFoot(DataSet dataSet) {
        // With no widths set, the five columns share the width equally in one row; 审核 and 仓管 stay
        // blank for handwriting, while the other three print names from the head row.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);// 一页遍排版完成
        DataRow head = dataSet.head();
        // The single cell is reused, so its padding, alignment and missing border apply to all
        // five labels.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(8);
        cell.setPaddingBottom(2);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            // This 16-point font is used only for the title.
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The widths 19:15:13:2 make 49 parts; the narrow last column holds the total-page
            // image.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title spans columns 0 and 1 over rows 0 and 1, so the form-code cell fills
            // columns 2 and 3 of row 0, and the page-number cells fill them in row 1.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("SupName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setPaddingTop(0);
            cell.setBorder(Rectangle.UNDEFINED);
            // The form-code line includes the system name returned by
            // MyConfig.product().pdfSysName().
            cell.setPhrase(new Paragraph("BG10-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);

            PdfPCell cellNo = new PdfPCell(Image.getInstance(getTotalPage()));
            cellNo.setBorder(Rectangle.UNDEFINED);
            cellNo.setRight(0.0f);
            table.addCell(cellNo);

            // This cell is added twice: first with the head summary in columns 0 and 1 of row 2,
            // then, with only its phrase changed, with the logistics number in columns 2 and 3.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(2);

            String text = String.format("结算单位：%s　日期：%s　仓别：%s　管理编号：%s",
                    head.getString("SupName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_")
            );
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(String.format("物流单号：%s",
                            head.getString("FastMail_")),
                    f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(2);

            cell.setPhrase(new Paragraph(String.format(
                            "发货供应商：%s　%s　%s",
                            head.getString("RecName_"),
                            head.getString("ConTact_"),
                            head.getString("Tel1_")),
                    f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(2);
            cell.setPhrase(new Paragraph(String.format("供应商地址：%s",
                            head.getString("Address_")),
                    f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(2);
            cell.setBorder(Rectangle.UNDEFINED);

            cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell);

            // Six rows exist (0 to 5), all within the bound of 10; the table is drawn at the left
            // margin with its top 30 below the page top.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 30, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
