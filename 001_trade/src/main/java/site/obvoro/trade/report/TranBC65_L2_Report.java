/*
 * Lays out a sales slip PDF through the same four hooks as the shipping note. initColumns fixes
 * seven body columns, outputTableSum adds a quantity-only totals row, outputReportFoot returns
 * remark and signature rows, and onEndPage paints a nine-row header at the top of every page.
 * Column values and totals read the template's lines, while header and foot text come from the
 * data set's head row. The top margin keeps body rows clear of that header, so adding header rows
 * means raising it.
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

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBC65_L2_Report extends AbstractTranReport {

    /**
     * The file name also serves as the title suffix in onEndPage. Only top and bottom margins are
     * set in this constructor, not left or right.
     */
    public TranBC65_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);

        // This margin must cover the header, which is written from 10 units below the page top
        // down through its ninth row.
        getTemplate().setMarginTop(125f);
        getTemplate().setMarginBottom(10f);
    }

    @Override
    public void initColumns(PrintTemplate tempInfo) {
        tempInfo.addColumn(new StringColumn("It_", "序", 2));
        tempInfo.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 18).setAlign("center"));
        tempInfo.addColumn(new NumberColumn("Num_", "数量", 3));
        tempInfo.addColumn(new StringColumn("Unit_", "单位", 3));
        tempInfo.addColumn(new NumberColumn("ListUP_", "统一价", 4));
        tempInfo.addColumn(new StringColumn("CWCode_", "发货仓别", 4));
        tempInfo.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable t_report_body) {
        // One cell object is reused, so settings from the previous addCell persist unless reset.
        PdfPCell columnSum = createDataCell();
        SumRecord rec = new SumRecord(getTemplate().dataSet());
        rec.addField("Num_", "OriAmount_");
        rec.run();
        columnSum.setHorizontalAlignment(Element.ALIGN_LEFT);
        columnSum.setPhrase(new Paragraph(" 汇总：", getFont10()));
        columnSum.setColspan(2);
        t_report_body.addCell(columnSum);

        // Centre alignment set here applies to the quantity cell and all four blanks after it.
        columnSum.setHorizontalAlignment(Element.ALIGN_CENTER);
        columnSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", rec.getDouble("Num_")), getFont10()));
        columnSum.setColspan(1);
        t_report_body.addCell(columnSum);

        columnSum.setPhrase(new Paragraph("", getFont10()));
        columnSum.setColspan(1);
        t_report_body.addCell(columnSum);
        columnSum.setPhrase(new Paragraph("", getFont10()));
        columnSum.setColspan(1);
        t_report_body.addCell(columnSum);

        columnSum.setPhrase(new Paragraph("", getFont10()));
        columnSum.setColspan(1);
        t_report_body.addCell(columnSum);
        columnSum.setPhrase(new Paragraph("", getFont10()));
        columnSum.setColspan(1);
        t_report_body.addCell(columnSum);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable t_report_foot = new PdfPTable(5);
        // 设定列宽占页面百分比
        t_report_foot.setWidthPercentage(100);
        // 设置表格的对齐方式：
        t_report_foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 表格不跨页拆分
        t_report_foot.setKeepTogether(true);

        // 获取表头数据
        DataRow headIn = dataSet.head();

        PdfPCell foot = new PdfPCell();
        foot.setPaddingTop(3f);
        foot.setHorizontalAlignment(Element.ALIGN_TOP);
        foot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        foot.setBorder(PdfPCell.UNDEFINED);
        foot.setPaddingBottom(3f);
        foot.setColspan(5);
        foot.setPhrase(new Paragraph(headIn.getString("FootRemark"), getFont10()));
        t_report_foot.addCell(foot);

        // 设置表尾
        foot = new PdfPCell();
        // All five signature cells reuse this one cell and only change its phrase, so padding set
        // here applies to each of them.
        foot.setHorizontalAlignment(Element.ALIGN_TOP);
        foot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        foot.setBorder(PdfPCell.UNDEFINED);
        foot.setPaddingTop(8f);
        foot.setPaddingBottom(2f);
        foot.setColspan(1);
        foot.setPhrase(new Paragraph("审核：", getFont10()));
        t_report_foot.addCell(foot);

        foot.setPhrase(new Paragraph("备货：", getFont10()));
        t_report_foot.addCell(foot);

        foot.setPhrase(new Paragraph(String.format("业务：%s", headIn.getString("SalesName")), getFont10()));
        t_report_foot.addCell(foot);

        foot.setPhrase(new Paragraph(String.format("打印：%s", headIn.getString("PrintUser_")), getFont10()));
        t_report_foot.addCell(foot);

        // The maker field reads AppUser_, while the printer field above reads PrintUser_.
        foot.setPhrase(new Paragraph(String.format("制单：%s", headIn.getString("AppUser_")), getFont10()));
        t_report_foot.addCell(foot);

        return t_report_foot;
    }

    /**
     * Redraws the header from the head row on every page end. Any failure, such as a bad barcode
     * value or image, is rethrown wrapped in the unchecked ExceptionConverter.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8Note = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow headOut = getTemplate().dataSet().head();

            PdfPTable footer = new PdfPTable(4);
            footer.getDefaultCell().setMinimumHeight(5f);
            // An absolute total width is required before writeSelectedRows. The relative widths
            // 19:15:13:2 (sum 49) give the title's two left columns 34/49 of the width, about 69%.
            footer.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            footer.setWidths(new int[] { 19, 15, 13, 2 });// 四列

            // 公司信息
            PdfPCell cell = new PdfPCell();
            // Row 0 is a right-aligned 8-point line across all four columns, carrying the form
            // code and the configured system name.
            cell.setPaddingTop(0);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph("BC65-L2  " + MyConfig.product().pdfSysName()  + " 0000-00000000", font8Note));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            footer.addCell(cell);

            // 标题与抬头
            PdfPCell cell2 = new PdfPCell();
            // The title covers the left two columns of rows 1 and 2. The page number and
            // total-page image fill the right half of row 1, which leaves the right half of row 2
            // free for the barcode.
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setRowspan(2);

            cell2.setPhrase(new Paragraph(headOut.getString("CorpName_") + getTemplate().getFileName(), font18));
            footer.addCell(cell2);

            cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            footer.addCell(cell2);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setRight(0);
            footer.addCell(cell4);

            // 条形码
            PdfPCell cell5 = new PdfPCell();
            // Spanning two columns and two rows, the barcode fills the right half of rows 2 and 3.
            // HeadRemark, added next, therefore lands in the left half of row 3 under the title.
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(2);

            // 得到文字下方的画布
            PdfContentByte cb = writer.getDirectContentUnder();
            // 生成条形码
            Barcode128 barcode = new Barcode128();
            barcode.setCode(headOut.getString("TBNo_"));
            // Bars are 12 units high, and the document number TBNo_ is what gets encoded. Null
            // colours leave the library defaults.
            barcode.setBarHeight(12f);
            Image upc_a = barcode.createImageWithBarcode(cb, null, null);
            cell5.setImage(upc_a);
            footer.addCell(cell5); // 生成条形码

            cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(2);
            // Minimum height keeps row 3 at least 12 units tall even when HeadRemark is empty.
            cell5.setMinimumHeight(12f);
            cell5.setPhrase(new Paragraph(headOut.getString("HeadRemark"), font8));
            footer.addCell(cell5);

            // 单据信息
            cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setColspan(4);
            cell2.setPadding(1f);
            // setPadding(1f) first sets all four sides; this later call overrides only the top.
            // The negative value pulls the bill line up toward the barcode rows.
            cell2.setPaddingTop(-6f);
            String bill_info = String.format("结算客户：%s　日期：%s　仓别：%s　管理编号：%s", headOut.getString("CusName_"),
                    headOut.getFastDate("TBDate_"), headOut.getString("WHCode_"), headOut.getString("ManageNo_"));
            cell2.setPhrase(new Paragraph(bill_info, font10));
            footer.addCell(cell2);

            // 收货信息
            cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setColspan(4);
            cell2.setPadding(1f);
            bill_info = String.format("收货客户：%s　%s　%s　物流单号：%s", headOut.getString("RecName_"), headOut.getString("Contact_"),
                    headOut.getString("Tel1_"), headOut.getString("FastMail_"));
            cell2.setPhrase(new Paragraph(bill_info, font10));
            footer.addCell(cell2);

            // 收货地址
            cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setColspan(4);
            cell2.setPadding(1f);
            bill_info = String.format("收货地址：%s", headOut.getString("Address_"));
            cell2.setPhrase(new Paragraph(bill_info, font10));
            footer.addCell(cell2);

            cell2 = new PdfPCell();
            cell2.setColspan(4);
            cell2.setPadding(1f);
            cell2.setBorder(PdfPCell.UNDEFINED);
            String remark = String.format("备注说明：%s", headOut.getString("Remark_"));
            cell2.setPhrase(new Paragraph(remark, font10));
            footer.addCell(cell2);

            cell2 = new PdfPCell();
            cell2.setColspan(4);
            cell2.setPadding(1f);
            cell2.setPadding(1f);
            cell2.setBorder(PdfPCell.UNDEFINED);
            remark = String.format("付款条件：%s", headOut.getString("PayType"));
            cell2.setPhrase(new Paragraph(remark, font10));
            footer.addCell(cell2);

            footer.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
