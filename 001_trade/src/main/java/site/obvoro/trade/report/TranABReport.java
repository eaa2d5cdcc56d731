/*
 * Base print for purchase receipts with form code AB02. It sets the file name and a top margin of
 * 128 and takes the company name from OurCorpName_. It also supplies six head lines, a four-line
 * short variant and three foot lines; subclasses change the paper, columns or head.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 进货单（AB，TranA2H/TranA2B）的打印：单身取自 TAppTranAB.GetDetailData1，页头为公司名称、单据名称、页次、单号条码与单头资料
 * <p>
 * 亦为其余进货单格式的基类
 */
public class TranABReport extends TranFormReport {
    public TranABReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("进货单");
        getTemplate().setMarginTop(128);
    }

    @Override
    protected String getFormCode() {
        return "AB02";
    }

    @Override
    protected String getCorpName(DataRow head) {
        // The company name at the top comes from OurCorpName_ in the head.
        return head.getString("OurCorpName_");
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        return List.of("供应商：" + head.getString("SupName_"), "进货单号：" + head.getString("TBNo_"),
                "进货日期：" + head.getFastDate("TBDate_"), "管理编号：" + head.getString("ManageNo_"),
                "仓别：" + head.getString("WHCode_"), "备注：" + head.getString("Remark_"));
    }

    /**
     * 较小纸张的单头资料：供应商、单号、日期与备注
     */
    protected List<String> getShortHeadLines(DataRow head) {
        // Leaves out 管理编号 and 仓别 from the full list. AB01-A4 and AB04-L2 return these lines from
        // getHeadLines instead of the six-line version.
        return List.of("供应商：" + head.getString("SupName_"), "进货单号：" + head.getString("TBNo_"),
                "进货日期：" + head.getFastDate("TBDate_"), "备注：" + head.getString("Remark_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        return List.of(String.format("制单：%s", head.getString("AppUser_")),
                String.format("打印：%s", head.getString("PrintUser_")), "仓管签收：");
    }
}
