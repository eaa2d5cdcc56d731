/*
 * Produces an A4 purchase-order PDF by overriding hooks of AbstractTranReport. The constructor
 * sets the template's file name and page geometry, and initColumns fixes the eight detail columns.
 * outputTableSum appends a totals row aligned to those columns, and outputReportFoot returns a
 * block with the supply terms and the signatures. onEndPage draws the page header at fixed
 * coordinates inside the top margin. The header and the totals both read the template's data set:
 * its head row supplies supplier, dates, order number and creator, and its detail rows supply the
 * quantities and amounts.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

/**
 * 订购单（A4）打印报表
 */
public class TranReportDA20_A4 extends AbstractTranReport {

    public TranReportDA20_A4(HttpServletResponse response) {
        super(response);
        // 设置模板属性
        getTemplate().setFileName("订购单");
        // The 120-point top margin keeps the detail table clear of the header that onEndPage
        // writes 20 points below the page top, so a taller header needs a larger margin.
        getTemplate().setMarginTop(120f);
        // 210 by 297 matches the A4 size in millimetres.
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate ptl) {
        // Column order matters: outputTableSum emits its cells positionally, so adding, removing
        // or reordering columns here means changing the totals row to match.
        ptl.addColumn(new StringColumn("It_", "序", 2));
        ptl.addColumn(new StringColumn("Desc_", "产品", 10));
        ptl.addColumn(new StringColumn("Spec_", "规格", 8));
        ptl.addColumn(new StringColumn("Unit_", "单位", 3));
        ptl.addColumn(new NumberColumn("Num_", "数量", 3));
        ptl.addColumn(new NumberColumn("OriUP_", "单价", 3));
        ptl.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        ptl.addColumn(new StringColumn("Remark_", "备注", 8));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for every total cell. This relies on iText's addCell copying
        // the cell, so later phrase, colspan and alignment changes do not alter cells already
        // added.
        PdfPCell cell = this.createDataCell();
        // Sums Num_ and OriAmount_ over all detail rows of the template's data set.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        String amount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("汇总（不含税）：", getFont10()));
        // The label spans the first three columns (序, 产品, 规格). With one cell each for unit,
        // quantity, unit price, amount and remark, the row fills 3+1+1+1+1+1 = 8 columns.
        cell.setColspan(3);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        // Colspan must go back to 1 here, or every following cell would also span three columns
        // and overflow the row.
        cell.setColspan(1);
        table.addCell(cell);
        // Centre alignment stays set for the remaining four cells.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(amount, getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        Font f12 = new Font(getChineseFont(), 12, Font.NORMAL);
        // Three columns: the terms cell spans all three, then the creator, confirmation and
        // approval signatures take one column each.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        table.setKeepTogether(true); // 表格不拆分跨页
        DataRow headIn = ds.head();

        PdfPCell bc1 = new PdfPCell();
        bc1.setHorizontalAlignment(Element.ALIGN_TOP);
        bc1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        bc1.setPaddingTop(8f);
        bc1.setPaddingBottom(2f);
        bc1.setColspan(3);
        String str = "一.供应商接单后，结合工厂实际情况进行确认交期，并在6小时内将本单签回，否则视为生效。\n"
                + "二.交期：供应商须依本单之交期或本公司采购部以电话或书面调整之交期准时交货，若有延误请提前知会我司采购人员。\n三.按照图面尺寸公差，材质，处理方式进行交货。\n"
                + "四.包装：必须注明我司产品名称，编号，数量进行交货。\n"
                + "五.不良品处理：\n                 1.经检验后的不良品，供应商应于5日内取回，逾期本公司对该产品概不负责；\n"
                + "                 2.若我司因生产急用而作全检或重新加工者，所产生的费用从供应商货款中扣除。";
        bc1.setPhrase(new Paragraph(str, f12));
        table.addCell(bc1);

        // The reused cell drops its colspan and border so the three signature fields sit side by
        // side without lines.
        bc1.setColspan(1);
        bc1.setBorder(PdfPCell.UNDEFINED);
        // The creator comes from the AppUser_ field of the data set's head row.
        bc1.setPhrase(new Paragraph(String.format("制单：%s", headIn.getString("AppUser_")), f12));
        table.addCell(bc1);

        bc1.setPhrase(new Paragraph("确定：", f12));
        table.addCell(bc1);

        bc1.setPhrase(new Paragraph("审核：", f12));
        table.addCell(bc1);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // 页眉
        try {
            /* 设置表样式 */
            Font f12 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_ = new Font(getChineseFont(), 8, Font.NORMAL);
            Font title = new Font(getChineseFont(), 16, Font.NORMAL);
            Font MyEnglish = new Font(getChineseFont(), 13, Font.NORMAL);
            // This is the same data set the totals row sums, here read for its head row.
            DataRow headIn = this.getTemplate().dataSet().head();

            // Four relative widths of 19:18:10:2. Titles take the two wide columns, the page
            // number the third, and the total-page image the narrow fourth.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5); // 最小行高
            // writeSelectedRows places the table absolutely, so a total width is required; it is
            // set to the page width minus both margins. The rows are drawn with their left edge at
            // the left margin and their top 20 points below the page top.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight()); // 撑满打印纸
            table.setWidths(new int[] {19, 18, 10, 2});

            PdfPCell bc1 = new PdfPCell();
            bc1.setBorder(PdfPCell.UNDEFINED);
            bc1.setPhrase(new Paragraph("DA01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_));
            bc1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            bc1.setColspan(4);
            table.addCell(bc1);

            bc1 = new PdfPCell();
            bc1.setBorder(PdfPCell.UNDEFINED);
            bc1.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Spanning two columns and two rows, this title shares its rows with the page-number
            // cells and then the barcode. That pushes the barcode into columns three and four, and
            // the English name onto the next row under the title.
            bc1.setColspan(2);
            bc1.setRowspan(2);
            bc1.setPaddingLeft(80);
            bc1.setPhrase(new Paragraph("示例公司" + this.getTemplate().getFileName(), title));
            table.addCell(bc1);

            bc1 = new PdfPCell();
            bc1.setBorder(PdfPCell.UNDEFINED);
            bc1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            bc1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The text ends with a comma so that the total-page image in the next column reads as
            // its continuation.
            bc1.setPhrase(new Paragraph(String.format("第%s页  ,", writer.getPageNumber()), f8));
            table.addCell(bc1);

            PdfPCell bc2 = new PdfPCell(Image.getInstance(getTotalPage()));// 利用getTotalPage方法获取总页数
            bc2.setBorder(PdfPCell.UNDEFINED);
            bc2.setRight(0f);
            table.addCell(bc2);

            // 图形条码
            PdfPCell barCodeCell = new PdfPCell();
            barCodeCell.setBorder(PdfPCell.UNDEFINED);
            barCodeCell.setColspan(2);
            barCodeCell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The order number TBNo_ from the head row is encoded as a Code 128 barcode 12 points
            // high. The null colour arguments leave iText's default colours in place.
            code128.setCode(headIn.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image barCodeImage = code128.createImageWithBarcode(cb, null, null);
            barCodeCell.setImage(barCodeImage);
            table.addCell(barCodeCell);

            bc1 = new PdfPCell();
            bc1.setBorder(PdfPCell.UNDEFINED);
            bc1.setHorizontalAlignment(Element.ALIGN_CENTER);
            bc1.setColspan(2);
            bc1.setPaddingLeft(80);
            bc1.setPhrase(new Paragraph("EXAMPLE COMPANY\n" + "示例地址1号",
                    MyEnglish));
            table.addCell(bc1);

            // 联系方式
            bc1 = new PdfPCell();
            bc1.setBorder(PdfPCell.UNDEFINED);
            bc1.setHorizontalAlignment(Element.ALIGN_TOP);
            bc1.setColspan(4);
            bc1.setPadding(1f); // 内边距
            bc1.setPaddingTop(4f); // 行顶高
            String telphone =
                    "TEL：10000000000." + "  0000000  　　FAX：0000000　　　　　 E-MAIL：contact@mail.example ";
            bc1.setPhrase(new Paragraph(telphone, f12));
            table.addCell(bc1);

            // 表头-供货商等信息
            bc1 = new PdfPCell();
            bc1.setBorder(PdfPCell.UNDEFINED);
            bc1.setHorizontalAlignment(Element.ALIGN_TOP);
            bc1.setColspan(4);
            bc1.setPadding(1f); // 内边距
            bc1.setPaddingTop(4f); // 行顶高
            String headstr = "供应商：%s 　　　　单据日期： %s 　　　　　　　　　　交期： %s";
            // Fills the supplier name, document date and delivery date from the head row.
            headstr = String.format(headstr, headIn.getString("RecName_"), headIn.getFastDate("TBDate_"),
                    headIn.getFastDate("ReceiveDate_"));
            bc1.setPhrase(new Paragraph(headstr, f12));
            table.addCell(bc1);

            // 写合并单元格到文档
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft()// 页面左边宽度
                    , document.getPageSize().getHeight() - 20, // 距页顶20
                    writer.getDirectContent());
        } catch (

        Exception e) {
            // onEndPage cannot declare checked exceptions, so failures from image loading or table
            // writing are rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}
