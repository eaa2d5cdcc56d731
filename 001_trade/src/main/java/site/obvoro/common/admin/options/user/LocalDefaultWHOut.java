/*
 * Declares a per-user setting for the default warehouse of stock going out; only the title is set,
 * the default is inherited.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class LocalDefaultWHOut extends UserOption {

    @Override
    public String getTitle() {
        return "默认出库仓别";
    }

}
