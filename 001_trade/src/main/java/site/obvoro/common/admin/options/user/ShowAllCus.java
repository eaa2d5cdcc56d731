/*
 * Declares a per-user switch that shows every customer to the user, off by default; isOn builds a
 * new instance and returns its enabled result for the given handle.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class ShowAllCus extends UserOption {

    @Override
    public String getTitle() {
        return "显示所有客户";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new ShowAllCus().enabled(handle);
    }

}
