/*
 * Company setting for the year and month at which the accounts were initialised; getYearMonth
 * returns the stored string as it is, without parsing it.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class AccInitYearMonth extends CorpOption {

    @Override
    public String getTitle() {
        return "财务初始化年月";
    }

    public static String getYearMonth(IHandle handle) {
        return new AccInitYearMonth().getValue(handle);
    }

}
