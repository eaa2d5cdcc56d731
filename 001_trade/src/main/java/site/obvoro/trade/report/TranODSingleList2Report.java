/*
 * Renders an order's detail records as a PDF schedule sheet, one record per page. outputBody
 * copies the shared head and one record into a fresh DataSet, makes it the template's data and
 * adds that record's body table. Before each page break it also adds a boxed process-remark block.
 * Every page end runs onEndPage, which writes a header row from the template's head and then a
 * blank process-tracking grid chosen by mode. createBodyTable lays out the grids in that footer,
 * and createFooterTable leaves bodyCellMinimumHeight at 26 on this object for any later table.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.plugins.CorpConfig;

@LastModified(name = "王明", date = "2023-11-29")
public class TranODSingleList2Report extends AbstractTranReport {

    /**
     * Selects the footer grid: 1 gives one six-column grid of 17 process rows; any other value
     * gives an eight-column grid of 6 rows, and only exactly 2 adds a second 11-row grid beneath
     * it.
     */
    private int mode;

    public TranODSingleList2Report(HttpServletResponse response) {
        // Defaults to footer layout 1.
        this(response, 1);
    }

    public TranODSingleList2Report(HttpServletResponse response, int mode) {
        super(response);
        // The 90-point top margin leaves a band above the body where onEndPage writes its header
        // row, 40 points below the page top.
        getTemplate().setMarginTop(90);
        getTemplate().setFileName("排单表");
        getTemplate().setMarginLeft(20);
        getTemplate().setMarginRight(20);
        // These 100 by 100 sizes are what createBodyTable scales each product image to, and
        // setFit(false) makes the image cell keep that size.
        setImgWidth(100);
        setImgHeight(100);
        setFit(false);

        // 页脚工艺表的样式：1 或 2
        this.mode = mode;
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Each column reads the field named by its code from the current record; PDFImageUrl_ is
        // replaced by an image in createBodyTable when the URL is non-empty.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PDFImageUrl_", "图片", 9));
        template.addColumn(new StringColumn("Desc_", "编号", 8).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 17).setAlign("center"));

    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {

        while (dataSet.fetch()) {

            // 按单输出报表
            DataSet data = new DataSet();
            // Head and a single record are copied, so each page's template data holds exactly one
            // row and onEndPage reads the head from it.
            data.head().copyValues(dataSet.head());
            data.append().copyRecord(dataSet.current());
            getTemplate().setDataSet(data);

            // Appends the spec to the code shown, so Desc_ "A100" with Spec_ "red" prints as
            // "A100-red"; this edits the same DataSet the template now holds.
            if (data.current().hasValue("Spec_")) {
                data.setValue("Desc_", String.join("-", data.getString("Desc_"), data.getString("Spec_")));
            }

            // 逐页输出主体
            PdfPTable table1 = createBodyTable(getTemplate().getColumns(), data);
            outputTableSum(table1);
            document.add(table1);
            // The last record gets no foot block and no explicit page break; the document's own
            // close ends that page.
            if (dataSet.recNo() != dataSet.size()) {
                PdfPTable tableSum = this.outputReportFoot(data);
                if (tableSum != null) {
                    document.add(tableSum);
                }
                // Ending the page fires onEndPage, which draws the header and process grid for the
                // page just filled.
                document.newPage();
            }
        }
    }

    /**
     * isRedHead switches the title row to red text; isModeTwo drops the title row and lowers the
     * row number at which data text turns red from 15 to 9.
     */
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet, boolean isRedHead, boolean isModeTwo) throws DocumentException, IOException {
        Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
        Font font10_red = new Font(getChineseFont(), 10, Font.NORMAL, BaseColor.RED);
        Font font11_red = new Font(getChineseFont(), 11, Font.NORMAL, BaseColor.RED);
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setHeaderRows(1);

        // 表身：标题
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setMinimumHeight(getBodyCellMinimumHeight());
        if (!isShowBorder())
            cell.setBorder(PdfPCell.NO_BORDER);

        if (!isModeTwo) {
            for (Column column : columns) {
                Paragraph item = new Paragraph(column.getName(), isRedHead ? font10_red : font10);
                cell.setPhrase(item);
                cell.setUseAscender(true); // 确保汉字相同基线
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(cell);
            }
        }

        // 设置相对宽度
        int widthSum = 0;
        for (Column column : columns) {
            widthSum += column.getWidth();
        }
        if (widthSum > 0) {
            float ratio = 100f / widthSum;
            float[] relativeWidths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                relativeWidths[i] = columns.get(i).getWidth() * ratio;
            }
            table.setWidths(relativeWidths);
        }

        // One cell object is restyled for every data cell, so settings such as alignment and
        // colspan carry over unless set again.
        PdfPCell cellStyle = this.createDataCell();

        // 表身：数据行数
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            /* 表身：数据列 */
            for (Column column : columns) {
                column.setRecord(record);
                String value = column.getValue().toString();

                // Numbers are reformatted with pattern #.####, giving at most four decimals with
                // trailing zeros dropped.
                if (column instanceof NumberColumn)
                    value = Utils.formatFloat("#.####", (Double) column.getValue());
                // 指定帐套的虚拟商品不显示数量
                boolean isCustom = "181018".equals(record.getString("CorpNo_")) || "181029".equals(record.getString("CorpNo_"))
                        || "222012".equals(record.getString("CorpNo_")) || "181013".equals(record.getString("CorpNo_")) || "171010".equals(record.getString("CorpNo_"));
                // Quantity is blanked only for the listed account codes, when the record is
                // flagged verifyVirtual and its Class1_ is the virtual-goods category.
                if (isCustom && record.getBoolean("verifyVirtual") && "虚拟商品".equals(record.getString("Class1_")) && column instanceof NumberColumn) {
                    value = "";
                }

                // 标记为 ShowNull 时，数值列都不显示
                if (record.hasValue("ShowNull") && column instanceof NumberColumn) {
                    value = "";
                }

                // Matching "0" depends on the reformatting above; a zero quantity prints as "0"
                // there before being blanked.
                if (record.hasValue("ZeroShowNull") && "0".equals(value) && column instanceof NumberColumn) {
                    value = "";
                }
                // Accounts that CorpConfig marks get the remark in larger red text; this takes
                // precedence over the row-number colouring below.
                if (CorpConfig.pdfRemarkShowRed(record.getString("CorpNo_")) && "Remark_".equals(column.getCode())) {
                    cellStyle.setPhrase(new Paragraph(value, font11_red));
                } else {
                    // Rows numbered from 15 on (9 on with isModeTwo) turn red: in the 17-row
                    // layout-1 grid that is the last three rows, and in the 11-row second grid of
                    // layout 2 likewise the last three.
                    cellStyle.setPhrase(new Paragraph(value, dataSet.recNo() < (isModeTwo ? 9 : 15) ? font10 : font10_red));
                }
                String align = column.getAlign() == null ? "center" : column.getAlign();
                // Code and description columns are always left-aligned, overriding the column's
                // own alignment.
                if (("PartCode_;Desc_Spec_;Desc_;Spec_".contains(column.getCode())))
                    align = "left";
                switch (align) {
                    case "left":
                        cellStyle.setHorizontalAlignment(Element.ALIGN_LEFT);
                        break;
                    case "right":
                        cellStyle.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        break;
                    case "center":
                    default:
                        cellStyle.setHorizontalAlignment(Element.ALIGN_CENTER);
                        break;
                }
                if ("PDFImageUrl_".contains(column.getCode())) {
                    String imageUrl = record.getString("PDFImageUrl_");
                    // An empty image URL falls back to the text cell, so the column still gets
                    // exactly one cell and row alignment holds.
                    if (!"".equals(imageUrl)) {
                        // The URL is passed through ImageConfig with size 200 before loading; a
                        // failed load throws and aborts the table.
                        imageUrl = ImageConfig.getAliOSSLitimg(imageUrl, 200);
                        Image image = Image.getInstance(imageUrl);
                        image.scaleAbsolute(getImgWidth(), getImgHeight());
                        // 去掉内边距
                        PdfPCell pdfPCell = new PdfPCell(image, isFit());
                        pdfPCell.setPaddingLeft(1);
                        pdfPCell.setPaddingRight(1);
                        pdfPCell.setPaddingTop(1);
                        pdfPCell.setPaddingBottom(1);
                        // 添加单元格到PdfPTable对象中
                        table.addCell(pdfPCell);
                    } else {
                        table.addCell(cellStyle);
                    }
                } else {
                    table.addCell(cellStyle);
                }
            }

            // A non-empty remark adds a full-width row under the record when enabled; colspan is
            // set back to 1 afterwards so the next record's cells stay one column wide.
            if (isShowRemarkChild() && !"".equals(record.getString("Remark_"))) {
                cellStyle.setColspan(columns.size());
                cellStyle.setPhrase(new Paragraph(record.getString("Remark_"), font10));
                cellStyle.setHorizontalAlignment(Element.ALIGN_LEFT);
                cellStyle.setMinimumHeight(getBodyCellMinimumHeight());
                table.addCell(cellStyle);
                cellStyle.setColspan(1);
            }
        }

        return table;
    }

    /**
     * Left empty, so no total row is added after a record's body table.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
    }

    /**
     * Builds a two-column block with a 10:90 width split: a red label with the record's PRemark,
     * then two empty full-width boxed rows left for handwriting.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        try {
            PdfPTable table = new PdfPTable(2);
            Font f10 = new Font(getChineseFont(), 10, Font.BOLD, BaseColor.RED);
            table.setWidthPercentage(100);
            table.setTotalWidth(100f);
            table.setWidths(new int[]{10, 90});
            PdfPCell cell;

            // 左侧 工艺流程
            cell = new PdfPCell();
            cell.setBorder(Rectangle.LEFT);
            cell.setMinimumHeight(28f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPaddingTop(8f);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph("工艺流程：", f10));
            table.addCell(cell);

            // 右侧
            cell = new PdfPCell();
            cell.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.RIGHT);
            cell.setMinimumHeight(28f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPaddingTop(4f);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph(dataSet.getString("PRemark"), getFont10()));
            table.addCell(cell);

            // 固定 第2行 合并2列
            cell = new PdfPCell();
            cell.setBorder(Rectangle.BOX);
            cell.setMinimumHeight(28f);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPaddingTop(1f);
            cell.setColspan(2);
            // The same blank cell is added twice, producing two identical empty rows.
            table.addCell(cell);

            // 固定 第3行 合并2列
            table.addCell(cell);

            return table;
        } catch (Exception de) {
            // Any failure is rethrown unchecked as ExceptionConverter, so outputBody needs no
            // extra checked exception.
            throw new ExceptionConverter(de);
        }
    }

    public static void main(String[] args) {
        System.err.println("阿萨德拉开距离了解卡斯柯来得及阿萨德拉开距离了解卡斯柯来得及阿萨德拉开距离了解卡斯柯来得及阿萨德拉开距离了解卡".length());
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f10_red = new Font(getChineseFont(), 10, Font.NORMAL, BaseColor.RED);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(3);
            // writeSelectedRows needs an absolute width, here the page width minus both side
            // margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The 13:20:25 split gives order number, red order remark and a right-aligned date.
            table.setWidths(new int[]{13, 20, 25});

            PdfPCell cell;

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPaddingTop(20f);
            cell.setPhrase(new Paragraph(String.format("订单编号：%s", head.getString("TBNo_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPaddingTop(20f);
            cell.setPhrase(new Paragraph(String.format("订单备注：%s", head.getString("Remark_")), f10_red));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPaddingTop(20f);
            cell.setPhrase(new Paragraph(String.format("下单/出货日期：%s", head.getString("Date_")), f10));
            table.addCell(cell);

            // Only one row exists, so the 0-to-9 range writes just that row, its top placed 40
            // points below the page top at the left margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 40, writer.getDirectContent());

            // The process grid is drawn on every page end, under the page's content.
            createFooterTable(writer, document);
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Turns a fixed list of process names into a DataSet with one record each, and draws it with
     * createBodyTable as a grid whose other columns stay blank.
     */
    private void createFooterTable(PdfWriter writer, Document document) throws DocumentException, IOException {
        List<Column> column = null;
        List<String> rows = null;
        if (mode == 1) {
            column = List.of(
                    new StringColumn("生产工艺", "生产工艺", 11),
                    new StringColumn("加工/时间", "加工/时间", 8),
                    new StringColumn("发出", "发出", 5),
                    new StringColumn("收回", "收回", 6),
                    new StringColumn("采购", "采购", 7),
                    new StringColumn("数量", "数量", 4));
            rows = List.of("切/车",
                    "油压/铸造",
                    "钻孔/雕刻",
                    "溜光/回火",
                    "抛光/电拋",
                    "腐蚀/打标",
                    "压弯",
                    "烧焊",
                    "接半成品",
                    "电镀",
                    "滴胶",
                    "粘钻",
                    "粘贝",
                    "接成品",
                    "尾数",
                    "不良",
                    "报废");
        } else {
            column = List.of(
                    new StringColumn("生产工艺", "生产工艺", 11),
                    new StringColumn("加工/时间", "加工/时间", 8),
                    new StringColumn("公边", "公边", 4),
                    new StringColumn("母边", "母边", 4),
                    new StringColumn("公边", "公边", 4),
                    new StringColumn("母边", "母边", 4),
                    new StringColumn("采购", "采购", 7),
                    new StringColumn("数量", "数量", 4));
            rows = List.of("切/雕刻",
                    "钻孔/CNC",
                    "排版/开边",
                    "排版/麻轮机",
                    "腐蚀/打标",
                    "压弯");
        }
        DataSet ds = new DataSet();
        rows.forEach(item -> ds.append().setValue("生产工艺", item));
        // Raising the minimum cell height to 26 gives writable rows, and it stays set on this
        // object after the call.
        this.setBodyCellMinimumHeight(26);
        // Written at the page's current position with writeSelectedRows, as the header is: content
        // added to the document from a page event would start further page ends.
        float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
        PdfPTable grid = createBodyTable(column, ds, true, false);
        grid.setTotalWidth(width);
        // The returned y is the bottom of the drawn grid, which the second grid in mode 2 uses as
        // its top.
        float y = grid.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), writer.getVerticalPosition(false), writer.getDirectContent());
        if (mode == 2) {
            rows = List.of("装订/整形",
                    "排版/打面/拉底",
                    "电抛",
                    "清边",
                    "激光焊",
                    "电镀",
                    "滴胶/粘钻",
                    "成品",
                    "尾数",
                    "不良",
                    "报废");
            ds.clear();
            column = List.of(
                    new StringColumn("生产工艺", "生产工艺", 11),
                    new StringColumn("1", "1", 8),
                    new StringColumn("2", "2", 8),
                    new StringColumn("3", "3", 8),
                    new StringColumn("4", "4", 7),
                    new StringColumn("5", "5", 4));
            rows.forEach(item -> ds.append().setValue("生产工艺", item));
            // The second grid is drawn without a title row and its last three rows in red; it is
            // stacked directly under the first.
            grid = createBodyTable(column, ds, true, true);
            grid.setTotalWidth(width);
            grid.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), y, writer.getDirectContent());
        }
    }
}
