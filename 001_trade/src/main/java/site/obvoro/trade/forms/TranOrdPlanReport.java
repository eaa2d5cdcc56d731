/*
 * Prints the order progress list found by the TSchOrdPlan query as a landscape A4 report. It shows
 * each order line with its delivery date, ordered, shipped and unfinished quantities, and
 * available stock. It totals the three quantity columns and prints the query's date range under
 * the company name.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.trade.report.TranFormReport;

/**
 * 订单进度表（A4 横印）：TSchOrdPlan 查询所得的订单明细及其出货进度，页头为公司名称与查询日期范围
 */
public class TranOrdPlanReport extends TranFormReport {
    /**
     * Width 210 and height 297 with broadwise set print A4 turned sideways; the 98 top margin
     * leaves room for the page head.
     */
    public TranOrdPlanReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("订单进度表");
        getTemplate().setMarginTop(98);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        getTemplate().setBroadwise(true);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The ten columns have relative widths summing to 62; name and specification share one
        // left-aligned cell.
        template.addColumn(new StringColumn("TBNo_", "订单单号", 9));
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("CusName", "客户简称", 7));
        template.addColumn(new DateColumn("OutDate_", "交期", 6));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 14).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "订单数量", 4));
        template.addColumn(new NumberColumn("OutNum_", "已出数量", 4));
        template.addColumn(new NumberColumn("NotFNum", "未完数量", 4));
        template.addColumn(new NumberColumn("AvaiStock_", "可用库存", 4));
    }

    @Override
    protected String[] getSumFields() {
        // Only the three order quantities are totalled; available stock is a per-part figure and
        // is left out.
        return new String[]{"Num_", "OutNum_", "NotFNum"};
    }

    @Override
    protected String getFormCode() {
        return "OD40-A4";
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
        // DateFrom and DateTo come from the query's head row, for example "日期范围：2024-01-01 ~
        // 2024-01-31".
        return List.of("日期范围：" + head.getString("DateFrom") + " ~ " + head.getString("DateTo"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        // Both signature lines are left blank for hand signing.
        return List.of("制表：", "审核：");
    }
}
