/*
 * Half-height sales-return form built on TranAGReport_AG11_L2, so the file name, paper, margins
 * and four-line head come from that class. Only the columns and the form code change.
 */
package site.obvoro.trade.report;

import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * 销货退回单（二等分纸，品名与规格分栏）：销售退货单（AG）的打印：数据取自 TAppTranAG.getDetailData，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranAGReport_AG28_L2 extends TranAGReport_AG11_L2 {
    public TranAGReport_AG28_L2(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Nine columns that add PartCode_ and give Desc_ and Spec_ their own cells. Widths total
        // 2+8+12+10+3+4+4+5+8 = 56, against 48 in the parent layout.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "规格", 10).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String getFormCode() {
        return "AG28-L2";
    }
}
