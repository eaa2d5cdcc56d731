/*
 * Company on/off setting, default "off", that lets lot numbers be edited on receipt bills; isOn is
 * the static check callers use.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableLotNoCanModify extends CorpOption {

    @Override
    public String getTitle() {
        return "进货单允许修改批号";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableLotNoCanModify().enabled(handle);
    }

}
