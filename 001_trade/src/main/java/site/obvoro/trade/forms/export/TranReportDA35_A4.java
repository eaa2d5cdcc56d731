/*
 * Prints a processing material sheet for purchase detail lines. For each item, outputBody starts a
 * page with a part table (code, quantity, name, spec and picture), then a material table and a
 * process table, each under a bold caption, and then a signature footer. Callers fill dataOutL1
 * and dataOutL2 for the first item and may pass further items through setList. Before each item is
 * printed, current is set to that item's head, so getPageHead follows the item being printed.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 采购明细的加工用料单（A4）：每笔勾选的采购明细（TAppTranDA.getBomDetail）一页起印，
 * 先印商品资料与图片，再印其 BOM 的用料（Out1）与工序（Out2）
 * <p>
 * 第一笔的用料与工序由调用方放入 dataOutL1、dataOutL2，其余各笔取自其资料的 Out1、Out2；
 * ShowNull 的行为无 BOM 时留供手写的空行
 */
public class TranReportDA35_A4 extends TranDAReport {
    private static final Logger log = LoggerFactory.getLogger(TranReportDA35_A4.class);
    /**
     * Items to print, one per page. When the list is left empty, outputBody prints only the
     * dataset it is given.
     */
    private List<DataSet> list = new ArrayList<>();
    /**
     * Holds material rows for the first item only. Later items read theirs from JSON, so this set
     * is not used for them.
     */
    private final DataSet dataOutL1 = new DataSet();
    private final DataSet dataOutL2 = new DataSet();
    // 正在输出的一笔明细的单头，供页头使用
    private DataRow current;

