/*
 * Company on/off setting, default "off", that enables cost unit price settings; isOn asks for it
 * through a new instance on each call.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class CostPriceSet extends CorpOption {

    @Override
    public String getTitle() {
        return "启用成本单价设置";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new CostPriceSet().enabled(handle);
    }

}
