/*
 * Half-sheet purchase receipt with form code AB04-L2. It keeps the inherited file name and
 * columns, sets a 216 by 139 page with a top margin of 113 and a bottom margin of 10, and prints
 * the four short head lines.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 进货单（二等分纸）：进货单（AB，TranA2H/TranA2B）的打印：单身取自 TAppTranAB.GetDetailData1，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranABReport_AB04_L2 extends TranABReport {
    public TranABReport_AB04_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setMarginTop(113);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginBottom(10);
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return getShortHeadLines(head);
    }

    @Override
    protected String getFormCode() {
        return "AB04-L2";
    }
}
