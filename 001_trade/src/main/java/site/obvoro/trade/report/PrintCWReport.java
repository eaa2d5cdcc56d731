/*
 * Renders a narrow-page PDF picking list split into groups: the caller passes one DataSet per
 * group through setList, calls init with the page width, and initColumns supplies the four
 * template columns. outputBody walks the groups in order and points the template at each one. For
 * each group it writes the detail table with a quantity-total row, and between groups it adds a
 * sign-off footer and starts a new page. onEndPage draws the shipment header at a fixed spot on
 * every page from the head of whichever group the template holds at that moment, which is why a
 * large top margin is reserved.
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
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class PrintCWReport extends AbstractTranReport {
    /**
     * One DataSet per group, printed in list order, each starting on a fresh page; with an empty
     * list outputBody writes no table at all.
     */
    private List<DataSet> list = new ArrayList<>();
    /**
     * Page width given to init and read again by initColumns to pick column weights; if init has
     * not run it is 0 and the wider layout is chosen.
     */
    private int width;

    public PrintCWReport(HttpServletResponse response) {
        super(response);
    }

    public void init(int width) {
        this.width = width;
        getTemplate().setMarginLeft(12);
        getTemplate().setMarginRight(12);
        getTemplate().setMarginBottom(10);
        getTemplate().setFileName("仓别分拣单");
        // The top margin leaves room for the seven header rows that onEndPage draws above the body
        // flow.
        getTemplate().setMarginTop(115);

        // Fixed page height with the caller-chosen width; a group longer than one page flows onto
        // further pages of the same size.
        getTemplate().setPageHeight(300);
        getTemplate().setPageWidth(width);
        // Changes the inherited font object from 10 to 9 points for everything that uses it after
        // this call.
        getFont10().setSize(9f);
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // The dataSet argument is used only for the footer; the printed rows come from the list.
        for (int i = 0; i < this.getList().size(); i++) {
            // setDataSet must come first: createBodyTable, outputTableSum and onEndPage all read
            // the group through the template, so the header on these pages shows this group's
            // head.
            this.getTemplate().setDataSet(this.getList().get(i));
            PdfPTable table = this.createBodyTable(this.getTemplate().getColumns(), this.getList().get(i));
            // The total row is appended to the same table, so it sits directly under the group's
            // last item row.
            this.outputTableSum(table);
            document.add(table);
            // Footer and page break are added only between groups, e.g. with three groups, groups
            // 1 and 2 each get a footer and a new page, while group 3 ends with just its table.
            if (i != this.getList().size() - 1) {
                // The footer reads the head of the dataSet argument rather than the current group,
                // so every footer shows the same maker and printer.
                PdfPTable tableSum = this.outputReportFoot(dataSet);
                if (tableSum != null)
                    document.add(tableSum);
                // Ending the page fires onEndPage while the template still points at group i, so
                // that page's header belongs to group i.
                document.newPage();
            }
        }
    }


    public void initColumns(PrintTemplate template) {
        // Four columns either way; weights sum to 23 at width 80 (7+10+3+3) and 25 otherwise
        // (7+10+4+4), so quantity and location get about 13% each in the narrow layout instead of
        // 16%.
        if (width == 80) {
            template.addColumn(new StringColumn("PartCode_", "料号", 7));
            template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 10));
            template.addColumn(new NumberColumn("Num_", "数量", 3));
            template.addColumn(new StringColumn("CWCodeAndDefaultCW", "仓别储位", 3));
        } else {
            template.addColumn(new StringColumn("PartCode_", "料号", 7));
            template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 10));
            template.addColumn(new NumberColumn("Num_", "数量", 4));
            template.addColumn(new StringColumn("CWCodeAndDefaultCW", "仓别储位", 4));
        }
    }

    /**
     * Sums Num_ over the template's current dataset and appends one row of four borderless cells
     * lined up with the four columns: blank, label, the total under the quantity column, blank.
     */
    public void outputTableSum(PdfPTable tableBody) {
        // Reads the template's dataset, so it has to be called after setDataSet for the group
        // being totalled.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        Font f10 = new Font(super.getChineseFont(), 10, Font.NORMAL);
        PdfPCell cell;
        cell = this.createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPhrase(new Paragraph(" "));
        tableBody.addCell(cell);

        cell = this.createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPhrase(new Paragraph("总数量：", f10));
        tableBody.addCell(cell);

        cell = this.createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorder(PdfPCell.UNDEFINED);
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, e.g. items of 2
        // and 3.5 print "5.5" and a total of 5 prints "5".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), f10));
        tableBody.addCell(cell);

        cell = this.createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPhrase(new Paragraph(" "));
        tableBody.addCell(cell);
    }

    /**
     * Builds a sign-off block of three full-width rows: a blank approval line to sign, the maker
     * from AppName_ and the printer from PrintUser_. Each cell spans all four columns.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f10 = new Font(super.getChineseFont(), 10, Font.NORMAL);
        // 尾部表格
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the three rows together on one page instead of splitting them.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell;

        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(1f);
        cell.setPhrase(new Paragraph("审核：", f10));
        cell.setColspan(4);
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppName_")), f10));
        cell.setColspan(4);
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), f10));
        cell.setColspan(4);
        table.addCell(cell);

        return table;
    }

    /**
     * Page event that draws the title and shipment fields as an absolute table outside the
     * document flow, so they appear on every page whatever the body holds.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f9 = new Font(super.getChineseFont(), 9, Font.NORMAL);
            Font f11 = new Font(super.getChineseFont(), 11, Font.NORMAL);
            // Head of the group currently set on the template, which outputBody keeps in step with
            // the page being closed.
            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // Absolute writing needs an explicit total width, here the page width minus the left
            // and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Every row spans all four columns, so these weights do not change how the header
            // looks.
            table.setWidths(new int[]{16, 25, 3, 2});
            PdfPCell cell;

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            // Title is the file name set in init.
            cell.setPhrase(new Paragraph(this.getTemplate().getFileName(), f11));
            cell.setPaddingBottom(6f);
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingBottom(3f);
            cell.setPhrase(new Paragraph(String.format("出货单号：%s", head.getString("TBNo_")), f9));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingBottom(3f);
            cell.setPhrase(new Paragraph(String.format("出货日期：%s", head.getFastDate("TBDate_")), f9));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPaddingBottom(3f);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("出货客户：%s", head.getString("CusName_")), f9));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPaddingBottom(3f);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("收货人：%s", head.getString("Contact_")), f9));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPaddingBottom(3f);
            cell.setBorder(PdfPCell.UNDEFINED);
            // The picking number uses the 11-point font so it stands out from the 9-point fields
            // around it.
            cell.setPhrase(new Paragraph(String.format("拣货号：%s", head.getString("PickingNo_")), f11));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPaddingBottom(3f);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format("备注：%s", head.getString("Remark_")), f9));
            table.addCell(cell);

            // Rows 0 to 6 are the seven cells added above; the table's top edge sits 7 points
            // below the page top, at the left margin. Adding a header row needs a higher end index
            // and possibly a larger top margin.
            table.writeSelectedRows(0, 7, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 7, writer.getDirectContent());
        } catch (Exception de) {
            // The page-event signature cannot throw checked exceptions, so any failure is rethrown
            // wrapped in the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }

}
