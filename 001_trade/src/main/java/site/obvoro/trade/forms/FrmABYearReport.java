/*
 * Purchase yearly report page that puts return quantities beside the purchase quantities.
 * afterAttach gets the purchase rows in dataOut. It queries the yearly report service again with
 * tb_ set to BG and copies each matching item's twelve monthly return numbers and total into those
 * rows. It then inserts matching columns and a second grid line showing stock and unit, and lists
 * the return column totals in a toolbar section. afterCompute queues a background run of the BG
 * figures for the chosen year.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.FrmYearReport;
import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "张三",date = "2023-11-01")
@Webform(module = "TPur", name = "进货年报统计", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.process")
@Component
@Scope("prototype")
public class FrmABYearReport extends FrmYearReport {

    @Override
    protected TBType getTB() {
        // The page's own rows are AB documents; BG figures are only merged in afterAttach.
        return TBType.AB;
    }

    @Override
    protected List<AbstractField> tbCusField(DataGrid grid, DataSet ds) {
        // The 类型 column is created on the grid with a fixed label but is not added to colList,
        // which goes back as the parent built it.
        List<AbstractField> colList = super.tbCusField(grid, ds);
        DoubleField col = new DoubleField(grid, "类型", "", 4);
        col.setAlign("center").createText((dataIn, html) -> html.print("进货"));
        return colList;
    }

    /**
     * 加载数据源后,可对页面元素进行调整
     *
     * @param page   网页组件
     * @param gird   表格组件
     * @param colList 表格字段
     * @param headIn 前端请求LocalService的头部参数
     * @param dataOut  前端请求LocalService的数据集
     * @throws DataValidateException 错误信息抛出到前端吐司
     */
//年初库存，当年１２个月进货退货数量，并记录注释，在下方多出一行，所有月份退货数量。
    @Override
    protected void afterAttach(UICustomPage page, DataGrid gird, List<AbstractField> colList, DataRow headIn, DataSet dataOut) throws DataValidateException {
        // headIn is changed in place, so tb_ and searchStock stay set on that row after this call.
        headIn.setValue("tb_", TBType.BG)
                .setValue("searchStock", true);
        ServiceSign svr = TradeServices.SvrYearReport.search.callLocal(this, headIn);
        if (svr.isFail())
            throw new DataValidateException(svr.message());
        //　查找用于拼接的退货单
        DataSet dataOut2 = svr.dataOut();
        dataOut.first();
        while (dataOut.fetch()) {
            // locate also moves dataOut2 onto the matching item, and the getDouble calls below
            // read that row. Purchase rows with no match keep their back_num fields unset.
            if (!dataOut2.locate("obj_code_", dataOut.getString("obj_code_"))) {
                continue;
            }
            //　１-１２月退货数量
            IntStream.range(1, 13).forEach(i -> {
                double value = dataOut2.getDouble(String.format("num%d_", i));
                dataOut.setValue(String.format("back_num%d_", i), value);
            });
            //总退货数量
            dataOut.setValue("tatol_back_num_", dataOut2.getDouble("total_num_"));
        }
        AbstractGridLine line1 = gird.getLine(1);
        new StringField(line1, "", "blank");
        //字段注释，显示库存与单位
        new StringField(line1, "", "blank").createText((record, html) -> html.print(String.format("库存：%s；单位：%s",
                Utils.formatFloat("#.####", record.getDouble("Stock_")), record.getString("Unit_"))));
        new StringField(line1, "", "blank").createText((record, html) -> html.print("退货")).setAlign("center");
        //找到 num1_ 所在位置，退货列拼接在其后
        int index = colList.stream().map(field -> field.getField()).toList().indexOf("num1_");
        //当统计总和时，存入以下容器中
        Map<String, Double> map = new LinkedHashMap<>();
        //字段汇总统计退货数量
        for (int i = 1; i <= 12; i++) {
            index++;
            //动态扩展
            DoubleField col = new DoubleField(line1, "", String.format("back_num%d_", i), 4);
            // index++ inserts at index and then moves on, so each return column lands right after
            // its month's num column. With num1_ at 3, back_num1_ goes to 4, num2_ shifts to 5 and
            // back_num2_ goes to 6.
            colList.add(index++, col.setShortName(i + "月退货"));
            map.put(i + "月退货", 0.0);
        }
        //总退货取 total_num_，不在循环中拼接
        map.put("总退货", 0.0);
        // After the loop, index is num1_'s position plus 24. With num1_ at 3 the total goes to 28,
        // one column after the column that first followed num12_.
        colList.add(index + 1, new DoubleField(line1, "", "tatol_back_num_", 4).setShortName("总退货"));
        //计算总退货以便传到下方进行统计
        dataOut2.first();
        while (dataOut2.fetch()) {
            //退货１-１２
            for (int i = 1; i <= 12; i++) {
                map.put(i + "月退货", map.get(i + "月退货").doubleValue() + dataOut2.getDouble(String.format("num%d_", i)));
            }
            //总退货
            map.put("总退货", map.get("总退货").doubleValue() + dataOut2.getDouble("total_num_"));
        }
        //取得工具栏
        UIToolbar toolBar = page.getToolBar();
        //在工具栏中添加退货汇总区块
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption("退货汇总");
        //循环拼接
        map.forEach((k, v) -> new StrongItem(section).setName(k).setValue(v));
    }

    @Override
    protected void afterCompute(String year) {
        // Runs as a queued job instead of inside this request, and is sent only year_ and tb_ =
        // BG.
        AsyncService svr = new AsyncService(this);
        svr.setSign(TradeServices.SvrYearReport.compute);
        svr.dataIn().head().setValue("year_", year);
        svr.dataIn().head().setValue("tb_", TBType.BG);
        svr.setSubject(String.format("统计%s年每月的进货退回数量", year));
        svr.exec();
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
