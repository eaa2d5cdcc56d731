/*
 * Cloud-warehouse shipping slip on A4, built on TranFormReport. It reads a data set whose field
 * codes differ from the other forms, such as tb_no_ and num_. Columns, sum fields, barcode source
 * and head lines are all overridden so each uses those codes.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 出货单（A4）：云仓出货单（OS），数据取自 SvrTranOS.getReportData
 */
public class TranOS02_A4_Report extends TranFormReport {
    public TranOS02_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货单");
        getTemplate().setMarginTop(128);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Name and spec are separate columns here instead of one combined column. Widths sum to
        // 53.
        template.addColumn(new StringColumn("it_", "序", 2));
        template.addColumn(new StringColumn("OldCode_", "料品编号", 8));
        template.addColumn(new StringColumn("Desc_", "品名", 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", "规格", 10).setAlign("left"));
        template.addColumn(new NumberColumn("num_", "数量", 4));
        template.addColumn(new NumberColumn("OutUP2_", "单价", 4));
        template.addColumn(new NumberColumn("NewOriAmount_", "金额", 5));
        template.addColumn(new StringColumn("remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String[] getSumFields() {
        // These must match the column codes exactly, case included, because the total row looks
        // them up among the columns. num_ is at index 4, so the 合计： label spans four columns.
        return new String[]{"num_", "NewOriAmount_"};
    }

    @Override
    protected String getFormCode() {
        return "OS02-A4";
    }

    @Override
    protected String getBarcode(DataRow head) {
        // The default TBNo_ is replaced by tb_no_; an empty value prints no barcode.
        return head.getString("tb_no_");
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        // Six items fill three header rows of two. create_time_ is printed as a string.
        return List.of("客户：" + head.getString("cus_name_"), "单号：" + head.getString("tb_no_"),
                "日期：" + head.getString("create_time_"), "联系人：" + head.getString("contact_"),
                "电话：" + head.getString("TelMobi_"), "地址：" + head.getString("Address_"));
    }

    @Override
    protected List<String> getFootLines(DataRow head) {
        return List.of(String.format("制表：%s", head.getString("AppUser_")), "客户签收：");
    }
}
