/*
 * Prints a titled block with a detail link to TSchCurrentSale02, the preset total profit and a
 * chart5 container. It then emits a script that passes class codes and profits to
 * chartBarClassProfit. Rows are sorted by Profit_ descending. The leading rows are shown
 * individually, and rows from recNo 6 on are summed into a "综合" entry.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.AbstractStencil;

@Component
@Scope("prototype")
public class ReportClassMonthProfitAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportClassMonthProfitAnalysisFormat.class);
    
    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        // 二级链接
        UrlRecord url = new UrlRecord();
        url.setSite("TSchCurrentSale02");
        html.println("    <a href='%s'", url.getUrl());
        html.println("    style='float: right;padding-right: 1em'>详情</a></div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        // TotalProfit comes as text from the dataset head, not from summing the rows.
        html.println("        <span>总毛利：%s 元</span>", dataSet().head().getString("TotalProfit"));
        html.println("        <div id='chart5' style='width: 100%;height: 11.4rem'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");
        List<Double> pieData = new ArrayList<>();
        List<String> legendData = new ArrayList<>();
        DataSet ds = dataSet();
        // The sort changes the order of the shared dataSet for any later reader.
        ds.setSort("Profit_ DESC");
        ds.first();
        double amount = 0;
        while (ds.fetch()) {
            // Rows past this point have the lowest profits, so they are folded into one sum.
            if (ds.recNo() >= 6) {
                amount = amount + ds.getDouble("Profit_");
                continue;
            }
            legendData.add(ds.getString("Code_"));
            // Profits go into the JSON unrounded, unlike the amount chart, which keeps two
            // decimals.
            pieData.add(ds.getDouble("Profit_"));
        }
        // The extra entry appears only when the folded profit is positive. A net loss in the
        // remaining rows is dropped from the chart.
        if (amount > 0) {
            legendData.add("综合");
            pieData.add(amount);
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonPie = mapper.writeValueAsString(pieData);
            String jsonLegend = mapper.writeValueAsString(legendData);
            html.println("<script>");
            html.println("var data = JSON.parse('%s');", jsonPie);
            html.println("var legendData = JSON.parse('%s');", jsonLegend);
            html.println("$(function(){");
            html.println("var cp = new chartBarClassProfit('chart5', legendData, data);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }
    }
}
