/*
 * Produces the PDF layout of a sales document on a 210 by 297 page through the same
 * AbstractTranReport hooks. The constructor sets name, margin and page size, initColumns declares
 * nine body columns, outputTableSum adds a totals row aligned to them, and outputReportFoot
 * returns a sign-off table. onEndPage places a header table at an absolute position with the
 * barcode in a two-row span, followed by settlement, consignee, address and order-remark lines.
 * The warehouse column sits right after the item name, so the totals row carries a blank cell in
 * that place; all text comes from the template's dataset and its head row.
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
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/***
 * 打印 销售单
 */
public class TranBC48_A4_Report extends AbstractTranReport {

    public TranBC48_A4_Report(HttpServletResponse response) {
        super(response);
        // onEndPage appends this name to CorpName_ to form the printed heading, so changing it
        // changes the title too.
        this.getTemplate().setFileName("销售单");
        // The body starts below this margin, while the header is drawn from 10 units below the
        // page top; the margin must cover the header's height or the two will overlap.
        this.getTemplate().setMarginTop(122);
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order must match outputTableSum: a two-column 汇总 cell over 序 and 品名规格, then seven
        // single cells, blank under 发货仓别, quantity under 数量, blanks under 单位 and 单价, the amount
        // under 金额, and blanks under 统一价 and 备注.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        template.addColumn(new StringColumn("CWCode_", "发货仓别", 4));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("ListUP_", "统一价", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // 产生合计行
        PdfPCell cell = this.createDataCell();
        // run() is called after Num_ and OriAmount_ are registered and before the totals are read.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        // Both totals are formatted with the #.## pattern before any cell is built.
        String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        // One cell object is reused; addCell copies it, so each phrase and colspan change applies
        // only to the cells added after it.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // The centre alignment set here stays on the reused cell for every later cell in the row.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(oriAmount, getFont10()));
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
        // Five equal-count columns: FootRemark spans all five, and its 15-unit bottom padding
        // separates it from the row of sign-off labels; keep-together asks iText to move the whole
        // table rather than split it across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100.0F);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        // 单据备注
        PdfPCell cell1 = new PdfPCell();
        cell1.setPaddingTop(3);
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setBorder(PdfPCell.UNDEFINED);
        cell1.setPaddingBottom(15);
        cell1.setColspan(5);
        cell1.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        table.addCell(cell1);

        // 审核、备货、业务...
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(PdfPCell.UNDEFINED);
        // The same cell is added five times with only the phrase changed, so all labels share this
        // padding and alignment.
        cell2.setPaddingTop(8);
        cell2.setPaddingBottom(2);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell2);

        return table;
    }

    /**
     * The table built here is never added to the document flow; it appears on the page only
     * through the writeSelectedRows call at the end.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10F, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8F, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8F, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16F, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5.0F);
            // writeSelectedRows needs a total width, which is the page width minus both template
            // margins, split 19:15:13:2, so the last column gets 2/49 of it.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            // 系统名称与标题
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(0);
            cell1.setBorder(PdfPCell.UNDEFINED);
            // Right-aligned caption across all four columns: a fixed form code, the product's PDF
            // system name from MyConfig and a fixed suffix.
            cell1.setPhrase(new Paragraph("BC43-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell2.setColspan(2); // 2列
            cell2.setRowspan(2);// 2行
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell13.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // The current page number from the writer, followed in the next cell by the image that
            // getTotalPage() returns.
            cell13.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell13);
            Image image2 = Image.getInstance(getTotalPage());
            PdfPCell cell41 = new PdfPCell(image2);
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setRight(0.0F);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell(); // 条码
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(2); // 二列
            cell51.setRowspan(2); // 二行
            // The barcode image is built against the page's under-content layer.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the document number TBNo_ as Code 128 with a 12-unit bar height; the null
            // colours leave the library defaults.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12.0F);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);

            // 表头备注
            cell51.setColspan(2); // 二列
            cell51.setRowspan(1);// 一行
            cell51.setPhrase(new Phrase(head.getString("HeadRemark"), f10));
            table.addCell(cell51);

            // 结算单位
            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1f);
            cell71.setPaddingTop(4f);
            // Unlike the consignee line below, this settlement line also carries the FastMail_
            // waybill number; TBDate_ is read through getFastDate and the rest as strings.
            String text = String.format("结算单位：%s　日期：%s　仓别：%s　管理编号：%s　物流单号：%s",
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_"),
                    head.getString("FastMail_")
            );
            cell71.setPhrase(new Paragraph(text, f10));
            table.addCell(cell71);

            // 收货客户
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(PdfPCell.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1f);
            // The consignee line uses the mobile number TelMobi_ and the Logistics_ and
            // FreightWay_ fields.
            String toText = String.format("收货客户：%s　%s　%s　物流公司：%s %s",
                    head.getString("RecName_"),
                    head.getString("Contact_"),
                    head.getString("TelMobi_"),
                    head.getString("Logistics_"),
                    head.getString("FreightWay_")
            );
            cell9.setPhrase(new Paragraph(toText, f10));
            table.addCell(cell9);

            // 收货地址
            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(PdfPCell.UNDEFINED);
            cell101.setColspan(4);
            cell101.setPadding(1f);
            cell101.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
            table.addCell(cell101);

            // 订单备注
            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1f);
            cell111.setBorder(PdfPCell.UNDEFINED);
            cell111.setPhrase(new Paragraph(String.format("订单备注：%s", head.getString("Remark_")), f10));
            table.addCell(cell111);
            // Rows 0 through 8 are written, since the end index 9 is exclusive, at the left margin
            // and 10 units below the page top; any row added beyond the ninth stays undrawn unless
            // this index grows.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so font, image and barcode failures are
            // rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
