/*
 * Renders a titled chart panel for a year's twelve monthly amounts, followed by the script that
 * draws it. output reads the title and the fields ODMonthAmount1 to ODMonthAmount12 from the head
 * row of the stencil's data set. It serialises the monthly values to a JSON array with Jackson. It
 * then emits a script that, once the page is ready, builds a chartCategoryYearOD on the chartOD
 * div from that array and its total.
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.AbstractStencil;

@Scope("prototype")
@Component
public class ReportODYearAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportODYearAnalysisFormat.class);

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(this.dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // The id chartOD must match the first argument passed to chartCategoryYearOD in the script
        // below.
        html.println("        <div id='chartOD' style='width: 100%;height: 200px'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");
        DataSet dataOut = this.dataSet();
        //负责按顺序获取值
        List<Double> items = new ArrayList<>();
        // Months are read in order, so array index equals month minus one; for example,
        // ODMonthAmount3 lands at index 2.
        for (int i = 1; i <= 12; i++) {
            String itemCode = String.format("ODMonthAmount%s", i);
            //依次获取对应ItemCode的值，并放入空集合中
            items.add(dataOut.head().getDouble(itemCode));
        }
        //对全年各月金额求和
        double amount = items.stream().reduce(Double::sum).orElse(0.00);
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonData = mapper.writeValueAsString(items);
            html.println("<script>");
            html.println("var dataODAmount = %s;", jsonData);
            html.println("$(function(){");
            html.println("var cp = new chartCategoryYearOD('chartOD', dataODAmount, %s);", amount);
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e1) {
            log.error(e1.getMessage(), e1);
        }
    }
}