    public TranReportDA35_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("加工用料单");
        getTemplate().setMarginTop(100);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }

    /**
     * Returns the field itself rather than a copy, so the caller appends rows to it before
     * exporting.
     */
    public DataSet dataOutL1() {
        return dataOutL1;
    }

    public DataSet dataOutL2() {
        return dataOutL2;
    }

    /**
     * 用料的栏位
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // The widths act as relative weights in createL1Table and add up to 57. For example, 品名规格
        // gets 16/57 of the width, about 28%.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new StringColumn("Name_", "工序", 6));
        template.addColumn(new NumberColumn("AssNum_", "用量", 4));
        template.addColumn(new NumberColumn("BaseNum_", "底数", 4));
        template.addColumn(new NumberColumn("LoseRate_", "损耗率", 4));
        template.addColumn(new NumberColumn("NeedNum_", "需求量", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // List.of wraps the single dataset, so one loop handles both cases.
        List<DataSet> items = list.isEmpty() ? List.of(dataSet) : list;
        for (int i = 0; i < items.size(); i++) {
            DataSet item = items.get(i);
            // Only the second and later items force a new page. The first item uses the page that
            // is already open.
            if (i > 0)
                document.newPage();
            // Set before any output, so getPageHead returns this item's head from this point on.
            current = item.head();
            // Index 0 always uses the caller-filled sets, even when the list is empty. The other
            // items parse Out1 from record 0 and Out2 from record 1.
            DataSet dataL1 = i == 0 ? dataOutL1 : readOut(item, 0, "Out1");
            DataSet dataL2 = i == 0 ? dataOutL2 : readOut(item, 1, "Out2");

            document.add(createPartTable(item.head()));
            document.add(createCaption("用料"));
            document.add(createL1Table(dataL1));
            document.add(createCaption("工序"));
            document.add(createL2Table(dataL2));
            document.add(outputReportFoot(item));
        }
    }

    /**
     * Parses the JSON stored in the given field of the record at the given index. If the item has
     * too few records, the result is an empty set and the table prints only its title row. For
     * example, an item with a single record yields an empty Out2.
     */
    private static DataSet readOut(DataSet item, int index, String field) {
        DataSet result = new DataSet();
        if (item.size() > index)
            result.setJson(item.records().get(index).getString(field));
        return result;
    }

    private PdfPTable createPartTable(DataRow head) throws DocumentException {
        Font font10 = getFont10();
        // Three columns weighted 14:14:8. Cells are added in the order code, quantity, picture,
        // name, spec, so the picture cell with row span 2 fills the right column of both rows.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{14, 14, 8});
        // One cell object is reused because iText copies a cell on addCell. Changing its phrase
        // afterwards does not affect cells already added.
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(2);
        String[] lines = {
                "料品编号：" + head.getString("PartCode_"),
                "加工数量：" + Utils.formatFloat("#.####", head.getDouble("Num_")),
                "品名：" + head.getString("Desc_"),
                "规格：" + head.getString("Spec_")};
        PdfPCell image = createPartImage(head.getString("ImageUrl_"));
        for (int i = 0; i < lines.length; i++) {
            cell.setPhrase(new Paragraph(lines[i], font10));
            table.addCell(cell);
            if (i == 1)
                table.addCell(image);
        }
        return table;
    }

    private PdfPCell createPartImage(String imageUrl) {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setRowspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // An empty URL still returns the borderless cell spanning two rows, so the part table
        // keeps its layout.
        if (Utils.isEmpty(imageUrl))
            return cell;
        try {
            Image image = Image.getInstance(imageUrl);
            // Fits the picture within 60 by 60 points and keeps its aspect ratio.
            image.scaleToFit(60, 60);
            cell.setImage(image);
        } catch (IOException | DocumentException e) {
            // A picture that cannot be read does not stop the print. The problem is logged and a
            // placeholder text takes the picture's place.
            log.warn("商品图片 {} 无法读取：{}", imageUrl, e.getMessage());
            cell.setPhrase(new Paragraph("（图片无法读取）", getFont10()));
        }
        return cell;
    }

    private Paragraph createCaption(String text) {
        Paragraph caption = new Paragraph(text, new Font(getChineseFont(), 12, Font.BOLD));
        caption.setSpacingBefore(8);
        caption.setSpacingAfter(4);
        return caption;
    }

    private PdfPTable createL1Table(DataSet dataL1) throws DocumentException {
        var columns = getTemplate().getColumns();
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        // The title row repeats at the top of every page the table runs onto.
        table.setHeaderRows(1);
        float[] widths = new float[columns.size()];
        for (int i = 0; i < columns.size(); i++)
            widths[i] = columns.get(i).getWidth();
        table.setWidths(widths);
        PdfPCell cell = createDataCell();
        for (var column : columns) {
            cell.setPhrase(new Paragraph(column.getName(), getFont10()));
            table.addCell(cell);
        }
        for (DataRow row : dataL1.records()) {
            // For ShowNull rows, only the It_ column keeps its value.
            boolean blank = row.getBoolean("ShowNull");
            for (var column : columns) {
                column.setRecord(row);
                String text;
                // Number columns are formatted here with #.#### instead of through getValue, so a
                // value of 2.5 prints as 2.5, not 2.5000.
                if (blank && !"It_".equals(column.getCode()))
                    text = "";
                else if (column instanceof NumberColumn)
                    text = Utils.formatFloat("#.####", row.getDouble(column.getCode()));
                else
                    text = String.valueOf(column.getValue());
                // Alignment is set for each cell because all columns share the same cell object.
                cell.setHorizontalAlignment("left".equals(column.getAlign()) ? Element.ALIGN_LEFT : Element.ALIGN_CENTER);
                cell.setPhrase(new Paragraph(text, getFont10()));
                table.addCell(cell);
            }
        }
        return table;
    }

    private PdfPTable createL2Table(DataSet dataL2) throws DocumentException {
        // A fixed four-column table weighted 2:8:12:20. It does not depend on the template
        // columns.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHeaderRows(1);
        table.setWidths(new float[]{2, 8, 12, 20});
        PdfPCell cell = createDataCell();
        for (String title : new String[]{"序", "工序代码", "工序名称", "备注"}) {
            cell.setPhrase(new Paragraph(title, getFont10()));
            table.addCell(cell);
        }
        for (DataRow row : dataL2.records()) {
            boolean blank = row.getBoolean("ShowNull");
            cell.setPhrase(new Paragraph(row.getString("It_"), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(blank ? "" : row.getString("ProcCode_"), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(blank ? "" : row.getString("Name_"), getFont10()));
            table.addCell(cell);
            // Only the remark is left-aligned. Alignment goes back to centred straight after, so
            // the next row's first cells are not left-aligned.
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPhrase(new Paragraph(blank ? "" : row.getString("Remark_"), getFont10()));
            table.addCell(cell);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        }
        return table;
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // 用料单不输出合计行
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        // Keeps the single footer row on one page instead of splitting it.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop(8);
        // outputBody passes each item here, so PrintUser_ is read from that item's own head.
        cell.setPhrase(new Paragraph("打印：" + dataSet.head().getString("PrintUser_"), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("领料：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("加工确认：", getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    protected String getFormCode() {
        return "DA35-A4";
    }

    @Override
    protected DataRow getPageHead() {
        // Falls back to the base head when no item has started yet, for example before outputBody
        // runs.
        return current != null ? current : super.getPageHead();
    }

    @Override
    protected String getCorpName(DataRow head) {
        return head.getString("CorpName_");
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // Replaces the inherited head lines with just the purchase number and date.
        return List.of("采购单号：" + head.getString("TBNo_"), "采购日期：" + head.getFastDate("TBDate_"));
    }
}
