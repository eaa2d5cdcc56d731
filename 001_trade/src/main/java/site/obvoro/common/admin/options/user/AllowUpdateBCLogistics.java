/*
 * Declares a per-user switch that permits changing the logistics details of a sales bill, off by
 * default; isOn asks a fresh instance whether it is enabled for the handle's user.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class AllowUpdateBCLogistics extends UserOption {

    @Override
    public String getTitle() {
        return "允许修改销售单物流信息";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new AllowUpdateBCLogistics().enabled(handle);
    }

}
