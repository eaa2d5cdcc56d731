/*
 * Delivery sales-order printout. It keeps the parent's head lines and appends one more line
 * holding the source order number and the freight method.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 配送销售单（DE01，L2）：门店要货（DE）所出的销售单，单头另列所依订单，数据取自 TAppTranBC.GetReportData3
 */
public class TranDE01_L2_Report extends TranBC93_L2_Report {

    public TranDE01_L2_Report(HttpServletResponse response) {
        super(response);
        // 多一行单头资料
        getTemplate().setMarginTop(128);
    }

    @Override
    protected String getReportCode() {
        return "DE01-L2";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // Calling add on the returned list requires the parent's getHeadLines to return a
        // modifiable list.
        List<String> lines = super.getHeadLines(head);
        lines.add(String.format("订单单号：%s　物流方式：%s", head.getString("OrdNo_"), head.getString("FreightWay_")));
        return lines;
    }

}
