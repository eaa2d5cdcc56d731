/*
 * Company setting for the stock cost year and month; getYearMonth returns the stored string for
 * the handle without parsing it.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class StockCostYearMonth extends CorpOption {

    @Override
    public String getTitle() {
        return "存货成本年月";
    }

    public static String getYearMonth(IHandle handle) {
        return new StockCostYearMonth().getValue(handle);
    }

}
