/*
 * Company setting naming the default salesperson assigned when an order is taken.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class OEDefaultBusiness extends CorpOption {

    @Override
    public String getTitle() {
        return "接单默认业务员";
    }

}
