/*
 * Sample-card return slip on a 210×148 page. It replaces the parent's head lines with three of its
 * own and totals only the issued quantity. It also adds an empty 回收数 column for writing in the
 * count returned.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 样品卡回收单（ISO-BC03-A5，210×148毫米）：ISO 表单格式，功能号为表单编号；销售单（BC）发出的样品卡，
 * 留回收数栏供回收时填写，数据取自 TAppTranBC.GetReportData1
 */
public class TranISO_BC03_A5_Report extends TranBC93_L2_Report {

    public TranISO_BC03_A5_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("样品卡回收单");
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(148);
        getTemplate().setMarginTop(102);
    }

    @Override
    protected String getReportCode() {
        return "ISO-BC03-A5";
    }

    @Override
    protected List<String> getHeadLines(DataRow head) {
        List<String> lines = new ArrayList<>();
        // Customer, date, number and salesperson share the first line, separated by full-width
        // spaces.
        lines.add(String.format("客户：%s　日期：%s　单号：%s　业务：%s", head.getString("CusName_"),
                head.getFastDate("TBDate_"), head.getString("TBNo_"), head.getString("SalesName")));
        lines.add(String.format("收货客户：%s　%s　%s", head.getString("RecName_"), head.getString("Contact_"),
                head.getString("Tel1_")));
        lines.add(String.format("备注说明：%s", head.getString("Remark_")));
        return lines;
    }

    @Override
    protected String[] getSumFields() {
        // Only the issued quantity is totalled; the returned-count column holds nothing to sum.
        return new String[]{"Num_"};
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "发出数", 4));
        // The column reads the code "null" and sits between issued quantity and remark as the
        // hand-filled returned-count column.
        template.addColumn(new StringColumn("null", "回收数", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

}
