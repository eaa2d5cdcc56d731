/*
 * A sales slip whose page header adds the document amount and currency as a fifth line after
 * TranBC93_L2_Report's four.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售单（L2，单据头带金额）：页头的单头资料另列单据金额，数据取自 TAppTranBC.GetReportData1
 */
public class TranBC92_L2_Report extends TranBC93_L2_Report {

    public TranBC92_L2_Report(HttpServletResponse response) {
        super(response);
        // 多一行单头资料
        getTemplate().setMarginTop(128);
    }

    @Override
    protected String getReportCode() {
        // Shown in the page header in place of BC93-L2.
        return "BC92-L2";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        List<String> lines = super.getHeadLines(head);
        // The parent returns a mutable ArrayList, so this line is appended after its four lines.
        lines.add(String.format("单据金额：%s　币别：%s", Utils.formatFloat("#.##", head.getDouble("TOriAmount_")),
                head.getString("Currency_")));
        return lines;
    }

}
