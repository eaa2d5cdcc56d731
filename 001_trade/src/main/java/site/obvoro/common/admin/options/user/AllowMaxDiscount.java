/*
 * Per-user setting for the largest discount the user may give.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class AllowMaxDiscount extends UserOption {

    @Override
    public String getTitle() {
        return "最大折扣";
    }

}
