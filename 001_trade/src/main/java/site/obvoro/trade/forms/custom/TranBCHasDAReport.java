/*
 * Lays out a printable PDF sales document with iText on top of AbstractTranReport. The constructor
 * fixes the file name, page size and top margin. initColumns declares the body columns,
 * outputTableSum appends a totals row, and outputReportFoot builds the remark and sign-off block.
 * onEndPage draws a header table on every page, with the company title, page counter, a Code 128
 * barcode of the document number and the customer, delivery and payment lines. Every part reads
 * document-level values from the head row of the template's data set.
 */
package site.obvoro.trade.forms.custom;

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

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBCHasDAReport extends AbstractTranReport {

    /**
     * The file name set here is reused in onEndPage as the title suffix after the company name.
     * The large top margin keeps body rows below the header, which onEndPage draws starting 20
     * units under the page top.
     */
    public TranBCHasDAReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(142);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order matters to outputTableSum: its four-column label covers 序 through 品名规格, so
        // the quantity total lands under 数量 and the amount total under 金额.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("CusPurNo_", "采购单号", 6));
        template.addColumn(new StringColumn("CusPurIt_", "采序", 3));
        // A single column heading shows both Desc_ and Spec_, left-aligned rather than centred
        // like most other columns.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 14).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("ListUP_", "统一价", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is refilled and re-added for every slot. Its alignment carries over
        // until it is changed, so the blank cells after the quantity total stay centred.
        PdfPCell cell = createDataCell();

        // run() computes the Num_ and OriAmount_ totals over the template's data set; the
        // getDouble calls below read them.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The #.## pattern keeps at most two decimals and drops trailing zeros, so a quantity
        // total of 12.50 prints as 12.5 and 30.00 prints as 30.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks iText not to split the footer block across a page break.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        // 单据备注行
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(2);
        // With a colspan of 5, the document remark fills a whole row by itself. The five
        // single-column cells that follow then form the sign-off row beneath it.
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        // A fresh cell is needed because the remark cell spans five columns. The top padding of 20
        // leaves room for handwriting above the labels.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(20);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        // 审核 and 备货 carry no data; they are bare labels for manual sign-off. The three cells after
        // them print the sales person, the printing user and the document creator from the head
        // row.
        cell.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell);
        // 业务员
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        // 打印员
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        // 制单人
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot throw checked exceptions, so any failure while building images or the
        // table is rethrown wrapped in iText's unchecked ExceptionConverter.
        try {
            // 字体
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            // Despite its name, the title font is 16 pt.
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table at absolute coordinates, which needs an explicit
            // total width. Here that width is the page width minus the left and right margins,
            // split 15:15:15:15:2.5 across the columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new float[]{15f, 15f, 15f, 15f, 2.5f});
            PdfPCell cell = new PdfPCell();

            // 单据编号
            cell.setBorder(PdfPCell.UNDEFINED);
            // The top row spans all five columns, right-aligned in 8 pt. It shows a fixed code
            // string with the configured product system name inserted in the middle.
            cell.setPhrase(new Paragraph("BC_DA01-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(5);
            table.addCell(cell);

            // 抬头
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(3);
            cell.setRowspan(2);
            // The title joins the company name from the head row with the template file name, e.g.
            // a company name followed by 销售单.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 页次
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);

            // 总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 条码
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(3);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // TBNo_ is encoded as Code 128. Passing null for both colours makes iText draw the
            // bars and text in its default colour.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(3);
            // The minimum height keeps this row visible even when HeadRemark is empty.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            // 结算客户
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(5);
            cell.setPadding(1);
            String text = String.format("结算客户：%s  日期：%s 仓别：%s 管理编号：%s 物流单号：%s", head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"), head.getString("FastMail_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 收货客户 收货电话
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(5);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("收货客户：%s %s %s", head.getString("RecName_"), head.getString("Contact_"), head.getString("TelMobi_")), f10));
            table.addCell(cell);

            // 收货地址
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(5);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
            table.addCell(cell);

            // 单据备注
            cell = new PdfPCell();
            cell.setColspan(5);
            cell.setPadding(1);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell);

            // 付款条件
            cell = new PdfPCell();
            cell.setColspan(5);
            cell.setPadding(1);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), f10));
            table.addCell(cell);

            // Rows from index 0 up to, but not including, 10 are written at the left margin, 20
            // units below the page top, onto the page's direct content.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
