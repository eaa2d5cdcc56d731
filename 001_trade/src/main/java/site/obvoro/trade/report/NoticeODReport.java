/*
 * Shipment notice print with form code OD02. It names the file, sets a top margin of 128, takes
 * its columns from addQuantityColumns and totals Num_. It also supplies five head lines and three
 * foot lines for the inherited layout.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.print.PrintTemplate;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售订单（OD）的出货通知单：数据取自 TAppStockCW.GetReportData5，页头为公司名称、单据名称、页次、单号条码与单头资料
 * <p>
 * 亦为其余出货通知单格式的基类
 */
public class NoticeODReport extends TranFormReport {
    public NoticeODReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货通知单");
        getTemplate().setMarginTop(128);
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
        return "OD02";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return List.of("客户：" + head.getString("CusName_"), "订单单号：" + head.getString("TBNo_"),
                "订单日期：" + head.getFastDate("TBDate_"), "送货地址：" + head.getString("Address_"),
                "备注：" + head.getString("Remark_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        // The foot names the preparer and the printer and leaves the warehouse signature blank.
        return List.of(String.format("制表：%s", head.getString("AppUser_")),
                String.format("打印：%s", head.getString("PrintUser_")), "仓库签收：");
    }
}
