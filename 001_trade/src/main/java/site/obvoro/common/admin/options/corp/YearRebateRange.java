/*
 * Company setting for the year-month range used to compute customers' annual sales statistics.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class YearRebateRange extends CorpOption {

    @Override
    public String getTitle() {
        return "客户年度销售统计计算年月范围";
    }

}
