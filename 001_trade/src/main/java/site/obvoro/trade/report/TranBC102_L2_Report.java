/*
 * Builds a delivery-note PDF by filling the hooks of AbstractTranReport. initColumns fixes eight
 * body columns, and outputTableSum appends a totals row aligned to them. outputReportFoot returns
 * a four-column footer, and onEndPage draws the page header. Header and footer text come from the
 * head row of the template's data set, while the totals are summed over its records. The header is
 * written at absolute page coordinates, outside the document flow, so the constructor's top margin
 * is what keeps body rows from running under it.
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
 * 出货单
 */
public class TranBC102_L2_Report extends AbstractTranReport {

    /**
     * Sets the file name, which onEndPage appends to the company name as the printed title, and a
     * page 216 wide by 139 high in the template's units.
     */
    public TranBC102_L2_Report(HttpServletResponse response) {
        super(response);
        PrintTemplate pt = getTemplate();
        pt.setFileName("出货单");
        pt.setPageWidth(216);
        pt.setPageHeight(139);
        // Reserves the top band where onEndPage draws its header; absolute drawing does not push
        // the body down, so reducing this lets body rows overlap the header.
        pt.setMarginTop(98);
    }


    @Override
    public void initColumns(PrintTemplate pt) {
        // The order here fixes the eight column positions that outputTableSum's colspans count
        // against, so adding, removing or reordering a column means reworking that totals row too.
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
     * SumRecord adds up Num_ and OriAmount_ over the template's data set, and the five cells that
     * follow place those sums under the 数量 and 金额 columns.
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
        // Colspans in this row total 3+1+2+1+1 = 8, one per declared column: the label covers
        // 序/品名/规格, the blank cells cover 单位/单价 and 备注.
        table_cell.setColspan(3);
        tableBody.addCell(table_cell);

        // 第2格: 数量合计
        table_cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table_cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        table_cell.setColspan(1);
        tableBody.addCell(table_cell);

        // 第3格: 为空
        table_cell.setPhrase(new Paragraph("", getFont10()));
        // One cell object is reused for every slot, so only what is reset changes; this blank
        // keeps the centred alignment set for the previous slot.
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
     * Builds the footer from the head row: FootRemark across all four columns, then the 备货 label,
     * the printing user, the salesperson and the print date.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // 表格, 4列
        PdfPTable tableFoot = new PdfPTable(4);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to move the whole footer to the next page rather than split it when it does
        // not fit.
        tableFoot.setKeepTogether(true);

        // ----------------以下为表尾-----------
        DataRow dataHead = ds.head();
        PdfPCell cell_RCol = new PdfPCell();
        cell_RCol.setHorizontalAlignment(Element.ALIGN_TOP);
        cell_RCol.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell_RCol.setBorder(Rectangle.UNDEFINED);
        cell_RCol.setPaddingTop(4f);

        // 第一行, 表尾备注, 占4列
        cell_RCol.setColspan(4);
        cell_RCol.setPhrase(new Paragraph(dataHead.getString("FootRemark"), getFont10()));
        tableFoot.addCell(cell_RCol);

        // 第二行第1列的数据, 备货
        cell_RCol.setHorizontalAlignment(Element.ALIGN_TOP);
        cell_RCol.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell_RCol.setBorder(Rectangle.UNDEFINED);
        cell_RCol.setPaddingTop(4f);
        // Dropping the colspan from 4 back to 1 is what lets the next four cells share one row;
        // without it each would fill a row by itself.
        cell_RCol.setColspan(1);
        cell_RCol.setPhrase(new Paragraph("备货：", getFont10()));
        tableFoot.addCell(cell_RCol);

        // 第二行第2列的数据, 打印用户
        String SysUser = String.format("打印：%s", dataHead.getString("PrintUser_"));
        cell_RCol.setPhrase(new Paragraph(SysUser, getFont10()));
        tableFoot.addCell(cell_RCol);

        // 第二行第3列的数据, 业务员
        String StuName_ = String.format("业务：%s", dataHead.getString("SalesName"));
        cell_RCol.setPhrase(new Paragraph(StuName_, getFont10()));
        tableFoot.addCell(cell_RCol);

        // 第二行第4列的数据, 当前日期, 靠右
        cell_RCol.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The date is the moment of printing from new FastDate(), not a date stored on the
        // document.
        cell_RCol.setPhrase(new Paragraph(new FastDate().toString(), getFont10()));
        tableFoot.addCell(cell_RCol);
        return tableFoot;
    }


