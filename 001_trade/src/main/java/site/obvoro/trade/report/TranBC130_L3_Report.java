/*
 * Transfer slip for sales orders. The caller chooses the page size and the constructor fixes a top
 * margin of 113 and a bottom margin of 10. Columns come from addQuantityColumns with only Num_
 * summed, the head gives customer, number, date and warehouse, and the foot ends with a plain 签收
 * label.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.print.PrintTemplate;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 调拨单：销售单（BC）的数量明细，数据取自 TAppTranBC.GetReportData1；纸张宽高（毫米）由调用方给出
 */
public class TranBC130_L3_Report extends TranFormReport {
    /**
     * @param pageWidth  纸张宽度（毫米）
     * @param pageHeight 纸张高度（毫米）
     */
    public TranBC130_L3_Report(HttpServletResponse response, int pageWidth, int pageHeight) {
        super(response);
        getTemplate().setFileName("调拨单");
        getTemplate().setMarginTop(113);
        getTemplate().setPageWidth(pageWidth);
        getTemplate().setPageHeight(pageHeight);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        addQuantityColumns(template);
    }

    @Override
    protected String[] getSumFields() {
        return new String[]{"Num_"};
    }

    @Override
    protected String getFormCode() {
        return "BC130-L3";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return List.of("客户：" + head.getString("CusName_"), "单号：" + head.getString("TBNo_"),
                "日期：" + head.getFastDate("TBDate_"), "仓别：" + head.getString("WHCode_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        // Unlike the return forms, the sign label here names no party.
        return List.of(String.format("制表：%s", head.getString("AppUser_")),
                String.format("打印：%s", head.getString("PrintUser_")), "签收：");
    }
}
