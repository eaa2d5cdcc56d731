/*
 * Declares a per-user setting for the default warehouse of stock coming in; only the title is set,
 * the default is inherited.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class LocalDefaultWHIn extends UserOption {

    @Override
    public String getTitle() {
        return "默认入库仓别";
    }

}
