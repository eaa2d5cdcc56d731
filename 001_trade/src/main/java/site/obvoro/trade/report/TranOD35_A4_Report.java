/*
 * Sales-contract printout that reuses Export_OD31_A4, changing only the title, the form code and
 * the signature row. The signature row has two items, one for the supplier's seal and one for the
 * buyer's.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 销售合同（A4）：销售订单（OD，OrdH/OrdB）的打印：数据取自 TAppTranOD.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranOD35_A4_Report extends Export_OD31_A4 {
    public TranOD35_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售合同");
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        return List.of("供方签章：", "需方签章：");
    }

    @Override
    protected String getFormCode() {
        return "OD35-A4";
    }
}
