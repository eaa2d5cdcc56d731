/*
 * Reuses the BC23 A4 sales report unchanged, except for the 赠品单 file name and the report code
 * SBC51-A4.
 */
package site.obvoro.trade.report;

import javax.servlet.http.HttpServletResponse;

/**
 * 赠品单（SBC51，A4，客户始样）：销售单（BC）或其它出库单据中送客户的始样数量明细，
 * 数据取自 TAppStockCW.GetReportData3/GetReportData4
 */
public class TranSBC51_A4_Report extends TranBCReport_BC23_A4 {

    public TranSBC51_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("赠品单");
    }

    @Override
    protected String getReportCode() {
        return "SBC51-A4";
    }

}
