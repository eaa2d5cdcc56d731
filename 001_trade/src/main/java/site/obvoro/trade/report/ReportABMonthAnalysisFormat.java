/*
 * Writes a titled box with an empty chart container, then a script that hands this month's and
 * this year's amounts to chartCategoryMonthAB on page load. The dataset head row provides the
 * title and six amount fields, three per period. If serialization fails, the error is logged and
 * the script is left out.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.AbstractStencil;

/**
 * @Description 月、年菜单
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReportABMonthAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportABMonthAnalysisFormat.class);

    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // The script targets this id, which differs from the day stencil's chartDayAB.
        html.println("        <div id='chartMonthAB' style='width: 100%;height: 11.4rem'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        DataSet ds = dataSet();
        // 本月数据
        List<Double> dataMonth = new ArrayList<>();
        // Month values go in AB, BG, AP order and year values below use the same order, so index i
        // means the same category in both arrays.
        dataMonth.add(ds.head().getDouble("MonthAmountAB"));
        dataMonth.add(ds.head().getDouble("MonthAmountBG"));
        dataMonth.add(ds.head().getDouble("MonthAmountAP"));
        // 本年数据
        List<Double> dataYear = new ArrayList<>();
        dataYear.add(ds.head().getDouble("YearAmountAB"));
        dataYear.add(ds.head().getDouble("YearAmountBG"));
        dataYear.add(ds.head().getDouble("YearAmountAP"));

        // 返回图表 json
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonMonth = mapper.writeValueAsString(dataMonth);
            String jsonYear = mapper.writeValueAsString(dataYear);

            html.println("<script>");
            html.println("$(function(){");
            // Both arrays are inlined as arguments instead of variables, e.g.
            // chartCategoryMonthAB('chartMonthAB', [10.0,2.0,0.0], [480.0,75.5,12.0]).
            html.println("var cp = new chartCategoryMonthAB('chartMonthAB', %s, %s);", jsonMonth, jsonYear);
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // Only logged; the HTML box stays but no chart script follows, so the container
            // remains blank.
            log.error(e.getMessage(), e);
        }
    }
}
