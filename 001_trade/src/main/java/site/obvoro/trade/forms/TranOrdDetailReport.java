/*
 * Prints order details as a PDF on top of AbstractTranReport's PrintTemplate. The constructor sets
 * the file name and margins, and initColumns declares ten body columns with relative widths.
 * outputTableSum appends a quantity total row and a signature row below the body, and onEndPage
 * draws a header table near the top of the page. The signature row reads PrintUser_ and the page
 * header reads CusName_, both from the template DataSet's head.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranOrdDetailReport extends AbstractTranReport {

    public TranOrdDetailReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("打印明细");
        // The top margin is much larger than the bottom one to leave room for the table onEndPage
        // writes starting 13 points below the page top.
        getTemplate().setMarginTop(44);
        getTemplate().setMarginBottom(10);
        getTemplate().setMarginLeft(15);
        getTemplate().setMarginRight(15);
    }


    @Override
    public void initColumns(PrintTemplate template) {

        // The ten columns have relative widths 3,7,10,5,4,4,4,6,6,6. The summary and signature
        // rows below must each span exactly ten columns to stay aligned.
        template.addColumn(new StringColumn("RecNo", "序", 3));
        template.addColumn(new StringColumn("ManageNo_", "下单编号", 7));
        template.addColumn(new StringColumn("Desc_", "型号", 10));
        template.addColumn(new StringColumn("Spec_", "颜色", 5));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OutNum_", "已交", 4));
        template.addColumn(new NumberColumn("NotFNum", "欠单", 4));
        template.addColumn(new StringColumn("Num", "补交数量", 6));
        template.addColumn(new StringColumn("Date", "补交日期", 6));
        template.addColumn(new StringColumn("Remark", "备注", 6));

    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {


        // One cell is reused for every add, so alignment carries over until changed and colspan is
        // set explicitly each time.
        PdfPCell cell = createDataCell();

        // Only Num_ is totalled across the template's DataSet.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        //汇总
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The label spans the first four columns (序 to 颜色), so the total lands under 数量; five
        // blank cells then fill 已交 to 备注, giving 4+1+5=10.
        cell.setPhrase(new Paragraph("汇总：", getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // "#.##" prints at most two decimals and drops trailing zeros, e.g. 30 prints as "30" and
        // 12.5 as "12.5".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        //制表人 打印人在DataSet的head中
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The signature row spans 3+4+3=10 columns.
        cell.setPhrase(new Paragraph(String.format("制表人：%s", getTemplate().dataSet().head().getString("PrintUser_")), getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("初检人：", getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("复核人：", getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The header uses the Chinese base font at 11.5 points.
            Font f10 = new Font(getChineseFont(), 11.5F, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);

            //设置表格宽度
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            //设置列宽度
            table.setWidths(new int[]{15, 25, 18, 15, 10, 5});

            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(6);
            // iText border sides are TOP=1, BOTTOM=2, LEFT=4 and RIGHT=8. The title drops its
            // bottom border, the customer cell drops bottom and right (10), and the date cell
            // drops bottom and left (6), so the three cells read as one framed block.
            cell.disableBorderSide(2);
            cell.setPhrase(new Paragraph("某某制造厂", f10));
            table.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell2.setColspan(3);
            cell2.disableBorderSide(10);
            cell2.setPhrase(new Paragraph(String.format("客户：%s", head.getString("CusName_")), f10));
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setColspan(3);
            cell3.disableBorderSide(6);
            // The date is the moment of rendering, not a date from the document data.
            cell3.setPhrase(new Paragraph(String.format("日期：%s", new Datetime().getDate()), f10));
            table.addCell(cell3);

            // Rows are written to the direct content at the left margin, 13 points below the page
            // top, outside the body's flow.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 13, writer.getDirectContent());
        } catch (Exception de) {
            // Any failure is rethrown as iText's unchecked ExceptionConverter, since the method
            // declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }

}
