/*
 * Produces a one-transaction sales document as PDF pages. The template's head row feeds a page
 * header and a footer, and its detail rows fill an eight-column body. The constructor sets page
 * size and margins on the shared template before any output. initColumns declares the body
 * columns, and outputTableSum appends a totals row whose colspans must add up to those same
 * columns. outputReportFoot builds the signature block from head fields, and onEndPage, the iText
 * end-of-page hook, draws the header rows at an absolute position near the page top.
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

public class TranBC116_L2_Report extends AbstractTranReport {

    public TranBC116_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(216);// 页面宽度(mm)
        getTemplate().setPageHeight(140);// 页面高度(mm)
        // The header from onEndPage is written from 10 points below the page top downward, so this
        // value decides how much of that area the body leaves free for it.
        getTemplate().setMarginTop(125);// 定义顶边栏到虚线的位置
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // outputTableSum depends on the column order and widths set here: eight columns with
        // relative widths 2, 18, 3, 3, 3, 3, 4 and 8. Adding, removing or moving a column means
        // changing the colspans of the totals row to match.
        template.addColumn(new StringColumn("It_", "序", 2));
        // Desc_ and Spec_ share one body column, so the description and spec together count as a
        // single column in every colspan.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("ListUP_", "统一价", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every totals cell, with only alignment, phrase and colspan
        // changed between addCell calls.
        PdfPCell cell = this.createDataCell();
        // Num_ and OriAmount_ are totalled over the whole template data set before any cell of the
        // row is written.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the sequence and name columns.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // Colspan goes back to 1 here, or every later cell would keep the span of 2 and push the
        // row past eight columns. The label's 2 columns plus 6 single cells make 8.
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blanks under unit and unit price keep the amount total under the amount column.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        // Two trailing blanks fill the list-price and remark columns and complete the row.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns give three rows: a full-width footer remark, one row of five labels, and a
        // full-width customer-signature line.
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        // Asks iText to keep the footer table on one page instead of splitting it.
        tableFoot.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(3);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingBottom(3);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        tableFoot.addCell(cell);

        // A fresh cell drops the colspan of 5 used by the remark, so the five labels take one
        // column each and fill exactly one row.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(8);
        cell.setPaddingBottom(2);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph("备货：", getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell);
        // With colspan 5, the signature label starts its own row after the five labels.
        cell.setColspan(5);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setPhrase(new Paragraph("客户签名：", getFont10()));
        tableFoot.addCell(cell);
        return tableFoot;
    }

    /**
     * Runs once per finished page and rebuilds the same header from the head row each time. Only
     * the page number differs between pages.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 自定义字体
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font fontDate = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontPage = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font20 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // Rowspans shape the layout. Row 0 is the system line. In row 1 the title takes
            // columns 0–1 with rowspan 2, beside the page number and the total-pages image. In row
            // 2 the barcode falls into columns 2–3, because the title still holds 0–1. In row 3
            // the head remark fills columns 0–1 beside the barcode's second row. Rows 4–8 are five
            // full-width lines, nine rows in all.
            PdfPTable table = new PdfPTable(4);// 单元格列数
            table.getDefaultCell().setMinimumHeight(5);
            // The header width is the page width minus the template's left and right margins, so
            // it lines up with the body.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});// 每一列的占比

            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("BC116-L2  " + MyConfig.product().pdfSysName() + " 0000-00000001", fontDate));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font20));
            table.addCell(cell);
            // 显示第几页，共几页
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", fontPage));
            table.addCell(cell);

            // The "of Y" part of the page text comes from getTotalPage() and is placed as an
            // image.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);
            // 条形码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // Encodes TBNo_ as a Code 128 image with bar height 12, built against the
            // under-content layer.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            // 单头备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), fontDate));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // Negative top padding pulls the customer line up toward the remark row above it.
            cell.setPaddingTop(-6);
            String format = "结算客户：%s　日期：%s　仓别：%s　管理编号：%s";
            String description = String.format(format, head.getString("CusName_"), head.getFastDate("TBDate_"),
                    head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(description, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            format = "收货客户：%s　%s　%s　物流单号：%s";
            description = String.format(format, head.getString("RecName_"), head.getString("Contact_"), head.getString("TelMobi_"), head.getString("FastMail_"));
            cell.setPhrase(new Paragraph(description, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            format = "收货地址：%s";
            description = String.format(format, head.getString("Address_"));
            cell.setPhrase(new Paragraph(description, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            format = "订单备注：%s";
            description = String.format(format, head.getString("Remark_"));
            cell.setPhrase(new Paragraph(description, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            format = "付款条件：%s";
            description = String.format(format, head.getString("PayType"));
            cell.setPhrase(new Paragraph(description, font10));
            table.addCell(cell);

            // 写出页眉
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10.0f, writer.getDirectContent());
        } catch (Exception de) {
            // iText page-event methods declare no checked exceptions, so errors from fonts, images
            // or the barcode are rethrown as the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
