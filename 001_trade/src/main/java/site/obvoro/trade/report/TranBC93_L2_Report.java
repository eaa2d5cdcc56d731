/*
 * Lays out a sales slip as a PDF on a 216×139 page. This class supplies the page header drawn in
 * onEndPage, the body columns, a totals row and a four-slot signature row. The header depends on
 * getReportCode and getHeadLines, and the totals row depends on getSumFields and the column order.
 * A subclass that overrides one of these hooks must keep the related settings consistent; for
 * example, more header lines need a larger top margin, as TranBC92_L2_Report does.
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
 * 销售单（L2，216×139毫米）：销售单（BC）的单头、明细与合计，数据取自 TAppTranBC.GetReportData1
 * <p>
 * 同类单据以此为基础，只改写不同之处：功能号 getReportCode、页头的单头资料 getHeadLines、栏位 initColumns、
 * 合计栏位 getSumFields，以及构造时的单据名称与纸张
 */
public class TranBC93_L2_Report extends AbstractTranReport {

    public TranBC93_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单");
        // Width and height are set here; subclasses such as TranBCBillReport and
        // TranBC96_L3_Report change them after calling this constructor.
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // 上边界预留页头（功能号、标题与条码、四行单头资料）的位置
        getTemplate().setMarginTop(115);
        getTemplate().setMarginBottom(10);
    }

    /**
     * 页头右上角的功能号
     */
    protected String getReportCode() {
        // Kept as a method so each subclass can print its own code without touching onEndPage.
        return "BC93-L2";
    }

    /**
     * 页头中标题与条码之下的单头资料，每项一行
     */
    protected List<String> getHeadLines(DataRow head) {
        // A new mutable list is built on each call, so an override can call super and append
        // lines, as TranBC92_L2_Report does.
        List<String> lines = new ArrayList<>();
        lines.add(String.format("结算客户：%s　日期：%s　单号：%s　管理编号：%s", head.getString("CusName_"),
                head.getFastDate("TBDate_"), head.getString("TBNo_"), head.getString("ManageNo_")));
        lines.add(String.format("收货客户：%s　%s　%s　仓别：%s", head.getString("RecName_"), head.getString("Contact_"),
                head.getString("Tel1_"), head.getString("WHCode_")));
        lines.add(String.format("收货地址：%s", head.getString("Address_")));
        lines.add(String.format("备注说明：%s　付款条件：%s", head.getString("Remark_"), head.getString("PayType")));
        return lines;
    }

    /**
     * 合计行加总的栏位
     */
    protected String[] getSumFields() {
        // A new array is returned on each call; outputTableSum calls this twice and relies on
        // getting the same codes both times.
        return new String[]{"Num_", "OriAmount_"};
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    /**
     * 合计行：标题占第一个加总栏位之前的各栏，加总栏位下为其合计，其余栏位留空
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // The list form is used only for the contains checks below.
        List<String> fields = Arrays.asList(getSumFields());
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField(getSumFields());
        // run() computes the sums over the detail rows before any getDouble read.
        sumRecord.run();

        List<Column> columns = getTemplate().getColumns();
        // The scan starts at 1, so the label always covers at least the first column, and it stops
        // at the first column whose code is a sum field. With this class's columns, Num_ is index
        // 4, so first is 4 and the label covers 序, 料品编号, 品名规格 and 单位. If no column matches, first
        // equals the column count and the label spans the whole row.
        int first = 1;
        while (first < columns.size() && !fields.contains(columns.get(first).getCode()))
            first++;

        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setColspan(first);
        cell.setPhrase(new Paragraph(" 合计：", getFont10()));
        table.addCell(cell);
        // Back to single-column cells, so the label span plus the remaining cells equals the
        // column count.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        for (int i = first; i < columns.size(); i++) {
            String code = columns.get(i).getCode();
            // Columns that are sum fields get their total, formatted with the pattern #.####; the
            // other columns get an empty cell, for example 单价 and 备注 in this class.
            String text = fields.contains(code) ? Utils.formatFloat("#.####", sumRecord.getDouble(code)) : "";
            cell.setPhrase(new Paragraph(text, getFont10()));
            table.addCell(cell);
        }
    }

    /**
     * 签字栏：制单、业务、打印与客户签收
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        // Four cells in one row, one per signature slot.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature row from being split across pages.
        table.setKeepTogether(true);

        // The same borderless cell is reused, and only its phrase changes for each slot.
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop(5);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("客户签收：", getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * 页头：功能号，公司名称与单据名称，页次，单号条码，单头资料
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The fonts are built on every page from the Chinese base font.
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // Four header columns with relative widths 19:15:11:2.
            PdfPTable pageHead = new PdfPTable(4);
            pageHead.getDefaultCell().setMinimumHeight(5f);
            // writeSelectedRows below needs an absolute total width; here that is the space
            // between the left and right margins.
            pageHead.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            pageHead.setWidths(new int[]{19, 15, 11, 2});

            // 功能号
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // The first header row is a single right-aligned cell across all four columns.
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(getReportCode() + "  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8));
            pageHead.addCell(cell);

            // 公司名称与单据名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(2);
            // Spans two columns and two rows, so the next two cells fill columns three and four of
            // the first of those rows.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font16));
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

            // 单号条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            // Fills columns three and four of the second spanned row beside the title; the cell is
            // added even without a barcode, so that row stays complete.
            cell.setColspan(2);
            cell.setPaddingLeft(6f);
            // No barcode is drawn when TBNo_ is empty.
            if (!"".equals(head.getString("TBNo_"))) {
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 barcode = new Barcode128();
                barcode.setCode(head.getString("TBNo_"));
                barcode.setBarHeight(12f);
                cell.setImage(barcode.createImageWithBarcode(cb, null, null));
            }
            pageHead.addCell(cell);

            // 单头资料
            for (String line : getHeadLines(head)) {
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setColspan(4);
                cell.setPadding(1f);
                cell.setPhrase(new Paragraph(line, font10));
                pageHead.addCell(cell);
            }

            // 页头置于上边界预留的位置
            pageHead.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5,
                    writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure is wrapped in iText's
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
