/*
 * Shared layout for form-style transaction printouts built on AbstractTranReport. Subclasses
 * supply the form code, head lines and signature items; this class supplies default columns and
 * sum fields. At the end of each page, onEndPage writes a page header at a fixed offset from the
 * page top. outputTableSum adds a total row to the body table, and outputReportFoot builds a
 * single signature row. The header and the total row both read the template's current data set, so
 * it must hold the right data before pages are finished.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/**
 * 单据格式（进货、退货、订单、出货通知等）打印的共同部分：页头为公司名称、功能号、单据名称、页次、单号条码与单头资料，
 * 表身之后为合计行与一行签名栏
 * <p>
 * 子类给出功能号、单头资料与签名栏，需要时另给栏位与合计的栏位
 */
public abstract class TranFormReport extends AbstractTranReport {

    public TranFormReport(HttpServletResponse response) {
        super(response);
    }

    /**
     * 页头右上角的功能号
     */
    protected abstract String getFormCode();

    /**
     * 页头条码之下的单头资料，依次排列，每行两项；落单的最后一项独占一行
     */
    protected abstract List<String> getHeadLines(DataRow head);

    /**
     * 表尾签名栏的各项
     */
    protected abstract List<String> getFootLines(DataRow head);

    /**
     * 页头的公司名称
     */
    protected String getCorpName(DataRow head) {
        return head.getString("CorpName_");
    }

    /**
     * 页头所印的单头
     */
    protected DataRow getPageHead() {
        // Reads the head of whatever data set the template holds at that moment. A subclass that
        // swaps the template's data set therefore changes what the next page header shows.
        return getTemplate().dataSet().head();
    }

    /**
     * 页头条码的内容（单号），为空时不印条码
     */
    protected String getBarcode(DataRow head) {
        // onEndPage skips the barcode when this returns an empty string; any other value is
        // encoded as Code 128.
        return head.getString("TBNo_");
    }

    /**
     * 合计行所合计的栏位，依表身栏位的次序，且须都是表身的栏位
     */
    protected String[] getSumFields() {
        return new String[]{"Num_", "OriAmount_"};
    }

    @Override
    public void initColumns(PrintTemplate template) {
        addStandardColumns(template);
    }

    /**
     * 标准栏位：序、料品编号、品名规格、单位、数量、单价、金额与备注
     */
    protected void addStandardColumns(PrintTemplate template) {
        // Relative widths sum to 52 (2+8+18+3+4+4+5+8).
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    /**
     * 不显示单价金额的栏位：序、料品编号、品名规格、单位、数量与备注（合计栏位须只有数量）
     */
    protected void addQuantityColumns(PrintTemplate template) {
        // Relative widths sum to 47 (2+8+20+3+4+10).
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * 合计行：合计的栏位印合计数，之前各栏合为“合计：”，其后相连的其它栏位各合为一格留空
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        String[] fields = getSumFields();
        // Totals are recomputed over the whole template data set each time the total row is built.
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField(fields);
        sumRecord.run();

        List<String> codes = new ArrayList<>();
        for (Column column : getTemplate().getColumns())
            codes.add(column.getCode());
        List<String> sumFields = Arrays.asList(fields);
        // fields[0] must be a column code. Its index becomes the span of the label cell. Example:
        // with the standard columns Num_ is at index 4, so the label spans the first four columns.
        int first = codes.indexOf(fields[0]);

        // One cell object is reused, and its span, alignment and phrase are set again before every
        // addCell.
        PdfPCell cell = createDataCell();
        // 合计标题占合计栏位之前的各栏
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setColspan(first);
        cell.setPhrase(new Paragraph(" 合计：", getFont10()));
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // From the first sum field onward, each non-sum column is counted in blank. A run of
        // blanks is emitted as one empty cell just before the next total. Example: the standard
        // columns with Num_ and OriAmount_ give label span 4, the Num_ total, a blank of 1 for the
        // unit price, the OriAmount_ total, then a trailing blank of 1 for the remark, 8 columns
        // in all.
        int blank = 0;
        for (int i = first; i < codes.size(); i++) {
            if (!sumFields.contains(codes.get(i))) {
                blank++;
                continue;
            }
            if (blank > 0) {
                cell.setColspan(blank);
                cell.setPhrase(new Paragraph("", getFont10()));
                table.addCell(cell);
                blank = 0;
            }
            cell.setColspan(1);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sumRecord.getDouble(codes.get(i))), getFont10()));
            table.addCell(cell);
        }
        // Flushes the columns after the last total so the row covers every column of the table.
        if (blank > 0) {
            cell.setColspan(blank);
            cell.setPhrase(new Paragraph("", getFont10()));
            table.addCell(cell);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        List<String> lines = getFootLines(dataSet.head());
        // Each signature item gets one column, so the items spread evenly across the full width.
        // setKeepTogether asks iText not to split the table across pages.
        PdfPTable table = new PdfPTable(lines.size());
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // A borderless cell with top padding is reused for every signature item.
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop(5);
        for (String line : lines) {
            cell.setPhrase(new Paragraph(line, getFont10()));
            table.addCell(cell);
        }
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt from the Chinese base font on each page end.
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getPageHead();

            // The header is a five-column grid with relative widths 19:15:7:12:2. The name and
            // title take the first three columns; the form code and barcode take the last two.
            PdfPTable pageHead = new PdfPTable(5);
            pageHead.getDefaultCell().setMinimumHeight(5f);
            // A total width is required because writeSelectedRows places the table at absolute
            // coordinates. It equals the page width minus the left and right margins.
            pageHead.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            pageHead.setWidths(new int[]{19, 15, 7, 12, 2});

            // 公司名称
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPaddingLeft(72f);
            cell.setColspan(3);
            // A rowspan of 2 keeps the company name beside both the form-code row and the
            // page-number row.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(getCorpName(head), font16));
            pageHead.addCell(cell);

            // 功能号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(getFormCode() + "  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8));
            pageHead.addCell(cell);

            // 页次
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", font8));
            pageHead.addCell(cell);

            // 总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.NO_BORDER);
            pageHead.addCell(cell);

            // 单据名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingLeft(72f);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(getTemplate().getFileName(), font16));
            pageHead.addCell(cell);

            // 单号条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(2);
            cell.setPaddingLeft(6f);
            String code = getBarcode(head);
            // With an empty code the cell is still added, so the row keeps its five columns.
            if (!"".equals(code)) {
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 barcode = new Barcode128();
                barcode.setCode(code);
                barcode.setBarHeight(12f);
                // createImageWithBarcode draws into the writer's under-content layer, and the
                // result becomes the cell image.
                cell.setImage(barcode.createImageWithBarcode(cb, null, null));
            }
            pageHead.addCell(cell);

            // 单头资料：每行两项，各占两栏与三栏，落单的最后一项占满一行
            List<String> lines = getHeadLines(head);
            // Even indexes start a pair with span 2, and odd indexes complete it with span 3,
            // filling the five columns. A last item at an even index spans all 5. Example: 3 items
            // give rows [2,3] and [5]; 8 items give four full rows.
            for (int i = 0; i < lines.size(); i++) {
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                if (i % 2 == 1)
                    cell.setColspan(3);
                else
                    cell.setColspan(i == lines.size() - 1 ? 5 : 2);
                cell.setPhrase(new Paragraph(lines.get(i), font10));
                pageHead.addCell(cell);
            }

            // 页头置于上边界预留的位置
            pageHead.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 15,
                    writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage declares no checked exceptions, so checked exceptions are wrapped in
            // ExceptionConverter to leave it.
            throw new ExceptionConverter(e);
        }
    }
}
