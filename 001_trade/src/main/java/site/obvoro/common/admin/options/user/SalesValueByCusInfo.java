/*
 * Declares a per-user switch under which sales unit prices are taken from the customer's data, off
 * by default; isOn asks a new instance whether it is enabled for the handle.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class SalesValueByCusInfo extends UserOption {

    @Override
    public String getTitle() {
        return "销售单价按客户资料取值";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new SalesValueByCusInfo().enabled(handle);
    }

}
