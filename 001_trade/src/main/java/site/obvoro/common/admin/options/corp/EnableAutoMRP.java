/*
 * Company on/off setting, default "off", that runs the MRP calculation automatically for
 * manufacturing orders; isOn checks it for a handle.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableAutoMRP extends CorpOption {

    @Override
    public String getTitle() {
        return "制令单自动执行MRP计算";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableAutoMRP().enabled(handle);
    }

}
