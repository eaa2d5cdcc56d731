/*
 * Writes a titled box with a chart container, then a script that draws twelve monthly AG amounts
 * plus their yearly total with chartCategoryYearAG. The values are the AGMonthAmount1 to
 * AGMonthAmount12 fields of the dataset head. A serialization error is logged and leaves the chart
 * without its script.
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
 * @Description 月历史曲线
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReportAGYearAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportAGYearAnalysisFormat.class);

    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        html.println("        <div id='chartAG' style='width: 100%;height: 200px'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        // AG月销售额
        DataSet dataOut = dataSet();
        List<Double> items = new ArrayList<>();
        // Loop runs 1 to 12, so list index 0 holds month 1 and index 11 holds month 12.
        for (int i = 1; i <= 12; i++)
            items.add(dataOut.head().getDouble("AGMonthAmount" + i));
        // The list always has 12 entries, so orElse never applies; e.g. months of 100 each sum to
        // 1200.0.
        double amount = items.stream().reduce(Double::sum).orElse(0D);

        // 返回图表 json
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonData = mapper.writeValueAsString(items);

            html.println("<script>");
            html.println("var dataAGAmount = %s;", jsonData);
            html.println("$(function(){");
            // The total is printed as Java double text, e.g. 1200.0 or 1.2E7 for large sums, and
            // both are valid number literals in the script.
            html.println("var cp = new chartCategoryYearAG('chartAG', dataAGAmount, %s);", amount);
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // On failure nothing but the log records it; the chart container is written but never
            // filled.
            log.error(e.getMessage(), e);
        }
    }
}
