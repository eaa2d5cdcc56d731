/*
 * Third-height version of the AG27 warehouse receipt. Columns, Num_-only sums, the 仓管签收 label and
 * the file name are inherited, while the page is resized to 216 x 93.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 退货入库单（三等分纸，不显示单价金额）：销售退货单（AG）的打印：数据取自 TAppTranAG.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranAGReport_AG34_L3 extends TranAGReport_AG27 {
    public TranAGReport_AG34_L3(HttpServletResponse response) {
        super(response);
        // This runs after super, so it replaces the top margin of 143 that AG27 sets.
        getTemplate().setMarginTop(98);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(93);
        getTemplate().setMarginBottom(10);
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return getThirdHeadLines(head);
    }

    @Override
    protected String getFormCode() {
        return "AG34-L3";
    }
}
