/*
 * Builds a PDF sales-delivery bill whose table body comes from the template's data set and whose
 * header is drawn on every page. The constructor fixes the page size and margins, and initColumns
 * defines the eleven body columns. outputTableSum and outputReportFoot are overrides of
 * AbstractTranReport that add a totals row and a sign-off footer. onEndPage draws the header table
 * at a fixed position near the page top. The header, the totals and the footer all read the same
 * data set: the header and footer use its head row, and the totals use its detail rows. The large
 * top margin keeps body rows below the header.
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

public class TranBC73_L2_Report extends AbstractTranReport {

    public TranBC73_L2_Report(HttpServletResponse resp) {
        super(resp);

        // The file name also serves as the bill title: onEndPage prints it after the CorpName_
        // head field.
        this.getTemplate().setFileName("销售出货单");
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        // The top margin reserves the area that onEndPage fills with the header table, so body
        // rows start below it rather than under it.
        this.getTemplate().setMarginTop(125);
        this.getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The widths are relative weights, and the column order sets the cell order that
        // outputTableSum follows. Its three-column label covers It_, Desc_ and Spec_, and its next
        // eight cells line up with Unit_ through Remark_.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Desc_", "品名", 10));
        template.addColumn(new StringColumn("Spec_", "规格", 8));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new NumberColumn("GoodUP_", "单价", 3));
        template.addColumn(new NumberColumn("GoodAmount_", "金额", 3));
        template.addColumn(new NumberColumn("Discount_", "折扣", 3));
        template.addColumn(new NumberColumn("OriUP_", "折后单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "折后金额", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object serves the whole totals row, so a setting such as alignment or colspan
        // stays in force for later cells until it is changed again.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Only quantity, list amount and discounted amount are totalled; the unit, price, discount
        // and remark columns get blank cells.
        sum.addField("Num_", "OriAmount_", "GoodAmount_");
        sum.run();
        // With the "#.##" pattern a total keeps at most two decimals without trailing zeros, e.g.
        // 1234.5 prints as 1234.5 and 3.0 as 3.
        String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String goodAmount = Utils.formatFloat("#.##", sum.getDouble("GoodAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);
        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 单价
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        //金额
        cell.setPhrase(new Paragraph(goodAmount, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        //折扣
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        //折后单价
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        //折后金额
        cell.setPhrase(new Paragraph(oriAmount, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        //备注
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        //本单金额与赠品金额
        PdfPCell cell11 = createDataCell();
        cell11.setPhrase(new Paragraph(String.format("本单金额：%s       赠品金额：%s", oriAmount, "0.00"), getFont10()));
        cell11.setColspan(11);
        tableBody.addCell(cell11);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns match the five sign-off entries. keepTogether asks iText not to split the
        // footer across a page break.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        // 表尾备注行
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(3f);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingBottom(3f);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        table.addCell(cell);
        // 表尾
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(8f);
        cell.setPaddingBottom(2f);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // writeSelectedRows needs an explicit total width. Here that width is the page width
            // minus both side margins, split across four columns in the ratio 19:15:13:2.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            // 报表代码与系统名称
            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0f);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph("BC73-L2  " + MyConfig.product().pdfSysName() + " 010-55501234", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            // 单名
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title spans columns 0-1 of rows 1 and 2. The page-number cell and the total-page
            // image then take columns 2 and 3 of row 1.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);
            // 第x页
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);
            // 共x页
            PdfPCell cell_4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell_4.setBorder(PdfPCell.UNDEFINED);
            cell_4.setRight(0);
            table.addCell(cell_4);
            // 条码
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the TBNo_ head field. Passing null colours to
            // createImageWithBarcode uses the defaults, and the under-content layer is the canvas
            // the image is made from.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);
            // 表头备注
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);
            // 单位
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            // The negative top padding pulls this line up closer to the barcode and remark block
            // above it.
            cell.setPaddingTop(-6f);
            String text = String.format("结算单位：%s　日期：%s　仓别：%s　管理编号：%s", head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);
            // 收货客户
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("收货客户：%s　%s　物流单号：%s", head.getString("RecName_"), head.getString("TelMobi_"), head.getString("FastMail_")), f10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
            table.addCell(cell);
            // 结算方式
            cell.setPhrase(new Paragraph(String.format("%s （已扣减本单金额）", head.getString("PayType")), f10));
            table.addCell(cell);
            // 备注
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell);
            // Rows 0-8 are the nine rows built above: four for the title and barcode block, then
            // five full-width lines. Their top edge goes 10 units below the page top, with the
            // left margin as the x position.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
