/*
 * Builds a PDF shipping-order report on an inherited print template. The constructor fixes the
 * file name, top margin and page size, and initColumns defines ten body columns. outputBody writes
 * the line-item table once per requested copy. Each copy's table ends with the summary rows from
 * outputTableSum, and every copy except the last is followed by a signature footer and a page
 * break. onEndPage draws a fixed header block at the top of each page from the head row of the
 * data set that outputBody stored in the template, so that data set must be set before the first
 * page ends.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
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

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/**
 * Shipping-order layout built on AbstractTranReport, whose inherited getTemplate, getFont10,
 * getChineseFont and getTotalPage supply the template, fonts and total-page image used below.
 */
public class TranOSSalesReport extends AbstractTranReport {

    public TranOSSalesReport(HttpServletResponse backFile) {
        super(backFile);
        // The file name also appears as the page title, because onEndPage reads it back through
        // getTemplate().getFileName().
        getTemplate().setFileName("出货单");
        // The page header is drawn at an absolute position by onEndPage and takes no flow space,
        // so this top margin is what keeps the body table clear of it.
        getTemplate().setMarginTop(133);
        // The 210 by 297 size is the A4 sheet in millimetres, matching the A4 tag printed in the
        // header.
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    /**
     * Ten columns whose relative widths sum to 57; each summary row in outputTableSum spans
     * exactly ten columns, so adding or removing a column here means changing those colspans too.
     * The first argument of each column is the body-record field it prints.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", "序", 2));
        template.addColumn(new StringColumn("OldCode_", "料品编号", 7));
        template.addColumn(new StringColumn("Desc_", "品名", 10));
        template.addColumn(new StringColumn("Spec_", "规格", 11));
        // The embedded newline prints this header on two lines, and the cells are left-aligned
        // rather than centred.
        template.addColumn(new StringColumn("CWCodeAndDefaultCW", "库别\n储位", 5).setAlign("left"));
        template.addColumn(new NumberColumn("num_", "数量", 3));
        template.addColumn(new NumberColumn("ori_up_", "单价", 3));
        template.addColumn(new NumberColumn("ori_amount_", "金额", 4));
        template.addColumn(new StringColumn("StContName_", "仓管员", 4));
        template.addColumn(new StringColumn("remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // ReportNum_ is the number of copies and is re-read from the head row on each pass; a
        // value of zero or less writes no body at all.
        for (int i = 0; i < dataSet.head().getInt("ReportNum_"); i++) {
            // The same data set is stored again for every copy, and outputTableSum and onEndPage
            // read it back from the template rather than taking it as a parameter.
            getTemplate().setDataSet(dataSet);
            // A new table is built for each copy, so the summary rows appended to it next do not
            // pile up across copies.
            PdfPTable tableBody = createBodyTable(getTemplate().getColumns(), dataSet);
            //输出合计、收货人等表身底部信息
            outputTableSum(tableBody);
            //输出单据单据主表的表格
            document.add(tableBody);
            //判断是否需要输出报表页脚、换页
            if (i != (dataSet.head().getInt("ReportNum_") - 1)) {
                // This branch is skipped for the last copy, so the last copy gets neither this
                // footer nor a page break here.
                PdfPTable tablefoot = outputReportFoot(dataSet);
                //报表页脚
                if (tablefoot != null) {
                    document.add(tablefoot);
                }
                // Each break fires onEndPage, so every copy starts on a page carrying the full
                // header.
                document.newPage();
            }

        }
    }

    //输出表身数量、金额信息
    public void outputTableSum(PdfPTable tableBody) {
        // The values read back after run() for num_ and ori_amount_ are printed as the total
        // quantity and total amount.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("num_","ori_amount_");
        sum.run();
        DataRow head = getTemplate().dataSet().head();

        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            // The two patterns print up to four decimal places for quantity and up to two for
            // amount.
            cell.setPhrase(new Paragraph(String.format("总数量：%s   总金额：%s", Utils.formatFloat("0.####", sum.getDouble("num_")), Utils.formatFloat("0.##", sum.getDouble("ori_amount_"))), getFont10()));
            // Spans all ten body columns; the rows that follow are split 4 + 6, which also adds up
            // to the ten columns from initColumns.
            cell.setColspan(10);
            tableBody.addCell(cell);
        }
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(String.format("收货人：%s", head.getString("contact_")), getFont10()));
            tableBody.addCell(cell);
        }

        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setColspan(6);
            cell.setPhrase(new Paragraph(String.format("电话：%s", head.getString("TelMobi_")), getFont10()));
            tableBody.addCell(cell);
        }
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(String.format("物流方式：%s", head.getString("freight_way_")), getFont10()));
            tableBody.addCell(cell);
        }
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setColspan(6);
            // The freight label is printed with no value, leaving a blank to fill in by hand.
            cell.setPhrase(new Paragraph("运费：", getFont10()));
            tableBody.addCell(cell);
        }
    }

    //输出报表页脚
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Twelve columns filled by six cells of colspan 2, so the six signature boxes form exactly
        // one row of equal width.
        PdfPTable table = new PdfPTable(12);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        // Keeping the table together stops the signature row from being split across a page break.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("财务：", getFont10()));
            table.addCell(cell);
        }
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("值班警卫：", getFont10()));
            table.addCell(cell);
        }
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("仓库：", getFont10()));
            table.addCell(cell);
        }
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("核准：", getFont10()));
            table.addCell(cell);
        }
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("CusSalesName_")), getFont10()));
            table.addCell(cell);
        }
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format("制表：%s", head.getString("AppUser_")), getFont10()));
            table.addCell(cell);
        }
        return table;
    }

    //重写报表页面输出事件，输出对应的表头及格式
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // f2_8 has the same size and style as f8; the fonts are rebuilt on every page event
            // from the inherited Chinese base font.
            Font f10 = new Font(super.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f2_8 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f2_16 = new Font(super.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // The four relative widths sum to 49: the title takes the first two columns, the page
            // number the third, and the total-page image the narrow fourth.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // A table written with writeSelectedRows needs an absolute total width, so it is set
            // to the page width minus the template's left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            //表头
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("OS63-A4  示例系统  0000-00000000", f2_8));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(4);
                table.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(2);
                // The leading full-width spaces push the title to the right within its two-column
                // span.
                cell.setPhrase(new Paragraph("　　　　　　　" + (getTemplate().getFileName()), f2_16));
                table.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                cell.setColspan(1);
                // getPageNumber gives the page now ending, so each page shows its own number.
                cell.setPhrase(new Paragraph(String.format("第%d页  ", writer.getPageNumber()) + ",", f8));
                table.addCell(cell);
            }
            //总页数
            {
                Image.getInstance(getTotalPage());
                // The cell is built from the image made from getTotalPage() and sits right after
                // the page-number text.
                PdfPCell cell = new PdfPCell(Image.getInstance(getTotalPage()));
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(1);
                table.addCell(cell);
            }
            //表头2
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                cell.setPaddingBottom(2.0F);
                cell.setRowspan(1);
                // Inserts 25 after the first two characters, e.g. "AB123" becomes "AB25123"; a
                // tb_no_ shorter than two characters throws here, and the catch below rethrows it
                // unchecked.
                String tb_no = String.format("%s25%s", head.getString("tb_no_").substring(0, 2), head.getString("tb_no_").substring(2));
                String cellHead = String.format("ERP客户：%s                         出货单号：%s", head.getString("ERPCode_"), tb_no);
                cell.setPhrase(new Paragraph(cellHead, f10));
                table.addCell(cell);
            }
            {
                // 条形码
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(2);
                // Spans three rows in the right half, so the customer, address and shipping-time
                // lines beside it share vertical space with the barcode.
                cell.setRowspan(3);
                cell.setPaddingTop(-4.0F);
                // The barcode image is built against the under-content layer; the null arguments
                // leave bar and text colours at their defaults.
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // The barcode carries the raw tb_no_, without the 25 inserted into the printed
                // order number above.
                code128.setCode(head.getString("tb_no_"));
                code128.setBarHeight(12.0F);
                Image image = code128.createImageWithBarcode(cb, null, null);
                cell.setImage(image);
                table.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setColspan(4);
                cell.setPadding(1.0F);
                cell.setPaddingBottom(2.0F);
                cell.setPhrase(new Paragraph(String.format("客户代码：%s　　%s", head.getString("cus_code_"), head.getString("cus_name_")), f10));
                table.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(4);
                cell.setPadding(1.0F);
                cell.setPaddingBottom(2.0F);
                cell.setPhrase(new Paragraph(String.format("送货地址：%s", head.getString("Address_")), f10));
                table.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(4);
                cell.setPadding(1.0F);
                cell.setPaddingBottom(2.0F);
                cell.setPhrase(new Paragraph("出货时间：____月____日____时　　业务主张货物送达时间：　　　　　　A：电子通讯　　B：传真　　C：随货发出", f10));
                table.addCell(cell);
            }
            {

                PdfPCell cell = new PdfPCell();
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(4);
                cell.setPadding(1.0F);
                cell.setPaddingBottom(2.0F);
                cell.setPhrase(new Paragraph("首批配货：是囗　否囗　　本期配货：_____个系列；应配店头海报_____张；本期出货已配送_____张；件数：______", f10));
                table.addCell(cell);
            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setColspan(4);
                cell.setPadding(1.0F);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPaddingBottom(2.0F);
                cell.setPhrase(new Paragraph(String.format("推荐商品配货_____个系列_____套，金额_____元　　业务主张捆包箱数：　　　制表时间：%s", head.getString("create_time_")), f10));
                table.addCell(cell);
            }
            // Writes rows 0 through 9 in absolute position, at the left margin and 20 units below
            // the page top, so the header repeats on every page independent of body flow.
            table.writeSelectedRows(0, 10, super.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure, such as a short tb_no_ or
            // a bad image, is rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
