/*
 * Prints a 偿还单 on an A4 page (210 × 297). The head has five lines: customer, bill number, date,
 * address and remark. The foot has the preparer, the printing user and a customer signature line,
 * and the detail layout comes from TranFormReport.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 偿还单（A4）：销售单（BC）或其它出库单据，数据取自 TAppStockCW.GetReportData3/GetReportData4
 */
public class TranSBC21_A4_Report extends TranFormReport {
    public TranSBC21_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("偿还单");
        getTemplate().setMarginTop(128);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    protected String getFormCode() {
        return "SBC21-A4";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return List.of("客户：" + head.getString("CusName_"), "单号：" + head.getString("TBNo_"),
                "日期：" + head.getFastDate("TBDate_"), "地址：" + head.getString("Address_"),
                "备注：" + head.getString("Remark_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        // The 客户签收 entry has no value after it, leaving space on paper for the customer to sign.
        return List.of(String.format("制表：%s", head.getString("AppUser_")),
                String.format("打印：%s", head.getString("PrintUser_")), "客户签收：");
    }
}
