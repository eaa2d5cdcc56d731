/*
 * Warehouse return-receipt form. Columns come from addQuantityColumns, sums are limited to Num_,
 * and the sign label becomes 仓管签收, so the foot reads 制表, 打印, 仓管签收. Paper size is inherited, and
 * TranAGReport_AG34_L3 reuses all of this on third-height paper.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 退货入库单（不显示单价金额）：销售退货单（AG）的打印：数据取自 TAppTranAG.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranAGReport_AG27 extends TranAGFormReport {
    public TranAGReport_AG27(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("退货入库单");
        getTemplate().setMarginTop(143);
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
    protected String getSignLabel() {
        return "仓管签收：";
    }

    @Override
    protected String getFormCode() {
        return "AG27";
    }
}
