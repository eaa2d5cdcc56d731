/*
 * Builds the PDF layout of an outgoing-stock notice (出仓通知单) on top of AbstractTranReport. The
 * constructor fixes the sheet size and a deep top margin. initColumns declares the detail columns.
 * onEndPage paints a header table at absolute coordinates inside that reserved band on every page.
 * outputTableSum appends a totals row whose only figure is the Num_ total, and outputReportFoot
 * returns a sign-off strip. Header, totals and footer all read the template's dataset: its head
 * row supplies document fields and its records feed the totals.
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

public class TranBC22_L1_Report extends AbstractTranReport {

    public TranBC22_L1_Report(HttpServletResponse response) {
        super(response);
        // 标题名
        getTemplate().setFileName("出仓通知单");
        // 纸张类型
        getTemplate().setPageWidth(210);
        // The sheet is 210 by 279. The 115 top margin set next keeps body rows clear of the header
        // that onEndPage draws into the top of each page.
        getTemplate().setPageHeight(279);
        // 表头
        getTemplate().setMarginTop(115f);
    }

    /**
     * Addition order sets the order of cells in each detail row. The ComplexColumn prints Desc_
     * and Spec_ together under one heading.
     */
    @Override
    public void initColumns(PrintTemplate pt) {
        // 固定列
        pt.addColumn(new StringColumn("It_", "序", 2));
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 15).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", "数量", 3));
        pt.addColumn(new StringColumn("Unit_", "单位", 3));
        pt.addColumn(new NumberColumn("Stock_", "总库存", 3));
        pt.addColumn(new NumberColumn("Num1_", "件数", 3));
        pt.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * The override runs as each page ends, so the header is rebuilt per page with that page's
     * number. Its fields come from the dataset's head row every time.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8b = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // 页面核心表
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // writeSelectedRows places the table absolutely and needs a total width, so the width
            // is the page width minus the template's left and right margins.
            float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(width);
            // The 19:15:11:2 weights leave a narrow last column for the image from getTotalPage(),
            // next to the 第N页 text.
            table.setWidths(new int[]{19, 15, 11, 2});
            // 第一行
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The right-aligned top line joins the report code with the configured PDF system
            // name.
            cell.setPhrase(new Paragraph("BC22-L1  " + MyConfig.product().pdfSysName() + " 0755-20000000", font8b));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 第二三行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title is the company name with the file name appended. For example, a CorpName_
            // of 甲公司 gives 甲公司出仓通知单.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell);
            // The page-number phrase ends in a comma, and this cell holds the image wrapped from
            // getTotalPage(). The two sit side by side on one line.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0f);
            table.addCell(cell);

            // 条形码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(4);
            // 创建图片
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(14f);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            cell.setPaddingRight(20f);
            table.addCell(cell);

            // 第四行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            // This row has no text. Its 12-unit minimum height only spaces the header.
            cell.setMinimumHeight(12f);
            cell.setPhrase(new Paragraph("", font8));
            table.addCell(cell);

            // 第五行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            // A 15-unit top padding pushes the customer lines below the title and barcode block.
            cell.setPaddingTop(15f);
            cell.setPhrase(new Paragraph(String.format("结算单位：%s      日期：%s      仓别：%s      管理编号：%s  ",
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_")
            ), font10));
            table.addCell(cell);

            // 第六行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s",
                    head.getString("RecName_"),
                    head.getString("Contact_"),
                    head.getString("Tel1_")
            ), font10));
            table.addCell(cell);

            // 第七行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("客户地址：%s",
                    head.getString("Address_")
            ), font10));
            table.addCell(cell);

            // 第八行
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            // After this last row, writeSelectedRows outputs rows 0 to 9 with their top-left at
            // the left margin, 3 units below the page top.
            table.addCell(cell);

            // 这里table写进document
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 3, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so image and barcode failures are
            // rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reconfigured and added again for each position. SumRecord must run()
        // before getDouble reads a total.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        //数量
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // The quantity total is formatted with the #.## pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // The colspan of 2 left from the label cell must be reset, or the total would stretch
        // across two columns.
        cell.setColspan(1);
        table.addCell(cell);
        // The cells after the quantity total stay blank because no other total is shown.
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(""));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
    }

    /**
     * @return 输出签字处
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five equal cells form one signature line across the full width. keepTogether keeps the
        // strip from being split across a page break.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // The printed names come from the head row: SalesName, PrintUser_ and AppUser_.
        DataRow dataOut = ds.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5f);
        // 审核 and 备货 carry only labels, so those places are signed by hand.
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务：%s", dataOut.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", dataOut.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", dataOut.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

}
