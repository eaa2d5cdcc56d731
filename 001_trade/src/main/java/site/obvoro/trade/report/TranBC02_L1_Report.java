/*
 * Delivery-note form on the BC83-L1 page. It sets the file name, lists eight columns, builds the
 * sum row from whichever columns match the summed fields, and replaces the foot with a five-cell
 * signature row. Because outputTableSum looks columns up by code, TranBC02_L1_132029_Report can
 * change the columns and still get a matching sum row.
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

import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 送货单（BC02-L1）：纸张与页头同 BC83-L1（210 x 279），表身加商品编号，表尾留客户签收
 */
public class TranBC02_L1_Report extends TranBC83_L1_Report {

    public TranBC02_L1_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("送货单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths total 2+6+16+3+3+3+3+8 = 44.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "商品编号", 6));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    /**
     * 合计行：汇总二字跨过第一个合计栏之前的各栏，数量、件数与金额栏写合计，其余栏留空
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Num1_ has no column in this layout. Its total is computed here but printed only by
        // subclasses that add a Num1_ column, such as the 132029 variant.
        sum.addField("Num_", "Num1_", "OriAmount_");
        sum.run();
        List<Column> columns = getTemplate().getColumns();
        // The search starts at 1, so the label always takes at least one cell. For these columns
        // the loop stops at index 3 (Num_), so the label spans 序, 商品编号 and 品名规格. If no column
        // matched, the label would span the whole row and the loop below would add nothing.
        int span = 1;
        while (span < columns.size() && !sum.getFieldsMap().containsKey(columns.get(span).getCode()))
            span++;
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(span);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        // One cell per remaining column keeps the row as wide as the table: here the Num_ total,
        // blank 单位, blank 单价, the OriAmount_ total and blank 备注.
        for (Column column : columns.subList(span, columns.size())) {
            String code = column.getCode();
            String text = sum.getFieldsMap().containsKey(code) ? Utils.formatFloat("#.##", sum.getDouble(code)) : "";
            cell.setPhrase(new Paragraph(text, getFont10()));
            tableBody.addCell(cell);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns in one row: 审核 and 仓库 carry no name, 业务 and 制单 are filled from the head
        // row, and 客户签收 is left open.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // setKeepTogether asks iText not to split the foot across pages.
        foot.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(8.0f);
        cell.setPaddingBottom(2.0f);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph("仓库：", getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph("客户签收：", getFont10()));
        foot.addCell(cell);
        return foot;
    }

}
