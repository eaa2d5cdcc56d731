/*
 * Prints a purchase receipt on a third-of-a-page sheet. The constructor sets the page size,
 * initColumns lays out seven detail columns, and getHeadLines supplies two head lines; everything
 * else is left to TranABReport. TranReportAB12_L3 extends this class and keeps its page settings.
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
 * 进货单（三等分纸）：进货单（AB，TranA2H/TranA2B）的打印：单身取自 TAppTranAB.GetDetailData1，页头为公司名称、单据名称、页次、单号条码与单头资料
 */
public class TranReportAB07_L3 extends TranABReport {
    public TranReportAB07_L3(HttpServletResponse response) {
        super(response);
        // These page settings replace whatever the parent constructor set, so they must come after
        // super(response).
        getTemplate().setMarginTop(98);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(93);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Columns print in the order they are added. 品名规格 draws on both Desc_ and Spec_, and it
        // and 备注 are left-aligned.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    /**
     * 三等分纸只印供应商与进货日期
     */
    @Override
    protected List<String> getHeadLines(DataRow head) {
        // The sheet has room for only these two head lines: supplier name and the receipt date
        // without a time part.
        return List.of("供应商：" + head.getString("SupName_"), "进货日期：" + head.getFastDate("TBDate_"));
    }

    @Override
    protected String getFormCode() {
        // The form code tells this layout apart from its subclass, which returns AB12-L3 instead.
        return "AB07-L3";
    }
}
