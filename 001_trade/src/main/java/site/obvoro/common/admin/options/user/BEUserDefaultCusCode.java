/*
 * Declares a per-user setting for the default customer of retail bills; only the title is set, so
 * the default is whatever UserOption gives.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class BEUserDefaultCusCode extends UserOption {

    @Override
    public String getTitle() {
        return "零售单默认客户（用户）";
    }

}
