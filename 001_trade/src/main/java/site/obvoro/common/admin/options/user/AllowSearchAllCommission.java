/*
 * Per-user on/off setting, default "off"; when on, the user may look up everyone's sales
 * commission. isOn checks it for the handle.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class AllowSearchAllCommission extends UserOption {

    @Override
    public String getTitle() {
        return "允许查询所有人的业务提成";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new AllowSearchAllCommission().enabled(handle);
    }

}