    /**
     * A four-column table is built from the head row and written by writeSelectedRows with its
     * top-left corner at the left margin, 20 units below the page's top edge. iText measures y
     * from the bottom edge, so that corner sits at page height minus 20. The page number and
     * barcode are rebuilt on every call.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f_DiCH = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f_8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f_8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f_16 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow dataHead = this.getTemplate().dataSet().head();

            /*********** 第1个表格，含4列 ************/
            PdfPTable tableTop = new PdfPTable(4);
            tableTop.getDefaultCell().setMinimumHeight(5);
            // An absolutely positioned table needs an explicit total width: here the page width
            // less both side margins.
            tableTop.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Relative widths 19:15:12:2 out of 48, so the last column, holding the page-total
            // image, gets 2/48 of the width.
            tableTop.setWidths(new int[]{19, 15, 12, 2});

            // 第一行, 标题*********************
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(2);
            // Grid: this title fills rows 1–2, columns 1–2. Row 1, columns 3–4 hold the report
            // code, and row 2 the page number and total. Rows 3–5 hold customer, address and
            // payment on the left and the barcode on the right. Row 6 holds the remark across all
            // four columns.
            cell.setRowspan(2); // 占2行
            cell.setPhrase(new Paragraph(dataHead.getString("CorpName_") + this.getTemplate().getFileName(), f_16));
            tableTop.addCell(cell);

            // 第一行第3列开始, 报表代码及系统标识 *********************
            PdfPCell cellT = new PdfPCell();
            cellT.setPaddingTop(5f);
            cellT.setBorder(Rectangle.UNDEFINED);
            cellT.setPhrase(new Paragraph("BC102-L2  示例系统  000-00000000", f_8_1));
            cellT.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellT.setColspan(2);
            tableTop.addCell(cellT);

            // 第二行第3列开始, 页码 *********************
            // 范例：第 1 页 , 共 1 页
            PdfPCell cell_2 = new PdfPCell();
            cell_2.setBorder(Rectangle.UNDEFINED);
            cell_2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell_2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f_8));
            tableTop.addCell(cell_2);

            // The page total is not text but an image cell built from getTotalPage(), placed
            // beside the 第N页 cell in column 4.
            cell_2 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell_2.setBorder(Rectangle.UNDEFINED);
            cell_2.setRight(0);
            tableTop.addCell(cell_2);

            // 第三行, 客户名, 手机*********************
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(2);
            cell3.setPadding(1);
            String LogInfo_ = String.format("客户名称：%s　%s", dataHead.getString("CusName_"), dataHead.getString("TelMobi_"));
            cell3.setPhrase(new Paragraph(LogInfo_, f_DiCH));
            tableTop.addCell(cell3);

            // 单号条码
            Barcode128 code128 = new Barcode128();
            // The barcode encodes TBNo_ as Code 128 with 12-unit bars; passing null for both
            // colours leaves the defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            code128.setCode(dataHead.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image = code128.createImageWithBarcode(cb, null, null);

            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setColspan(2);
            // Spanning three rows puts the barcode beside the customer, address and payment rows,
            // which is why each of those spans only two columns.
            cell4.setRowspan(3); // 占3行
            cell4.setImage(image);
            tableTop.addCell(cell4);

            // 第四行, 收货地址
            PdfPCell cell4_2 = new PdfPCell();
            cell4_2.setColspan(2);
            cell4_2.setPadding(1);
            cell4_2.setBorder(Rectangle.UNDEFINED);
            cell4_2.setPhrase(new Paragraph(String.format("收货地址：%s", dataHead.getString("Address_")), f_DiCH));
            tableTop.addCell(cell4_2);

            // 第五行, 付款方式
            PdfPCell cell4_3 = new PdfPCell();
            cell4_3.setColspan(2);
            cell4_3.setPadding(1);
            cell4_3.setBorder(Rectangle.UNDEFINED);
            cell4_3.setPhrase(new Paragraph(String.format("付款方式：%s", dataHead.getString("PayType")), f_DiCH));
            tableTop.addCell(cell4_3);

            // 第六行, 备注说明
            PdfPCell cell5 = new PdfPCell();
            cell5.setColspan(4);
            cell5.setPadding(1);
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setPhrase(new Paragraph(String.format("备注说明：%s", dataHead.getString("Remark_")), f_DiCH));
            tableTop.addCell(cell5);

            // 写入页面顶部, 从左边距开始
            tableTop.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so failures from setWidths,
            // Image.getInstance or the barcode are rethrown wrapped in iText's unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}
