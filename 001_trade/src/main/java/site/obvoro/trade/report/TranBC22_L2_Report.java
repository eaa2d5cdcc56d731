/*
 * Lays out a sales slip (销售单) PDF on a short 216 by 140 sheet. It reuses the AbstractTranReport
 * hooks: column setup, a totals row, a sign-off footer and a per-page header. The header is chosen
 * by the head row's CorpNo_. Most companies get the full header from output() on every page. For
 * one listed company, only page 1 gets the full header, and later pages get just the page-number
 * line and a smaller top margin. Header, totals and footer all read the template's dataset.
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

import com.itextpdf.text.BadElementException;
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

public class TranBC22_L2_Report extends AbstractTranReport {

    public TranBC22_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(140);
        // The 132 top margin reserves the band that output() fills. The 20 bottom margin leaves
        // space below the body.
        getTemplate().setMarginTop(132f);
        getTemplate().setMarginBottom(20f);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // These eight columns fix the cell order that outputTableSum must match one for one.
        pt.addColumn(new StringColumn("It_", "序", 2));
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("center"));// 品名规格
        pt.addColumn(new NumberColumn("Num_", "数量", 4));
        pt.addColumn(new StringColumn("Unit_", "单位", 3));
        pt.addColumn(new NumberColumn("OriUP_", "单价", 3));
        pt.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        pt.addColumn(new NumberColumn("PackageNum_", "件数", 3));
        pt.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell is reused for every position in the totals row. SumRecord totals Num_ and
        // OriAmount_ over the dataset, and run() must come before either getDouble.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the 序 and 品名规格 columns. The later cells then fall on 数量, 单位, 单价, 金额, 件数
        // and 备注 in that order.
        cell.setColspan(2);
        table.addCell(cell);
        //数量
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // The colspan of 2 left from the label must be reset here, or the quantity total would
        // cover the 单位 column too.
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // After the blank 单位 and 单价 cells, this fifth cell lines up under 金额 and carries the
        // OriAmount_ total.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
    }

    /**
     * @return 输出签字
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // The footer is five columns wide. keepTogether stops it from splitting across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow dataOut = ds.head();

        // 备注
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingTop(4f);
        // FootRemark spans all five columns above the signatures. Its 20-unit bottom padding
        // leaves room to sign.
        cell2.setColspan(5);
        cell2.setPaddingBottom(20f);
        cell2.setPhrase(new Paragraph(dataOut.getString("FootRemark"), getFont10()));
        table.addCell(cell2);

        // 审核
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(4f);
        // The colspan is set to 1 explicitly so each signature label takes one of the five
        // columns.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell);
        // SalesName, PrintUser_ and AppUser_ are read from the same head row as the remark.
        cell.setPhrase(new Paragraph(String.format("业务：%s", dataOut.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", dataOut.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", dataOut.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * The override runs as each page ends. The header therefore follows the current page number
     * and the company code.
     */
    @Override
    // 输出页头
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 字体
            Font font10 = new Font(getChineseFont(), 11.5f, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            // 获取表头栏目数据集
            DataRow head = getTemplate().dataSet().head();
            // 页面核心表 6列
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5f);
            float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(width);
            // The weights 19:7:8:8:13:3 leave the last column narrow for the total-page image.
            table.setWidths(new int[]{19, 7, 8, 8, 13, 3}); // 表格占比

            // The constant is compared first, so a null CorpNo_ counts as unequal instead of
            // throwing.
            if (!"131033".equals(head.getString("CorpNo_")))
                output(writer, document, font10, font8, font18, head, table);
             else {
                // For the listed company, only page 1 gets the full header.
                if (writer.getPageNumber() == 1)
                    output(writer, document, font10, font8, font18, head, table);
                 else {
                    // Later pages get one row: a five-column 第N页 cell and the total-page image,
                    // written 10 units below the page top.
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(Rectangle.UNDEFINED);
                    cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
                    cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
                    cell.setColspan(5);
                    cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", font8));
                    table.addCell(cell);
                    cell = new PdfPCell(Image.getInstance(getTotalPage()));
                    cell.setBorder(Rectangle.UNDEFINED);
                    cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
                    cell.setRight(0f);
                    table.addCell(cell);
                    table.writeSelectedRows(0, 6, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
                }
                // 重设表头高度
                document.setMargins(36f, 36f, 30f, 20f);
            }
        } catch (Exception e) {
            // Checked failures from images and barcodes are wrapped because onEndPage cannot throw
            // them.
            throw new ExceptionConverter(e);
        }
    }

    /**
     * Row by row, cells fill the six columns as follows. The title takes columns 1 to 4 for two
     * rows, with the page number and total image to its right. The barcode then sits in columns 5
     * and 6 beside the title's second row and the HeadRemark row.
     */
    private void output(PdfWriter writer, Document document, Font font10, Font font8, Font font18, DataRow head, PdfPTable table) throws BadElementException {
        // 第一行
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5f);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph("BC22-L2  示例系统  0755-20000000", font8));
        cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        cell.setColspan(6);
        table.addCell(cell);

        // 第二三行
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        // A colspan of 4 plus the two page cells fills exactly the six columns of this row.
        cell.setColspan(4);
        cell.setRowspan(2);
        cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
        cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
        table.addCell(cell);
        cell = new PdfPCell(Image.getInstance(getTotalPage()));
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setRight(0f);
        table.addCell(cell);

        // 条形码
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(2);
        cell.setRowspan(2);
        // 创建图片
        PdfContentByte cb = writer.getDirectContentUnder();
        Barcode128 code128 = new Barcode128();
        // The barcode encodes TBNo_ and is drawn against the under-content canvas with default
        // colours.
        code128.setCode(head.getString("TBNo_"));
        code128.setBarHeight(15);
        Image image128 = code128.createImageWithBarcode(cb, null, null);
        cell.setImage(image128);
        table.addCell(cell);

        // 第四行
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(4);
        // The 12-unit minimum height keeps this row's space even when HeadRemark is empty.
        cell.setMinimumHeight(12f);
        // 表头备注
        cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
        table.addCell(cell);

        // 第五行
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(6);
        cell.setPadding(1f);
        // Negative top padding pulls the settlement line up toward the barcode block.
        cell.setPaddingTop(-6f);
        cell.setPhrase(new Paragraph(String.format("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s",
                head.getString("CusName_"),
                head.getFastDate("TBDate_"),
                head.getString("WHCode_"),
                head.getString("ManageNo_")
        ), font10));
        table.addCell(cell);

        // 第六行
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(6);
        cell.setPadding(1f);
        // Unlike the other header, this line also shows FastMail_ after the phone.
        cell.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s　物流单号：%s",
                head.getString("RecName_"),
                head.getString("Contact_"),
                head.getString("Tel1_"),
                head.getString("FastMail_")
        ), font10));
        table.addCell(cell);

        // 第七行
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(6);
        cell.setPadding(1f);
        cell.setPhrase(new Paragraph(String.format("收货地址：%s",
                head.getString("Address_")
        ), font10));
        table.addCell(cell);

        // 第八行
        cell = new PdfPCell();
        cell.setColspan(6);
        cell.setPadding(1f);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
        table.addCell(cell);

        // 第九行
        cell = new PdfPCell();
        cell.setColspan(6);
        cell.setPadding(1f);
        cell.setBorder(Rectangle.UNDEFINED);
        // PayType is a ninth row that the other header does not have.
        cell.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), font10));
        table.addCell(cell);

        // The range 0 to 10 covers all nine rows built above. They are placed at the left margin,
        // 5 units below the page top.
        table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5, writer.getDirectContent());
    }

}
