/*
 * Writes a titled box holding an empty chart container, then a script that passes yesterday's
 * three amounts to chartCategoryDayAB on page load. The head row of the stencil's dataset supplies
 * the title and the DayAmountAB, DayAmountBG and DayAmountAP values.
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
 * @Description 天菜单
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReportABDayAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportABDayAnalysisFormat.class);

    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // The script below finds the container by this id; the month stencil uses chartMonthAB, so
        // the two ids do not clash.
        html.println("        <div id='chartDayAB' style='width: 100%;height: 11.4rem'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        DataSet ds = dataSet();
        // 昨日数据
        List<Double> data1 = new ArrayList<>();
        // The script receives a plain array, so position carries the meaning: index 0 is AB, 1 is
        // BG and 2 is AP, e.g. [1200.0,0.0,35.5].
        data1.add(ds.head().getDouble("DayAmountAB"));
        data1.add(ds.head().getDouble("DayAmountBG"));
        data1.add(ds.head().getDouble("DayAmountAP"));

        // 返回图表 json
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonData = mapper.writeValueAsString(data1);

            html.println("<script>");
            // The array is bound to a page-level variable before the ready handler reads it.
            html.println("var dataDayAB = %s;", jsonData);
            html.println("$(function(){");
            html.println("var cp = new chartCategoryDayAB('chartDayAB', dataDayAB);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // Serialization failure is only logged; the box is still written without its script,
            // so the chart area stays empty.
            log.error(e.getMessage(), e);
        }
    }
}
