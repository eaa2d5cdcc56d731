/*
 * Prints sales returns on A4 (210 x 297) for one account set, keeping the seven-line head and the
 * foot of TranAGFormReport. Only the file name, top margin, page size and form code differ.
 */
package site.obvoro.trade.report;

import javax.servlet.http.HttpServletResponse;

/**
 * 退货单（A4，帐套 131043 专用格式）：销售退货单（AG）的打印：数据取自 TAppTranAG.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranAGReport_131043 extends TranAGFormReport {
    public TranAGReport_131043(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("退货单");
        getTemplate().setMarginTop(143);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    protected String getFormCode() {
        return "AG131043";
    }
}
