/*
 * Full-height sales-return form on 216 x 279 continuous paper with a top margin of 143. Head, foot
 * and columns are inherited unchanged, and only the form code AG02-L1 tells it apart.
 */
package site.obvoro.trade.report;

import javax.servlet.http.HttpServletResponse;

/**
 * 销货退回单（整张连续纸）：销售退货单（AG）的打印：数据取自 TAppTranAG.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranAGReport_AG02_L1 extends TranAGFormReport {
    public TranAGReport_AG02_L1(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销货退回单");
        getTemplate().setMarginTop(143);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
    }

    @Override
    protected String getFormCode() {
        return "AG02-L1";
    }
}
