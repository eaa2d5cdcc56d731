/*
 * Prints a goods-receipt slip for purchase receipts on 216 x 139 paper. The constructor fixes the
 * file name, page size and bottom margin, initColumns lays out eight detail columns including the
 * purchase-order number, and getHeadLines adds supplier contact details to the page head. Anything
 * not set here, such as the top margin, is left to TranABReport.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 收货单（二等分纸，附供应商联系资料）：进货单（AB，TranA2H/TranA2B）的打印：单身取自 TAppTranAB.GetDetailData1，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranABReport_AB10_L2 extends TranABReport {
    public TranABReport_AB10_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("收货单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths total 2+20+3+4+4+5+10+8 = 56, and 品名规格 joins Desc_ and Spec_ in one left-aligned
        // cell.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("PurNo_", "采购单号", 10));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // Six lines in a fixed order: supplier, receipt number, date, contact, phone and address.
        // The date goes through getFastDate and the rest print as stored.
        return List.of("供应商：" + head.getString("SupName_"), "进货单号：" + head.getString("TBNo_"),
                "进货日期：" + head.getFastDate("TBDate_"), "联系人：" + head.getString("Contact_"),
                "电话：" + head.getString("Tel_"), "地址：" + head.getString("Address_"));
    }

    @Override
    protected String getFormCode() {
        return "AB10-L2";
    }
}
