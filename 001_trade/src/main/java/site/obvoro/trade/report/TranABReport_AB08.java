/*
 * Purchase receipt print with form code AB08. It keeps the TranABReport page setup, head and foot,
 * and adds a 赠品 column from SpareNum_ between the quantity and the unit price.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 进货单（附赠品数量）：进货单（AB，TranA2H/TranA2B）的打印：单身取自 TAppTranAB.GetDetailData1，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranABReport_AB08 extends TranABReport {
    public TranABReport_AB08(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "规格", 10).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        // SpareNum_ is printed as its own column and is not added into Num_.
        template.addColumn(new NumberColumn("SpareNum_", "赠品", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String[] getSumFields() {
        // Totals ordinary quantity, gift quantity and amount separately. The unit price is not
        // summed.
        return new String[]{"Num_", "SpareNum_", "OriAmount_"};
    }

    @Override
    protected String getFormCode() {
        return "AB08";
    }
}
