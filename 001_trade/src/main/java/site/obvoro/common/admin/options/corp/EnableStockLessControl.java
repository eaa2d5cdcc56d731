/*
 * Company on/off setting, default "off", that forbids a sale when stock is short; isOn checks it
 * through a new instance for the handle.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableStockLessControl extends CorpOption {

    @Override
    public String getTitle() {
        return "库存不足时不允许销售";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableStockLessControl().enabled(handle);
    }

}
