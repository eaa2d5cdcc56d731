/*
 * Lays out a second sales-order PDF (216 by 140) on the same AbstractTranReport hooks, using the
 * template's data set for rows, totals and head fields. initColumns sets seven columns.
 * outputTableSum appends only a totals row. outputReportFoot adds a FootRemark line followed by
 * five sign-off cells. onEndPage draws a six-column header that adds warehouse, management number,
 * receiver contact, tracking number and payment terms to the title, barcode and customer lines.
 * The top margin of 126 is set to make room for this taller header, which is drawn at fixed
 * coordinates.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/**
 * NO80-L2
 */
public class TranBC80_L2_Report extends AbstractTranReport {

    /**
     * Only page size and top margin are set here; bottom and side margins keep the template's
     * values.
     */
    public TranBC80_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(140);
        getTemplate().setMarginTop(126);

    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative weights summing to 42. The totals row in outputTableSum depends on
        // this order and count of seven.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "价格", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell is reused throughout. Colspan is reset to 1 once, after the label, and then
        // holds for the remaining five cells, so the label plus five cells fill 7 columns.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total, formatted with "#.##", lands under Num_ because the label takes the
        // first two columns.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Two blanks skip Unit_ and OriUP_, so the amount total falls under OriAmount_ and the
        // last blank under Remark_.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The first row holds FootRemark from the head across all five columns. Its bottom padding
        // of 27 leaves blank space before the sign-off row.
        PdfPTable table = new PdfPTable(5); // 5列表
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setBorder(PdfPCell.UNDEFINED);
        cell1.setPaddingTop(4);
        cell1.setColspan(5);
        cell1.setPaddingBottom(27);
        cell1.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        table.addCell(cell1);

        // Five cells share one cell object: review and stock-prep labels, then the salesperson
        // (SalesName), printer (PrintUser_) and creator (AppUser_) from the head row.
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(PdfPCell.UNDEFINED);
        cell2.setPaddingTop(4);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph("备货：", this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell2);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8Small = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // A six-column table (weights 19:7:8:8:13:3) sized to the page width minus side
            // margins, because writeSelectedRows places it absolutely rather than through the
            // document flow.
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 7, 8, 8, 13, 3});

            PdfPCell cell1 = new PdfPCell();// 手机版权
            cell1.setPaddingTop(5);
            cell1.setBorder(PdfPCell.UNDEFINED);
            // The top-right line here is fixed text, unlike the other report, which reads the
            // product name from MyConfig.
            cell1.setPhrase(new Paragraph("BC80-L2  示例软件  0000-00000000", f8Small));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(6);
            table.addCell(cell1);

            PdfPCell cell3 = new PdfPCell(); // 单据主标题
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_TOP);
            cell3.setColspan(4);
            cell3.setRowspan(2);
            // The title spans columns 1–4 over two rows, so the page number and the total-page
            // image fit into columns 5 and 6 of its first row.
            cell3.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));

            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell(); // 页面页数
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell4.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell4);

            // The total count is shown by the image built from getTotalPage(), placed after the
            // current page number.
            PdfPCell cell41 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell5 = new PdfPCell(); // 订单条形码
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes TBNo_ with 15-unit bars. The title's rowspan blocks columns 1–4
            // of the next row, so the barcode takes columns 5–6 across two rows.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(15);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(image128);
            table.addCell(cell5);

           // HeadRemark fills columns 1–4 in the barcode's second row. The minimum height keeps
           // that row from collapsing when the remark is empty.
           PdfPCell cell6 = new PdfPCell(); // 单据头备注
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(4);
            cell6.setMinimumHeight(12);
            cell6.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell6);

            PdfPCell cellCus = new PdfPCell(); // 日期 客号等
            cellCus.setBorder(PdfPCell.UNDEFINED);
            cellCus.setColspan(6);
            cellCus.setPadding(1);
            // Negative top padding moves this line up toward the barcode rows.
            cellCus.setPaddingTop(-6);// 与客户地址相近
            // str is reused for the receiver line below.
            String str = String.format("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s", head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cellCus.setPhrase(new Paragraph(str, f10));
            table.addCell(cellCus);

            PdfPCell cellPhone = new PdfPCell(); // 收货客户
            cellPhone.setBorder(PdfPCell.UNDEFINED);
            cellPhone.setColspan(6);
            cellPhone.setPadding(1);
            // The receiver line combines RecName_, Contact_ and Tel1_ with the tracking number
            // FastMail_.
            str = String.format("收货客户：%s　%s　%s　物流单号：%s", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_"), head.getString("FastMail_"));
            cellPhone.setPhrase(new Paragraph(str, f10));
            table.addCell(cellPhone);

            PdfPCell cellAddress = new PdfPCell(); // 客户地址
            cellAddress.setBorder(PdfPCell.UNDEFINED);
            cellAddress.setColspan(6);
            cellAddress.setPadding(1);
            cellAddress.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), f10));
            table.addCell(cellAddress);

            PdfPCell remarkPhrase = new PdfPCell();// 客户备注
            remarkPhrase.setColspan(6);
            remarkPhrase.setPadding(1);
            remarkPhrase.setBorder(PdfPCell.UNDEFINED);
            remarkPhrase.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(remarkPhrase);

            // Payment terms come from the head field PayType and make the ninth and last row of
            // the header table.
            PdfPCell payPhrase = new PdfPCell();// 付款条件
            payPhrase.setColspan(6);
            payPhrase.setPadding(1);
            payPhrase.setBorder(PdfPCell.UNDEFINED);
            payPhrase.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), f10));
            table.addCell(payPhrase);

            /* 把表格显示在页码之上页头之下 */
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 5, writer
                            .getDirectContent());
        } catch (Exception e) {
            // setWidths and Image.getInstance throw checked exceptions, which a page-event method
            // cannot declare, so they are wrapped unchecked.
            throw new ExceptionConverter(e);
        }
    }

}
