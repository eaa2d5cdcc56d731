/*
 * Sales-order printout that puts a company line ahead of the parent's head lines. The line comes
 * from the company info loaded by init, or from CorpName_ in the head when no info was loaded. The
 * top margin is raised to 128 to make room for it.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;

/**
 * 销售单（ISO-BC04-L2）：ISO 表单格式，功能号为表单编号，单头首行列出本公司全称、地址与电话；
 * 数据取自 TAppTranBC.GetReportData1
 */
public class TranISO_BC04_L2_Report extends TranBC93_L2_Report {
    /**
     * Stays null until init runs, and after init when no entry exists for the corp number.
     */
    private OurInfoEntity ourInfo;

    public TranISO_BC04_L2_Report(HttpServletResponse response) {
        super(response);
        // 多一行单头资料
        getTemplate().setMarginTop(128);
    }

    /**
     * 读取本公司资料，在导出之前调用
     */
    public void init(String corpNo) {
        // orElse(null) turns a missing entry into null, which getHeadLines checks before building
        // the company line.
        this.ourInfo = OurInfoList.get(corpNo).orElse(null);
    }

    @Override
    protected String getReportCode() {
        return "ISO-BC04-L2";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        List<String> lines = super.getHeadLines(head);
        // Inserting at index 0 makes the company line the first head line. This needs a modifiable
        // list from super.
        if (ourInfo != null)
            lines.add(0, String.format("%s　地址：%s　电话：%s", ourInfo.getName_(), ourInfo.getAddress_(), ourInfo.getTel_()));
        else
            lines.add(0, head.getString("CorpName_"));
        return lines;
    }

}
