/*
 * Sales slip on the BC79-L2 page that splits 品名 and 规格 into their own columns and adds the part
 * code. It builds the sum row from the columns' codes, so TranBC131_L2_Report_NoUP can drop
 * columns and still get an aligned row.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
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
 * 销售单（BC131-L2）：纸张、页头与表尾同 BC79-L2（216 x 139），表身品名与规格分栏并加商品编号
 */
public class TranBC131_L2_Report extends TranBC79_L2_Report {

    public TranBC131_L2_Report(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Nine columns, with widths 2+6+9+7+3+3+3+3+8 = 44.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "商品编号", 6));
        template.addColumn(new StringColumn("Desc_", "品名", 9).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "规格", 7).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("center"));
    }

    /**
     * 合计行：汇总二字跨过第一个合计栏之前的各栏，数量与金额栏写合计，其余栏留空
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        List<Column> columns = getTemplate().getColumns();
        // The search begins at 1, so the label takes at least one cell. Here the first summed code
        // is Num_ at index 4, so 汇总 spans 序, 商品编号, 品名 and 规格.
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
        // Remaining cells are the Num_ total, blank 单位, blank 单价, the OriAmount_ total and blank
        // 备注. A summed field with no column, such as OriAmount_ in the NoUP subclass, is computed
        // but never printed.
        for (Column column : columns.subList(span, columns.size())) {
            String code = column.getCode();
            // #.## shows at most two decimals, so 3.456 becomes 3.46.
            String text = sum.getFieldsMap().containsKey(code) ? Utils.formatFloat("#.##", sum.getDouble(code)) : "";
            cell.setPhrase(new Paragraph(text, getFont10()));
            tableBody.addCell(cell);
        }
    }

}
