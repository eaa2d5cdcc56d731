/*
 * Builds a narrow PDF retail receipt from a DataSet whose head row holds payment totals and whose
 * rows are sold items. The constructor sets a small page and tight margins, and initColumns picks
 * the item columns. outputReportFoot lists totals, change and signature lines after the items.
 * onEndPage draws the title, phone and document number at a fixed spot on each page. One fixed
 * corp number changes the layout in three ways: a smaller top margin with the title moved up, a
 * name-only item column, and an extra address line in the foot.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.ComplexColumn;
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

public class TranBE05_Report extends AbstractTranReport {

    /**
     * corpNo sets the top margin before any data is read. The margin must leave room for the
     * header that onEndPage writes 10 units below the page top, and the branch that uses 50 also
     * shifts that header up in onEndPage.
     */
    public TranBE05_Report(HttpServletResponse response, String corpNo) {
        super(response);
        getTemplate().setMarginLeft(12f);
        getTemplate().setMarginRight(10f);
        getTemplate().setMarginBottom(10f);
        if ("191031".equals(corpNo)) {
            getTemplate().setMarginTop(50f);
        } else {
            getTemplate().setMarginTop(70f);
        }
        getTemplate().setFileName("零售小票");
        getTemplate().setPageHeight(210);
        getTemplate().setPageWidth(58);
        // Shrinking the shared getFont10 font to 8 and turning borders off fits the item lines to
        // the narrow page.
        getFont10().setSize(8);
        setShowBorder(false);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The corp number is read from the head row here, so the template's data set must already
        // be set when initColumns runs. For every other corp, ComplexColumn combines Desc_ and
        // Spec_ under one heading.
        String corpNo = template.dataSet().head().getString("CorpNo_");
        if ("191031".equals(corpNo)) {
            template.addColumn(new StringColumn("Desc_", "品名", 8).setAlign("left"));
        } else {
            template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名", 8).setAlign("left"));
        }
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("GoodUP_", "原价", 4));
        template.addColumn(new NumberColumn("OirUP_", "售价", 4));
        template.addColumn(new StringColumn("OriAmount", "金额", 4));
    }

    /**
     * Adds nothing, so the item table has no totals row and totals appear only in the foot, taken
     * from head fields.
     */
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

        Font ftChn = new Font(getChineseFont(), 9, Font.NORMAL);
        // Every cell spans all four columns, so each text is one full-width line.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        // 虚线
        PdfPCell cell0 = new PdfPCell();
        cell0.setHorizontalAlignment(Element.ALIGN_TOP);
        cell0.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell0.setBorder(PdfPCell.UNDEFINED);
        cell0.setPaddingTop(1);
        cell0.setPhrase(new Paragraph("----------------------------------------", ftChn));
        cell0.setColspan(4);
        table.addCell(cell0);

        // 合计数量 应收金额
        PdfPCell cell1 = new PdfPCell();
        cell1.setBorder(PdfPCell.UNDEFINED);
        // Values are head doubles printed with %s, so a quantity of 3 prints as "3.0" and no
        // rounding is applied.
        cell1.setPhrase(new Paragraph(String.format("合计数量：%s", head.getDouble("TNum")), ftChn));
        cell1.setColspan(4);
        table.addCell(cell1);
        // cell1 is one object given a new phrase before each addCell, so the lines come out in the
        // order of these calls.
        cell1.setPhrase(new Paragraph(String.format("应收金额：%s", head.getDouble("TOriAmount_")), ftChn));
        table.addCell(cell1);

        // 实收金额 找零金额 折让金额
        cell1.setPhrase(new Paragraph(String.format("实收金额：%s", head.getDouble("PayAmount_")), ftChn));
        table.addCell(cell1);
        cell1.setPhrase(new Paragraph(String.format("找零金额：%s", head.getDouble("GiveAmount_")), ftChn));
        table.addCell(cell1);
        cell1.setPhrase(new Paragraph(String.format("折让金额：%s", head.getDouble("DiscountAmount_")), ftChn));
        table.addCell(cell1);
        // 虚线
        table.addCell(cell0);

        // 管理编号
        cell1.setPhrase(new Paragraph(head.getString("ManageNo_"), ftChn));
        table.addCell(cell1);
        // 日期
        cell1.setPhrase(new Paragraph(String.format("日期：%s", head.getDatetime("AppDate_")), ftChn));
        table.addCell(cell1);
        // 制单人
        cell1.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), ftChn));
        table.addCell(cell1);

        // 根据CorpNo判断是否特定输出参数
        if ("191031".equals(head.getString("CorpNo_"))) {
            cell1.setPhrase(new Paragraph(String.format("地址：%s", head.getString("FootRemark_")), ftChn));
            table.addCell(cell1);
        }

        // 请妥善保管购物凭证！多谢惠顾！
        cell1.setPhrase(new Paragraph("请妥善保管购物凭证！多谢惠顾！", ftChn));
        table.addCell(cell1);
        return table;
    }

    /**
     * Writes a one-column header at fixed coordinates as each page ends. Errors are wrapped in
     * ExceptionConverter because the callback cannot throw checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font ftChn18 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font ftChn10 = new Font(getChineseFont(), 9, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(1); //设置表格列组
            table.getDefaultCell().setMinimumHeight(1f);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight()); //设置表格宽度为固定值
            table.setWidths(new int[]{1}); // 设置每列占有正文宽度的比例

            // 标题
            PdfPCell cell1 = new PdfPCell();
            cell1.setColspan(4);
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setPhrase(new Paragraph(head.getString("Title_"), ftChn18));
            // 指定帐套的标题上移
            if ("191031".equals(head.getString("CorpNo_"))) {
                // Negative top padding lifts the title to match the smaller top margin set for
                // this corp in the constructor.
                cell1.setPaddingTop(-10F);
            }
            table.addCell(cell1);

            // 电话与单号
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Phone and document number share one cell, separated by dashed lines placed with
            // embedded newlines.
            cell2.setPhrase(new Paragraph(String.format("电话：%s\n----------------------------------------\n单号：%s\n----------------------------------------",
                    head.getString("Tel1_"), head.getString("TBNo_")), ftChn10));
            table.addCell(cell2);

            // 设置绝对位置,打印到多种类型上
            table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10F, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
