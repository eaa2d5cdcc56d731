/*
 * Company on/off setting, default "off", that enables warehouse management; isOn builds a new
 * instance and calls enabled with the handle.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableWHManage extends CorpOption {

    @Override
    public String getTitle() {
        return "启用仓库管理";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableWHManage().enabled(handle);
    }

}
