/*
 * A4 (210×297) shipping notice that switches to the priced columns from addStandardColumns. It
 * totals both Num_ and OriAmount_, so the sum fields are columns of that set.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 出货通知单（A4，ISO 格式，附单价金额）：销售订单（OD），数据取自 TAppStockCW.GetReportData5
 */
public class TranISO_OD35_A4_Report extends NoticeODReport {
    public TranISO_OD35_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        addStandardColumns(template);
    }

    @Override
    protected String[] getSumFields() {
        return new String[]{"Num_", "OriAmount_"};
    }

    @Override
    protected String getFormCode() {
        return "ISO_OD35-A4";
    }
}
