/*
 * Declares a per-user switch that shows data of every salesperson, not only the user's own, off by
 * default; isOn asks a new instance whether it is enabled.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class ShowAllBusiness extends UserOption {

    @Override
    public String getTitle() {
        return "显示所有业务员的数据";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new ShowAllBusiness().enabled(handle);
    }

}
