/*
 * Writes a titled box with a chart container, then a script that draws twelve monthly BC amounts
 * and their yearly total through chartCategoryYearBC. The values come from the BCMonthAmount1 to
 * BCMonthAmount12 fields of the dataset head. If serialization fails, the error is logged and the
 * chart has no script.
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
public class ReportBCYearAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportBCYearAnalysisFormat.class);

    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // The script refers to this id, which differs from the AG stencil's chartAG.
        html.println("        <div id='chartBC' style='width: 100%;height: 200px'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        // BC月销售额
        DataSet dataOut = dataSet();
        List<Double> items = new ArrayList<>();
        // List index 0 holds BCMonthAmount1 and index 11 holds BCMonthAmount12, matching calendar
        // order.
        for (int i = 1; i <= 12; i++)
            items.add(dataOut.head().getDouble("BCMonthAmount" + i));
        // With exactly 12 entries the reduce always finds a value; e.g. months of 50.5 each give
        // 606.0.
        double amount = items.stream().reduce(Double::sum).orElse(0D);

        // 返回图表 json
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonData = mapper.writeValueAsString(items);

            html.println("<script>");
            html.println("var dataBCAmount = %s;", jsonData);
            html.println("$(function(){");
            // The total goes in through %s as Java double text, e.g. 606.0, or in exponent form
            // such as 1.5E7 for large sums, which the script still reads as a number.
            html.println("var cp = new chartCategoryYearBC('chartBC', dataBCAmount, %s);", amount);
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // Failure is only logged; the page keeps an empty chart box.
            log.error(e.getMessage(), e);
        }
    }
}
