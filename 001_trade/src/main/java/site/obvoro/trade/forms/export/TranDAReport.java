/*
 * Prints a customer's purchase order on the supplier's side and is the base for the other purchase
 * order layouts in this package. The buyer's company name is printed from the head. Eight head
 * lines are printed in a fixed order, with a footer naming the buyer and printer and a blank
 * supplier confirmation. Subclasses change the title, form code, paper, columns, or how many head
 * lines appear.
 */
package site.obvoro.trade.forms.export;

import cn.cerc.db.core.DataRow;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.trade.report.TranFormReport;

/**
 * 采购单：客户帐套的采购单（TAppTranDA.GetDetailData，经 callRemote 取得）由供应商列印
 * 采购单（DA，PurH/PurB）的打印：数据取自 TAppTranDA.GetDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 * <p>
 * 亦为其余采购单格式的基类：子类只改标题、功能号、纸张、栏位与页头所印的单头资料
 */
public class TranDAReport extends TranFormReport {
    /**
     * Only the file name and the 143 top margin are set; no paper size is set here.
     */
    public TranDAReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("采购单");
        getTemplate().setMarginTop(143);
    }

    @Override
    protected String getFormCode() {
        return "DA01";
    }

    @Override
    protected String getCorpName(DataRow head) {
        // The printed company is the ordering company named in the head row, not the supplier.
        return head.getString("OurCorpName_");
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // The order matters: TranDAReport_DA13_L2 keeps only the first four lines, which are
        // supplier, number, order date and delivery date.
        List<String> lines = new ArrayList<>();
        lines.add("供应商：" + head.getString("SupName_"));
        lines.add("采购单号：" + head.getString("TBNo_"));
        lines.add("采购日期：" + head.getFastDate("TBDate_"));
        lines.add("交货日期：" + head.getFastDate("ReceiveDate_"));
        lines.add("联系人：" + head.getString("Contact_"));
        lines.add("电话：" + head.getString("Tel_"));
        lines.add("收货地址：" + head.getString("OurAddress_"));
        lines.add("备注：" + head.getString("Remark_"));
        return lines;
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        // The purchaser and printer names come from AppUser_ and PrintUser_; the supplier
        // confirmation stays blank.
        return List.of(String.format("采购：%s", head.getString("AppUser_")),
                String.format("打印：%s", head.getString("PrintUser_")), "供应商确认：");
    }
}
