/*
 * Builds an A4 outbound-warehouse notice as a PDF: a nine-column item table, a totals row, a
 * sign-off footer, and a header drawn on every page. The constructor sets the page size and
 * margins. initColumns fixes the column order that outputTableSum must match cell for cell.
 * onEndPage writes the header table at a fixed spot, using head fields from the same data set
 * whose rows fill the body and the totals. The top margin leaves room for that header.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBC75_A4_Report extends AbstractTranReport {

    public TranBC75_A4_Report(HttpServletResponse resp) {
        super(resp);

        // The file name doubles as the bill title: onEndPage appends it to CorpName_ in the
        // header.
        this.getTemplate().setFileName("出仓通知单");
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
        // The top margin keeps body rows clear of the header block that onEndPage draws.
        this.getTemplate().setMarginTop(112);
        this.getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The order here fixes how the totals row lines up. Its four-column label covers It_,
        // PartCode_, Desc_ and Spec_, and the five cells after it fall under NumAndBoxUnit_
        // through Remark_.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 5).setAlign("center"));
        template.addColumn(new StringColumn("Desc_", "品名", 10).setAlign("center"));
        template.addColumn(new StringColumn("Spec_", "规格", 8));
        template.addColumn(new StringColumn("NumAndBoxUnit_", "数量", 3));
        template.addColumn(new StringColumn("NumAndUnit_", "说明", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // PackageNum_ has no column of its own. Its total is printed under NumAndBoxUnit_, and the
        // Num_ total under NumAndUnit_.
        sum.addField("Num_", "OriAmount_", "PackageNum_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);

        // 包装数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("PackageNum_")), getFont10()));
        // Colspan goes back to 1 here and stays 1 for the four cells after it, because the cell is
        // reused. That gives 4 + 5 = 9, matching the nine columns.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);

        // 单价
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        //金额
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);

        //备注
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four columns match the four sign-off entries, so the footer is a single row.
        // keepTogether asks iText not to split it across pages.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        // 表尾
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(8f);
        cell.setPaddingBottom(2f);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务人员：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        // The padding is set after the third entry is added, so only the fourth entry, the printer
        // name, is pushed right.
        cell.setPaddingLeft(78f);
        cell.setPhrase(new Paragraph(String.format("打单：%s", head.getString("PrintUser_")), getFont10()));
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
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // The table must have a total width before writeSelectedRows can draw it. The width is
            // the page width minus both side margins, split 19:15:13:2.
            table.setWidths(new int[]{19, 15, 13, 2});
            // 报表代码与系统名称
            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0f);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph("BC75-A4  " + MyConfig.product().pdfSysName() + " 010-55501234", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            // 单名
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title spans columns 0-1 of rows 1 and 2, leaving columns 2 and 3 of row 1 for
            // the page number and the total-page image.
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
            // 空白占位
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("", f8));
            table.addCell(cell);

            // 结算单位、日期、仓别、管理编号
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            // The extra top padding opens a gap between the title block and the customer lines.
            cell.setPaddingTop(20f);
            String text = String.format("结算单位：%s　日期：%s　仓别：%s　管理编号：%s", head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);
            // 联系方式
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s", head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("客户地址：%s", head.getString("Address_")), f10));
            table.addCell(cell);
            // 备注
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell);
            // The header rows are drawn with their top edge 10 units below the page top and their
            // left edge on the left margin.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // Page events cannot throw checked exceptions, so any failure is rethrown inside
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
