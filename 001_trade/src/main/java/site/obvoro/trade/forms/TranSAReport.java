/*
 * Prints a supplier's shipment request against a customer's purchase order. Each line points back
 * to a purchase order number and line, with quantity, price and amount. The head shows the
 * customer, number, date, management number and remark. The footer names the preparer and printer,
 * with a blank customer signature. Paper size is not fixed here, so callers must give it through
 * init.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.trade.report.TranFormReport;

/**
 * 出货申请单：供应商按客户的采购单申请出货，数据取自客户帐套的 SvrTranSA.getDetailData；纸张宽高由调用方以 init 设定
 */
public class TranSAReport extends TranFormReport {
    /**
     * Only the file name and the 128 top margin are set; width and height are left to init.
     */
    public TranSAReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货申请单");
        getTemplate().setMarginTop(128);
    }

    /**
     * 纸张宽高（毫米），在 export 之前设定
     */
    public void init(int pageWidth, int pageHeight) {
        // Must be called before printing, because the constructor sets no paper size.
        getTemplate().setPageWidth(pageWidth);
        getTemplate().setPageHeight(pageHeight);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // PurNo_ and PurIt_ tie each line to the customer's purchase order line it ships.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PurNo_", "采购单号", 9));
        template.addColumn(new StringColumn("PurIt_", "采购序", 3));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String getFormCode() {
        return "SA01";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // Five head lines in this order; TBDate_ is printed through getFastDate.
        return List.of("客户：" + head.getString("CusName_"), "单号：" + head.getString("TBNo_"),
                "日期：" + head.getFastDate("TBDate_"), "管理编号：" + head.getString("ManageNo_"),
                "备注：" + head.getString("Remark_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        // The preparer and printer names come from AppUser_ and PrintUser_ in the head row; the
        // customer signature stays blank.
        return List.of(String.format("制表：%s", head.getString("AppUser_")),
                String.format("打印：%s", head.getString("PrintUser_")), "客户签收：");
    }
}
