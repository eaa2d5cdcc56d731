/*
 * Declares a per-user switch that re-sorts a bill after it is saved, off by default; isOn builds a
 * new instance and returns its enabled result for the handle's user.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class SetTBSortAgain extends UserOption {

    @Override
    public String getTitle() {
        return "单据保存后重新排序";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new SetTBSortAgain().enabled(handle);
    }

}
