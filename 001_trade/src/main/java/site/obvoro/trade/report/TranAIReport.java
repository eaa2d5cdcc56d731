/*
 * Prints retail returns with the file name 零售退货单 and a top margin of 128, leaving the page size to
 * TranFormReport. The head has five lines, without address or phone, and the foot ends with a
 * fixed 客户签收 label.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 零售退货单（AI）的打印：数据取自 TAppTranAI.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranAIReport extends TranFormReport {
    public TranAIReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("零售退货单");
        getTemplate().setMarginTop(128);
    }

    @Override
    protected String getFormCode() {
        return "AI01";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return List.of("退货客户：" + head.getString("CusName_"), "退货单号：" + head.getString("TBNo_"),
                "退货日期：" + head.getFastDate("TBDate_"), "业务人员：" + head.getString("SalesName_"),
                "备注：" + head.getString("Remark_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        // Same three foot entries as TranAGFormReport, but here the sign label is a literal rather
        // than a hook a subclass can change.
        return List.of(String.format("制表：%s", head.getString("AppUser_")),
                String.format("打印：%s", head.getString("PrintUser_")), "客户签收：");
    }
}
