/*
 * Prints the customer backlog query result on a 210 by 297 page with form code OD30-A4. Each row
 * is one owed detail with its order, delivery date, part and three quantities, and all three
 * quantities are totalled. The head shows the customer and the queried date range rather than
 * document fields.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 客户欠货明细表（A4）：TSchOrdOwe 查询所得的欠货明细，页头为公司名称、查询的客户与日期范围
 */
public class TSchOrdOweReport extends TranFormReport {
    public TSchOrdOweReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("客户欠货明细表");
        getTemplate().setMarginTop(113);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("TBNo_", "订单单号", 9));
        template.addColumn(new DateColumn("OutDate_", "交期", 6));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        // 订单数, 已出数 and 未完数 are printed as read from the data. The print does not derive 未完数 from
        // the other two.
        template.addColumn(new NumberColumn("Num_", "订单数", 4));
        template.addColumn(new NumberColumn("OutNum_", "已出数", 4));
        template.addColumn(new NumberColumn("NotFNum_", "未完数", 4));
    }

    @Override
    protected String[] getSumFields() {
        return new String[]{"Num_", "OutNum_", "NotFNum_"};
    }

    @Override
    protected String getFormCode() {
        return "OD30-A4";
    }

    /**
     * 查询结果不是单据，页头不印条码
     */
    @Override
    protected String getBarcode(DataRow head) {
        return "";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // The range is built from the head's TBDate_From and TBDate_To, joined as from ~ to.
        return List.of("客户：" + head.getString("CusName_"), "客户代码：" + head.getString("CusCode_"),
                "日期范围：" + head.getFastDate("TBDate_From") + " ~ " + head.getFastDate("TBDate_To"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        // Both foot lines are blank confirmation spaces, one for sales and one for the customer.
        return List.of("业务确认：", "客户确认：");
    }
}
