/*
 * Sets up the DA32-A4 purchase order print on a 210 by 297 page with a top margin of 158. It keeps
 * the head lines built by TranDAReport and appends the currency and the tax rate after them.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 采购订单（A4，附币别与税率）：采购单（DA，PurH/PurB）的打印：数据取自 TAppTranDA.GetDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranReportDA32_A4 extends TranDAReport {
    public TranReportDA32_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("采购订单");
        getTemplate().setMarginTop(158);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    protected String getFormCode() {
        return "DA32-A4";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        List<String> lines = super.getHeadLines(head);
        lines.add("币别：" + head.getString("Currency_"));
        // The #.#### pattern prints up to four decimal places and does not pad with zeros.
        lines.add("税率：" + Utils.formatFloat("#.####", head.getDouble("TaxRate_")));
        return lines;
    }
}
