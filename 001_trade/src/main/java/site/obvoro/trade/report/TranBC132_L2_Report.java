/*
 * Delivery note that extends TranBC132_L2_Report_NoUP, keeping its head and foot and adding price,
 * amount, box-count and volume columns. Its own outputTableSum replaces the parent's and totals
 * five fields, matching them to columns by code.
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
 * 送货单（BC132-L2），与不含单价的 TranBC132_L2_Report_NoUP 同页头表尾，多单价与金额栏
 */
public class TranBC132_L2_Report extends TranBC132_L2_Report_NoUP {

    public TranBC132_L2_Report(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eleven columns, with widths 2+8+12+4+4+3+4+5+3+4+6 = 55. The order number comes from
        // ManageNo and the ordered quantity from ODNum.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("ManageNo", "订单号", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 12));
        template.addColumn(new NumberColumn("ODNum", "订单数", 4));
        template.addColumn(new NumberColumn("Num_", "送货数", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new NumberColumn("PackageNum_", "箱数", 3));
        template.addColumn(new NumberColumn("Volume_", "体积", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("left"));
    }

    /**
     * 合计行：汇总二字跨过第一个合计栏之前的各栏，订单数、送货数、金额、箱数与体积栏写合计，其余栏留空
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("ODNum", "Num_", "OriAmount_", "PackageNum_", "Volume_");
        sum.run();
        List<Column> columns = getTemplate().getColumns();
        // The search begins at 1. The first summed code is ODNum at index 3, so 汇总 spans 序, 订单号
        // and 品名.
        int span = 1;
        while (span < columns.size() && !sum.getFieldsMap().containsKey(columns.get(span).getCode()))
            span++;
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // This label has no leading space, unlike the other sum rows.
        cell.setPhrase(new Paragraph("汇总：", getFont10()));
        cell.setColspan(span);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        // The remaining eight cells hold the ODNum and Num_ totals, blank 单位 and 单价, then the
        // totals for OriAmount_, PackageNum_ and Volume_, and a blank 备注.
        for (Column column : columns.subList(span, columns.size())) {
            String code = column.getCode();
            // #.#### keeps up to four decimals for every total here, so a volume of 0.1234 is not
            // cut to two places.
            String text = sum.getFieldsMap().containsKey(code) ? Utils.formatFloat("#.####", sum.getDouble(code)) : "";
            cell.setPhrase(new Paragraph(text, getFont10()));
            tableBody.addCell(cell);
        }
    }

}
