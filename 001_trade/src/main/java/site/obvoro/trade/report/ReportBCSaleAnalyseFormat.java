/*
 * Writes a summary box of free-gift statistics read from the dataset head: customer count, total
 * amount and average per customer for yesterday, this month and this year. The title bar carries a
 * details link to another page, filtered to yesterday. All values are printed as the getters
 * return them, without number formatting.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.AbstractStencil;

/**
 * @Description 赠送客户及金额统计
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReportBCSaleAnalyseFormat extends AbstractStencil {

    public void output(HtmlWriter html) {
        html.println("<div class='list-title-box'>");
        html.println("  <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        UrlRecord url = new UrlRecord();
        url.setSite("TSchSaleByPartSpare1");
        // The same date for both ends limits the linked query to a single day, the day before
        // today.
        url.putParam("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -1).getDate());
        url.putParam("TBDate_To", new FastDate().inc(Datetime.DateType.Day, -1).getDate());
        // The anchor tag is split over two lines; the second finishes its attributes and also
        // closes the title div, so the link floats right inside the title bar.
        html.println("  <a href='%s'", url.getUrl());
        html.println("  style='float: right;padding-right: 1em'>详情</a></div>");
        html.println("  <ul class='list-title_item'>");
        html.println("      <li>");
        // Counts come through getInt, so a missing field shows as a number rather than text.
        html.println("      <span>昨日赠送客户 <span style=\"color:blue\">%s</span> 家；</span><br/>", dataSet().head().getInt("DayCusNum"));
        // Amounts are printed raw through %s, e.g. a value of 1500 appears as 1500.0, with no
        // rounding or thousands separators.
        html.println("      <span>昨日赠送金额 <span style=\"color:blue\">%s</span> 元；</span><br/>", dataSet().head().getDouble("DayAmount"));
        html.println("      <span>昨日赠送每家平均金额 <span style=\"color:blue\">%s</span> 元；</span><br/>", dataSet().head().getDouble("DayAvgAmount"));
        html.println("      <span>本月赠送客户 <span style=\"color:blue\">%s</span> 家；</span><br/>", dataSet().head().getInt("MonthCusNum"));
        html.println("      <span>本月赠送金额 <span style=\"color:blue\">%s</span> 元；</span><br/>", dataSet().head().getDouble("MonthAmount"));
        html.println("      <span>本月赠送每家平均金额 <span style=\"color:blue\">%s</span> 元；</span><br/>", dataSet().head().getDouble("MonthAvgAmount"));
        html.println("      <span>本年赠送客户 <span style=\"color:blue\">%s</span> 家；</span><br/>", dataSet().head().getInt("YearCusNum"));
        html.println("      <span>本年赠送金额 <span style=\"color:blue\">%s</span> 元；</span><br/>", dataSet().head().getDouble("YearAmount"));
        // The year average is the last line, so it ends with a full stop instead of a semicolon.
        html.println("      <span>本年赠送每家平均金额 <span style=\"color:blue\">%s</span> 元。</span><br/>", dataSet().head().getDouble("YearAvgAmount"));
        html.println("      </li>");
        html.println("  </ul>");
        html.println("</div>");
    }
}
