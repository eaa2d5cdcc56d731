/*
 * Shipping-notice printout that keeps NoticeODReport's layout. It sets a 216×279 page and the form
 * code ISO_OD12-L1.
 */
package site.obvoro.trade.report;

import javax.servlet.http.HttpServletResponse;

/**
 * 出货通知单（整张连续纸，ISO 格式）：销售订单（OD），数据取自 TAppStockCW.GetReportData5
 */
public class TranISO_OD12_L1_Report extends NoticeODReport {
    public TranISO_OD12_L1_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
    }

    @Override
    protected String getFormCode() {
        return "ISO_OD12-L1";
    }
}
