/*
 * Declares a per-user switch that lets the user see gross profit, off by default; isOn builds a
 * new instance and returns its enabled result for the handle.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class AllowViewProfit extends UserOption {

    @Override
    public String getTitle() {
        return "允许查看毛利";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new AllowViewProfit().enabled(handle);
    }

}
