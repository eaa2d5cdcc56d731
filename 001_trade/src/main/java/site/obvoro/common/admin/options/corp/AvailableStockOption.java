/*
 * Company on/off setting, default "off", that chooses whether stock quantities are shown as
 * available stock; isOn calls enabled on a new instance.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class AvailableStockOption extends CorpOption {

    @Override
    public String getTitle() {
        return "库存数量显示为可用库存";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new AvailableStockOption().enabled(handle);
    }

}
