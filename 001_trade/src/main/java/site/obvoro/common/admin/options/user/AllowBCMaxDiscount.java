/*
 * Per-user setting for the largest discount the user may give on sales orders.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class AllowBCMaxDiscount extends UserOption {

    @Override
    public String getTitle() {
        return "销售单最大折扣";
    }

}
