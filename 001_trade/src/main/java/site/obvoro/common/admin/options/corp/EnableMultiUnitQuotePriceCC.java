/*
 * Company on/off setting, default "off", that enables packaging-unit quotes for the auxiliary
 * unit, kept apart from the main packaging-unit setting; isOn checks it.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableMultiUnitQuotePriceCC extends CorpOption {

    @Override
    public String getTitle() {
        return "启用包装单位报价（辅助单位）";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableMultiUnitQuotePriceCC().enabled(handle);
    }

}
