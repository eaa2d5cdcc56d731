/*
 * Prints a titled block with a detail link to TSchCurrentSale02, the preset total amount and a
 * chart container. It then emits a script that passes class codes and amounts to chartBarClass.
 * Rows are sorted by OriAmount_ descending. The leading rows are shown individually, and rows from
 * recNo 6 on are summed into one extra "综合" bar.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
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
public class ReportClassMonthAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportClassMonthAnalysisFormat.class);
    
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
        // TotalAmount is read as text from the dataset head, not computed from the rows.
        html.println("        <span>总金额：%s 元</span>", dataSet().head().getString("TotalAmount"));
        html.println("        <div id='chart' style='width: 100%;height: 11.4rem'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");
        List<Double> dataAmount = new ArrayList<>();
        List<String> dataClass = new ArrayList<>();
        DataSet ds = dataSet();
        // The sort is applied to the shared dataSet, so its row order stays changed after this
        // method returns.
        ds.setSort("OriAmount_ DESC");
        ds.first();
        double oriAmount = 0;
        while (ds.fetch()) {
            // Because of the descending sort, the rows folded into the sum are the smallest
            // amounts.
            if (ds.recNo() >= 6) {
                oriAmount = oriAmount + ds.getDouble("OriAmount_");
                continue;
            }
            dataClass.add(ds.getString("Code_"));
            // Formatting with "0.##" and parsing back keeps at most two decimals in the JSON, e.g.
            // 3.10 becomes 3.1.
            dataAmount.add(Double.parseDouble(Utils.formatFloat("0.##", ds.getDouble("OriAmount_"))));
        }
        // The "综合" bucket is added only when the folded sum is positive. A zero or negative
        // remainder is dropped, and so is the case with no extra rows.
        if (oriAmount > 0) {
            dataClass.add("综合");
            dataAmount.add(Double.parseDouble(Utils.formatFloat("0.##", oriAmount)));
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonClass = mapper.writeValueAsString(dataClass);
            String jsonAmount = mapper.writeValueAsString(dataAmount);
            html.println("<script>");
            html.println("var dataClass = JSON.parse('%s');", jsonClass);
            html.println("var dataAmount = JSON.parse('%s');", jsonAmount);
            html.println("$(function(){");
            html.println("var cp = new chartBarClass('chart', dataClass, dataAmount);");
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }
    }
}
