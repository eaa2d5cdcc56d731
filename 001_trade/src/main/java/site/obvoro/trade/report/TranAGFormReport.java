/*
 * Shared head and foot text for sales-return forms. getHeadLines gives the full seven-line head,
 * while getHalfHeadLines and getThirdHeadLines give shorter heads that half- and third-height
 * subclasses return from their own getHeadLines. The foot ends with getSignLabel, so a subclass
 * changes only that label, as the warehouse-receipt forms do.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售退货单（AG）各格式的共同部分：数据取自 TAppTranAG.getDetailData，页头为公司名称、单据名称、页次、单号条码与退货的单头资料，
 * 表尾为制表、打印与签收
 */
public abstract class TranAGFormReport extends TranFormReport {

    public TranAGFormReport(HttpServletResponse response) {
        super(response);
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // Phone comes from Tel1_, and the salesperson, address and phone appear only in this full
        // version.
        return List.of("退货客户：" + head.getString("CusName_"), "退货单号：" + head.getString("TBNo_"),
                "退货日期：" + head.getFastDate("TBDate_"), "业务人员：" + head.getString("SalesName_"),
                "地址：" + head.getString("Address_"), "电话：" + head.getString("Tel1_"),
                "备注：" + head.getString("Remark_"));
    }

    /**
     * 二等分纸的单头资料：客户、单号、日期与备注
     */
    protected List<String> getHalfHeadLines(DataRow head) {
        return List.of("退货客户：" + head.getString("CusName_"), "退货单号：" + head.getString("TBNo_"),
                "退货日期：" + head.getFastDate("TBDate_"), "备注：" + head.getString("Remark_"));
    }

    /**
     * 三等分纸的单头资料：客户与日期
     */
    protected List<String> getThirdHeadLines(DataRow head) {
        return List.of("退货客户：" + head.getString("CusName_"), "退货日期：" + head.getFastDate("TBDate_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        // Three entries: the preparer from AppUser_, the printer from PrintUser_, then the
        // sign-off label with no name after it.
        return List.of(String.format("制表：%s", head.getString("AppUser_")),
                String.format("打印：%s", head.getString("PrintUser_")), getSignLabel());
    }

    /**
     * 表尾的签收栏
     */
    protected String getSignLabel() {
        return "客户签收：";
    }
}
