/*
 * Company setting for the year and month used to compute sales commissions.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class SalesCommissionYM extends CorpOption {

    @Override
    public String getTitle() {
        return "业务销售提成计算年月";
    }

}
