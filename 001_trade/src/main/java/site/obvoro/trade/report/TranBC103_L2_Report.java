/*
 * Builds the drop-ship delivery-note PDF through the same four AbstractTranReport hooks:
 * initColumns, outputTableSum, outputReportFoot and onEndPage. Body columns and the totals row
 * match the plain delivery note. The footer here is a single row with no footer remark. The header
 * shows the company name and the report title as separate rows. It also shows the ordering
 * customer with the document date, and a receiving customer read from the head row's Remark_. All
 * header and footer text comes from the template data set's head row, and the header is drawn at
 * absolute coordinates, clear of the body only because of the constructor's top margin.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/**
 * 代发出货单
 */
public class TranBC103_L2_Report extends AbstractTranReport {

    /**
     * The file name set here is printed by onEndPage as its own title row, not appended to the
     * company name.
     */
    public TranBC103_L2_Report(HttpServletResponse response) {
        super(response);
        PrintTemplate pt = getTemplate();
        pt.setFileName("(代发)出货单");
        pt.setPageWidth(216);
        pt.setPageHeight(139);
        // Keeps body rows below the header band, which onEndPage draws at absolute coordinates
        // starting 5 units under the page top.
        pt.setMarginTop(94);
    }


    @Override
    public void initColumns(PrintTemplate pt) {
        // Column order fixes the eight positions that outputTableSum's colspans are counted
        // against; changing it means reworking that totals row.
        pt.addColumn(new StringColumn("It_", "序", 2));
        pt.addColumn(new StringColumn("Desc_", "品名", 12));
        pt.addColumn(new StringColumn("Spec_", "规格", 10));
        pt.addColumn(new NumberColumn("Num_", "数量", 3));
        pt.addColumn(new StringColumn("Unit_", "单位", 3));
        pt.addColumn(new NumberColumn("OriUP_", "单价", 3));
        pt.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        pt.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("center"));
    }


    /**
     * SumRecord totals Num_ and OriAmount_ across the template's data set before any cell is
     * added, so both sums are ready for the row.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell table_cell = this.createDataCell();
        // 小计
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();

        // 第1格: 汇总
        table_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table_cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // Colspans in this row total 3+1+2+1+1 = 8: the quantity total sits under 数量, the amount
        // total under 金额, and the blank cells cover 单位/单价 and 备注.
        table_cell.setColspan(3);
        tableBody.addCell(table_cell);

        // 第2格: 数量合计
        table_cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table_cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        table_cell.setColspan(1);
        tableBody.addCell(table_cell);

        // 第3格: 为空
        table_cell.setPhrase(new Paragraph("", getFont10()));
        // The single cell object is reused, so this blank keeps the centred alignment left from
        // the quantity slot.
        table_cell.setColspan(2);
        tableBody.addCell(table_cell);

        // 第4格: 金额合计
        table_cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table_cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        table_cell.setColspan(1);
        tableBody.addCell(table_cell);

        // 第5格: 为空
        table_cell.setPhrase(new Paragraph("", getFont10()));
        table_cell.setColspan(1);
        tableBody.addCell(table_cell);
    }


    /**
     * Returns a one-row footer of four cells from the head row: the 合计 label, the printing user,
     * the salesperson, and the print date aligned right.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // 表格, 4列
        PdfPTable tableFoot = new PdfPTable(4);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to move the footer to the next page instead of splitting it.
        tableFoot.setKeepTogether(true);

        // ----------------以下为表尾-----------
        DataRow dataHead = ds.head();
        PdfPCell cell_RCol = new PdfPCell();
        cell_RCol.setHorizontalAlignment(Element.ALIGN_TOP);
        cell_RCol.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell_RCol.setBorder(Rectangle.UNDEFINED);
        cell_RCol.setPaddingTop(4f);

        // 第一行第1列的数据, 合计
        cell_RCol.setHorizontalAlignment(Element.ALIGN_TOP);
        cell_RCol.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell_RCol.setBorder(Rectangle.UNDEFINED);
        cell_RCol.setPaddingTop(4f);
        // A new PdfPCell already spans one column; this keeps the four cells on one row even if a
        // wider span is set earlier.
        cell_RCol.setColspan(1);
        cell_RCol.setPhrase(new Paragraph("合计：", getFont10()));
        tableFoot.addCell(cell_RCol);

        // 第一行第2列的数据, 打印用户
        String SysUser = String.format("打印：%s", dataHead.getString("PrintUser_"));
        cell_RCol.setPhrase(new Paragraph(SysUser, getFont10()));
        tableFoot.addCell(cell_RCol);

        // 第一行第3列的数据, 业务员
        String StuName_ = String.format("业务：%s", dataHead.getString("SalesName"));
        cell_RCol.setPhrase(new Paragraph(StuName_, getFont10()));
        tableFoot.addCell(cell_RCol);

        // 第一行第4列的数据, 当前日期, 靠右
        cell_RCol.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The date is taken when the PDF is generated, unlike the TBDate_ shown in the header.
        cell_RCol.setPhrase(new Paragraph(new FastDate().toString(), getFont10()));
        tableFoot.addCell(cell_RCol);
        return tableFoot;
    }


    /**
     * Builds a four-column header table from the head row and writes it 5 units below the page's
     * top edge at the left margin. iText measures y from the bottom edge. Any exception is
     * rethrown as iText's unchecked ExceptionConverter, since this hook cannot throw checked
     * exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f_DiCH = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f_8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f_11 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f_18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            Font f_18b = new Font(this.getChineseFont(), 18, Font.NORMAL);
            DataRow dataHead = this.getTemplate().dataSet().head();

            /*********** 第1个表格，含4列 ************/
            PdfPTable tableTop = new PdfPTable(4);
            tableTop.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an explicit total width; here it is the page width less both
            // side margins.
            tableTop.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Relative widths 19:15:13:2 out of 49, so the page-total image column gets 2/49.
            tableTop.setWidths(new int[]{19, 15, 13, 2});

            // 第一行, 公司名称*********************
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(2);
            // Grid: the company name fills rows 1–2, columns 1–2, with the report code and page
            // number on the right. The report title fills rows 3–4 on the left, and the barcode
            // rows 3–5 on the right. Row 5 holds the ordering customer and row 6 the receiving
            // customer across all four columns.
            cell.setRowspan(2); // 占2行
            // The 140-unit left padding shifts the centred company name rightward inside its
            // two-column span; the title row below uses the same padding to stay aligned.
            cell.setPaddingLeft(140f);
            cell.setPhrase(new Paragraph(dataHead.getString("CorpName_"), f_18));
            tableTop.addCell(cell);

            // 第一行第3列开始, 报表代码及系统标识 *********************
            PdfPCell cellT = new PdfPCell();
            cellT.setPaddingTop(5f);
            cellT.setBorder(Rectangle.UNDEFINED);
            cellT.setPhrase(new Paragraph("BC103-L2  示例系统  000-00000000", f_11));
            cellT.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellT.setColspan(2);
            tableTop.addCell(cellT);

            // 第二行第3列开始, 页码 *********************
            // 范例：第 1 页 , 共 1 页
            PdfPCell cell_2 = new PdfPCell();
            cell_2.setBorder(Rectangle.UNDEFINED);
            cell_2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Only the current page is text; the total is a separate image cell built from
            // getTotalPage() in column 4.
            cell_2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f_8));
            tableTop.addCell(cell_2);

            cell_2 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell_2.setBorder(Rectangle.UNDEFINED);
            cell_2.setRight(0);
            tableTop.addCell(cell_2);

            // 第三行, 报表标题*********************
            PdfPCell cell19 = new PdfPCell();
            cell19.setBorder(Rectangle.UNDEFINED);
            cell19.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell19.setColspan(2);
            cell19.setRowspan(2);
            cell19.setPaddingLeft(140f);
            cell19.setVerticalAlignment(Element.ALIGN_CENTER);
            // The report title is set in 18-point f_18b, while the company name above uses
            // 16-point f_18.
            cell19.setPhrase(new Paragraph(this.getTemplate().getFileName(),f_18b));
            tableTop.addCell(cell19);

            // 单号条码
            Barcode128 code128 = new Barcode128();
            PdfContentByte cb = writer.getDirectContentUnder();
            // TBNo_ is encoded as Code 128 with 12-unit bars, drawn through the under-content
            // layer.
            code128.setCode(dataHead.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image = code128.createImageWithBarcode(cb, null, null);

            PdfPCell cell10s = new PdfPCell();
            cell10s.setBorder(Rectangle.UNDEFINED);
            cell10s.setColspan(2);
            // Three rows cover both title rows and the customer row, leaving the customer line two
            // columns wide.
            cell10s.setRowspan(3); // 占3行
            cell10s.setImage(image);
            tableTop.addCell(cell10s);

            // 下单客户, 手机, 单据日期
            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(2);
            cell10.setPadding(1);
            cell10.setPaddingTop(10f);
            // The date shown is the document's TBDate_ read as a FastDate, and its toString fills
            // the %s.
            String LogInfo_ = String.format("下单客户：%s　%s　日期：%s", dataHead.getString("CusName_"), dataHead.getString("TelMobi_"), dataHead.getFastDate("TBDate_"));
            cell10.setPhrase(new Paragraph(LogInfo_, f_DiCH));
            tableTop.addCell(cell10);

            // 收货客户, 取自备注
            PdfPCell cellT2 = new PdfPCell();
            cellT2.setBorder(Rectangle.UNDEFINED);
            cellT2.setColspan(4);
            cellT2.setPadding(1);
            cellT2.setPaddingTop(5f);
            // The receiving customer is printed from the head row's Remark_ field across all four
            // columns.
            cellT2.setPhrase(new Paragraph(String.format("收货客户：%s　", dataHead.getString("Remark_")), f_DiCH));
            tableTop.addCell(cellT2);

            // 写入页面顶部, 从左边距开始
            tableTop.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 5, writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
