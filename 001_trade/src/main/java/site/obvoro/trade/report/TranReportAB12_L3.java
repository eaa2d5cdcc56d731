/*
 * Prints the same third-sheet receipt under the name 入库单, keeping the parent's page size and head
 * lines. The priced columns are replaced by addQuantityColumns, and only Num_ is totalled.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.print.PrintTemplate;


import javax.servlet.http.HttpServletResponse;

/**
 * 入库单（三等分纸，不显示单价金额）：进货单（AB，TranA2H/TranA2B）的打印：单身取自 TAppTranAB.GetDetailData1，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranReportAB12_L3 extends TranReportAB07_L3 {
    public TranReportAB12_L3(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("入库单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        addQuantityColumns(template);
    }

    @Override
    protected String[] getSumFields() {
        // Only quantity is summed, because unit price and amount are not printed on this form.
        return new String[]{"Num_"};
    }

    @Override
    protected String getFormCode() {
        return "AB12-L3";
    }
}
