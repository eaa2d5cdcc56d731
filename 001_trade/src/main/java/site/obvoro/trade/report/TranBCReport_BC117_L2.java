/*
 * Sales-order printout for continuous fanfold paper. It reuses the parent layout, changing only
 * the report code to BC117-L2 and setting a zero bottom margin.
 */
package site.obvoro.trade.report;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售单（BC117，L2 折迭本）：连续折迭纸上的销售单，数据取自 TAppTranBC.GetReportData1
 */
public class TranBCReport_BC117_L2 extends TranBC93_L2_Report {

    public TranBCReport_BC117_L2(HttpServletResponse response) {
        super(response);
        // 折迭本连续进纸，上下不留空白
        getTemplate().setMarginBottom(0);
    }

    @Override
    protected String getReportCode() {
        return "BC117-L2";
    }

}
