/*
 * Quotation printout built directly on TranFormReport, using its default columns and sum fields.
 * It sets the title and a top margin of 143. It supplies eight head items, which the page header
 * lays out as four full rows, and a two-item signature row naming the preparer.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 报价单：销售订单以报价方式列印，销售订单（OD，OrdH/OrdB）的打印：数据取自 TAppTranOD.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 * <p>
 * 亦为销售订单其余格式（Export_OD31_A4 等）的基类
 */
public class TranODSingleListReport extends TranFormReport {
    public TranODSingleListReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("报价单");
        // The margin is 143 rather than 128 as in TranOS02_A4_Report, whose six head items take
        // one row fewer.
        getTemplate().setMarginTop(143);
    }

    @Override
    protected String getFormCode() {
        return "OD20";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return List.of("客户：" + head.getString("CusName_"), "订单单号：" + head.getString("TBNo_"),
                "订单日期：" + head.getFastDate("TBDate_"), "管理编号：" + head.getString("ManageNo_"),
                "业务人员：" + head.getString("SalesCode_"), "电话：" + head.getString("Tel1_"),
                "地址：" + head.getString("Address_"), "备注：" + head.getString("Remark_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        return List.of(String.format("制表：%s", head.getString("AppUser_")), "客户确认：");
    }
}
