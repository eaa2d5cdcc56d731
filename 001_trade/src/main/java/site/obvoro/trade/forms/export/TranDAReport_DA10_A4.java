/*
 * Prints the purchase order unchanged except for portrait A4 paper and its own form code.
 */
package site.obvoro.trade.forms.export;

import javax.servlet.http.HttpServletResponse;

/**
 * 采购单（A4）：采购单（DA，PurH/PurB）的打印：数据取自 TAppTranDA.GetDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranDAReport_DA10_A4 extends TranDAReport {
    public TranDAReport_DA10_A4(HttpServletResponse response) {
        super(response);
        // Width 210 and height 297 with no broadwise setting give portrait A4.
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    protected String getFormCode() {
        return "DA10-A4";
    }
}
