/*
 * Half-sheet purchase receipt with form code AB05-L2. It takes the page size, margins and short
 * head from TranABReport_AB04_L2 and only replaces the columns, adding the purchase order number
 * and splitting name and spec.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 进货单（二等分纸，附采购单号）：进货单（AB，TranA2H/TranA2B）的打印：单身取自 TAppTranAB.GetDetailData1，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranABReport_AB05_L2 extends TranABReport_AB04_L2 {
    public TranABReport_AB05_L2(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PurNo_", "采购单号", 10));
        // Name and spec are separate columns here instead of a combined 品名规格, and there is no part
        // code column.
        template.addColumn(new StringColumn("Desc_", "品名", 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "规格", 10).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String getFormCode() {
        return "AB05-L2";
    }
}
