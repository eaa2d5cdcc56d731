/*
 * Lays out a retail sales slip as a PDF. initColumns defines seven item columns, and
 * outputTableSum appends a totals row for quantity and amount. outputReportFoot builds a footer
 * remark with sign-off names. onEndPage draws a nine-row heading with a form line, company title,
 * page numbering, a Code 128 barcode of TBNo_ and the customer, delivery and payment details. The
 * header values all come from the data set's head row, and the totals come from its item rows.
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
 * 零售单
 */

public class TranBEReport extends AbstractTranReport {

    public TranBEReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("零售单");
        // The 143-point top margin is larger than the merged report's because this heading has
        // nine rows, drawn from 20 points below the page top.
        this.getTemplate().setMarginTop(143);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Cells in outputTableSum follow this column order; the widths 2, 20, 3, 3, 3, 3, 12 are
        // relative parts of 46.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 12).setAlign("left"));

    }

    @Override
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = this.createDataCell();
        // 汇总行
        SumRecord record = new SumRecord(this.getTemplate().dataSet());
        record.addField(new String[]{"Num_", "OriAmount_", "OriUP_"});
        record.run();
        // One cell object serves the whole row. The label spans the sequence and name columns,
        // then the span drops back to 1 and the alignment to centre for the value cells.
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total sits under Num_, and the unit and unit-price columns then get blank
        // cells.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("Num_")), this.getFont10()));
        table.addCell(cell);
        // Unit_
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
        // OriUP_
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
        // OriAmount_
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("OriAmount_")), this.getFont10()));
        table.addCell(cell);
        // Remark_
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal columns at full width; keep-together asks iText not to split the remark and
        // sign-off rows across pages.
        PdfPTable footTable = new PdfPTable(5);
        footTable.setWidthPercentage(100);
        footTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        footTable.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);


        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        // The remark spans all five columns as its own row. The 6-point top padding and the
        // missing border stay on the shared cell, so the sign-off cells that follow keep them too.
        cell.setPaddingTop(6F);
        cell.setColspan(5);
        footTable.addCell(cell);

        cell.setColspan(1);
        // With the span back at 1, the five labels fill exactly one row: review and warehouse with
        // no value, then sales person, printer and preparer, the last two both read from AppUser_.
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        footTable.addCell(cell);

        cell.setPhrase(new Paragraph("仓管：", this.getFont10()));
        footTable.addCell(cell);


        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName_")), this.getFont10()));
        footTable.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("AppUser_")), this.getFont10()));
        footTable.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        footTable.addCell(cell);

        return footTable;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // 输出表头行
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            float width = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
            table.setTotalWidth(width);
            // Widths are 19:15:13:2 over the page width inside the margins; iText places cells by
            // their spans, which gives nine rows in all.
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell;


            // 第一行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The top row spans all four columns and is right-aligned, holding a fixed form code,
            // the product's PDF system name from MyConfig and fixed text.
            cell.setPhrase(new Paragraph("BE01-A4" + "  " + MyConfig.product().pdfSysName() + " " + "0755-00000000", font8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 第二 ,第三行 公司名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // Company name plus file name fills columns 0-1 over rows 1 and 2. That pushes the
            // page numbering into columns 2-3 of row 1 and the barcode into columns 2-3 of rows 2
            // and 3.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            table.addCell(cell);


            // 右边 第几页
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell);


            // 右边 总计页数
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 第三行,第四行 打印条形码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The barcode image is built against the under-content canvas from TBNo_ as Code 128
            // with an 11-point bar height; the null colour arguments leave iText's defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11f);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            table.addCell(cell);


            // 第五行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The company and barcode spans already occupy the other columns, so this remark lands
            // in columns 0-1 of row 3. It keeps a 12-point minimum height even when HeadRemark is
            // empty.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            table.addCell(cell);

            // 第六行 结算单位
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            // The settlement line and the logistics number below share row 4, two columns each.
            String line6 = String.format("结算单位：%s  日期：%s  仓别：%s   管理编号：%s",
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(line6, font10));
            table.addCell(cell);

            // 第七行 物流单号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("物流单号：%s", head.getString("FastMail_")), font10));
            table.addCell(cell);

            // 第八行 收货客户
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // From here every cell spans four columns, so customer, address, remark and payment
            // terms each take a full row, rows 5 through 8.
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("收货客户：%s %s %s", head.getString("RecName_"), head.getString("Contact_"),
                    head.getString("Tel1_")), font10));
            table.addCell(cell);

            // 第九行 收货地址
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), font10));
            table.addCell(cell);


            // 第十行 备注说明
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            table.addCell(cell);


            // 付款条件
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            String PayType = String.format("付款条件：%s", head.getString("PayType"));
            cell.setPhrase(new Paragraph(PayType, font10));
            table.addCell(cell);


            // 真正的输出
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Failures, for instance from the barcode or the total-page image, are rethrown
            // unchecked because this override declares no checked exceptions.
            throw new ExceptionConverter(de);
        }


    }


}
