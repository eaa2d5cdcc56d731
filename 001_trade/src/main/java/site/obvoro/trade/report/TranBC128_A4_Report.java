/*
 * Renders an A4 shipment-note PDF whose page header is text only, with no logo or company rows.
 * initColumns declares the item grid, outputTableSum appends a totals row, outputReportFoot
 * supplies the terms and signature block, and onEndPage writes the header at the top of every
 * page. The header data and the totals come from the template's data set: its head row for the
 * header, all rows for the sums. The showUP flag controls the price columns and must not change
 * between column setup and the totals row.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBC128_A4_Report extends AbstractTranReport {
    /**
     * Toggles the 单价 and 金额 columns together with their cells in the totals row.
     */
    private boolean showUP = true;

    public TranBC128_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货单");
        // The 110-point top margin leaves room for the six-row header that onEndPage draws from 20
        // points under the page top.
        getTemplate().setMarginTop(110f);
    }

    @Override
    public void initColumns(PrintTemplate sender) {
        sender.addColumn(new StringColumn("It_", "序", 2));
        sender.addColumn(new StringColumn("PartCode_", "商品编号", 6));
        sender.addColumn(new StringColumn("PDFImageUrl_", "图片", 8));
        sender.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18));
        sender.addColumn(new NumberColumn("Num_", "数量", 3));

        if (isShowUP()) {
            sender.addColumn(new NumberColumn("OriUP_", "单价", 3));
            sender.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        }

        sender.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();

        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField(new String[]{"OriAmount_", "Num_"});
        sr.run();
        // For example, quantities 2.25 and 1 give 3.25, printed as "3.25"; whole sums print
        // without decimals.
        String sNum = Utils.formatFloat("#.##", sr.getDouble("Num_"));
        String sAmount = Utils.formatFloat("#.##", sr.getDouble("OriAmount_"));

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("合计：", getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(sNum, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // This blank cell fills the 单价 column when prices are shown, or the 备注 column when they
        // are not.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 单价、金额
            if (isShowUP()) {
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setPhrase(new Paragraph(sAmount, getFont10()));
                tableBody.addCell(cell);
                cell.setPhrase(new Paragraph("", getFont10()));
                tableBody.addCell(cell);
            }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font fontChinese10 = new Font(getChineseFont(), 10, Font.NORMAL);
        DataRow master = dataSet.head();

        PdfPTable footTitleTable = new PdfPTable(4); // 包含列数
        footTitleTable.setWidthPercentage(100); // 宽度100%
        footTitleTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        footTitleTable.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setColspan(5);
        cell.setBorderWidthTop(0f);
        cell.setPaddingLeft(0f);
        String info = "备注：1.此送货单一经收货人签署即视为有效的购销合同；\n               "
                + "2.货物验货后，收货方保证于双方协议期限内付清货款；\n               "
                + "3.如拖欠货款，收货方需承担3%的违约金和由此引起的一切经济和法律责任；\n               "
                + "4.商品如有质量问题，请客户在7天内通知我司；\n";
        cell.setPhrase(new Paragraph(info, fontChinese10));
        footTitleTable.addCell(cell);

        // A new cell drops the terms cell's colspan and padding; this one is then reused once per
        // signature column.
        cell = new PdfPCell();
        cell.setPaddingTop(5f);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("财务审核：", getFont10()));
        footTitleTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务员：%s", master.getString("SalesName")), getFont10()));
        footTitleTable.addCell(cell);
        cell.setPhrase(new Paragraph("客户签收：", getFont10()));
        footTitleTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("跟单文员：%s", master.getString("AppUser_")), getFont10()));
        footTitleTable.addCell(cell);

        return footTitleTable;

    }

    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            Font fontChinese8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontChinese8Code = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontChinese11 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font fontChinese16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow master = getTemplate().dataSet().head();

            PdfPTable pageNumTable = new PdfPTable(6);
            pageNumTable.getDefaultCell().setMinimumHeight(5);
            pageNumTable.setTotalWidth(doc.getPageSize().getWidth()
                    - getTemplate().getMarginLeft() - getTemplate().getMarginRight()); // 设置表格宽度
            // The weights sum to 53, so the last column, which holds the total-pages image, gets
            // 3/53 of the width.
            pageNumTable.setWidths(new int[]{6, 15, 13, 10, 6, 3});

            PdfPCell cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setPhrase(new Paragraph("B" + "C" + "1" + "2" + "7" + "-" + "A4" + "  " + MyConfig.product().pdfSysName() + " " + "000-00000000", fontChinese8Code));
            cellN.setColspan(6);
            cellN.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            // The page-number text spans five columns, right-aligned, so it ends next to the
            // total-pages image in the sixth.
            cellN.setColspan(5);
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellN.setVerticalAlignment(Element.ALIGN_TOP);
            cellN.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页,", fontChinese8));
            pageNumTable.addCell(cellN);
            cellN = new PdfPCell(Image.getInstance(getTotalPage()));
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellN.setVerticalAlignment(Element.ALIGN_TOP);
            cellN.setRight(0f);
            pageNumTable.addCell(cellN);


            cellN = new PdfPCell();
            cellN.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellN.setBorder(PdfPCell.UNDEFINED);
            cellN.setColspan(6);
            cellN.setPhrase(new Paragraph(getTemplate().getFileName(), fontChinese16));
            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setColspan(6);
            // The head row supplies these values, so they repeat unchanged on every page.
            cellN.setPhrase(new Paragraph(String.format("客户名称：%s　日期：%s　联系人：%s　单号：%s",
                    master.getString("CusName_"), master.getFastDate("TBDate_"),
                    master.getString("Contact_"), master.getString("TBNo_")), fontChinese11));
            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED);
            cellN.setColspan(6);
            cellN.setPhrase(new Paragraph(String.format("地址：%s", master.getString("Address_")), fontChinese11));
            pageNumTable.addCell(cellN);

            cellN = new PdfPCell();
            cellN.setBorder(PdfPCell.UNDEFINED); // 边框
            cellN.setColspan(6);
            cellN.setPhrase(new Paragraph(String.format("备注：%s", master.getString("Remark_")), fontChinese11));
            pageNumTable.addCell(cellN);

            // 表格边距
            pageNumTable.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), doc.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Checked exceptions from Image.getInstance are rethrown unchecked through
            // ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

    public boolean isShowUP() {
        return showUP;
    }

    /**
     * Takes effect only for calls made afterwards; changing it between initColumns and
     * outputTableSum misaligns the totals row.
     */
    public void setShowUP(boolean showUP) {
        this.showUP = showUP;
    }
}
