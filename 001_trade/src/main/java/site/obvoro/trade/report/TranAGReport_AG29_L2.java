/*
 * Half-height sales-return form that keeps the inherited columns but falls back to the account
 * set's short name for the company name. corpNo is stored at construction and read only in
 * getCorpName.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.cache.OurInfoList;

/**
 * 销货退回单（二等分纸，金额以负数列印，由调用方取负）：销售退货单（AG）的打印：数据取自 TAppTranAG.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 * 单头无公司名称时，以帐套简称代之
 */
public class TranAGReport_AG29_L2 extends TranAGFormReport {
    private final String corpNo;

    public TranAGReport_AG29_L2(HttpServletResponse response, String corpNo) {
        super(response);
        this.corpNo = corpNo;
        getTemplate().setFileName("销货退回单");
        getTemplate().setMarginTop(113);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginBottom(10);
    }

    @Override
    protected String getCorpName(DataRow head) {
        // Uses CorpName_ from the head row whenever hasValue reports it; otherwise it looks up
        // OurInfoList.getShortName with the stored corpNo.
        return head.hasValue("CorpName_") ? head.getString("CorpName_") : OurInfoList.getShortName(corpNo);
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return getHalfHeadLines(head);
    }

    @Override
    protected String getFormCode() {
        return "AG29-L2";
    }
}
