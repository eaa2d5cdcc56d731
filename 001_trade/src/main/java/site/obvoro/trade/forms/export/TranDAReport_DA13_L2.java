/*
 * Prints the purchase order on a short half sheet. It keeps only the first four head lines and
 * sets its own margins. When the head row has no company name, it falls back to the account set's
 * short name, looked up by the company number passed in.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.cache.OurInfoList;

/**
 * 采购单（二等分纸）：采购单（DA，PurH/PurB）的打印：数据取自 TAppTranDA.GetDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 * 单头无公司名称时，以帐套简称代之
 */
public class TranDAReport_DA13_L2 extends TranDAReport {
    /**
     * The company number used only for the short-name fallback.
     */
    private final String corpNo;

    public TranDAReport_DA13_L2(HttpServletResponse response, String corpNo) {
        super(response);
        this.corpNo = corpNo;
        // A 216 by 139 sheet with a 113 top margin and a 10 bottom margin.
        getTemplate().setMarginTop(113);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginBottom(10);
    }

    @Override
    protected String getFormCode() {
        return "DA13-L2";
    }

    @Override
    protected String getCorpName(DataRow head) {
        // hasValue decides the fallback, so an empty OurCorpName_ also leads to the short-name
        // lookup.
        return head.hasValue("OurCorpName_") ? head.getString("OurCorpName_") : OurInfoList.getShortName(corpNo);
    }

    /**
     * 二等分纸只印供应商、单号与两个日期
     */
    @Override
    protected List<String> getHeadLines(DataRow head) {
        // This depends on the parent building at least four lines in its fixed order; fewer lines
        // would make subList throw.
        return super.getHeadLines(head).subList(0, 4);
    }
}
