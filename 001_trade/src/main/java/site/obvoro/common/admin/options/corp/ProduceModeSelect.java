/*
 * Company on/off setting, default "off", that selects make-to-order production; its static check
 * is named isTrue rather than isOn as in the other flags, but it calls enabled the same way.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class ProduceModeSelect extends CorpOption {

    @Override
    public String getTitle() {
        return "生产方式按订单生产";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    /** True when production follows the orders. */
    public static boolean isTrue(IHandle handle) {
        return new ProduceModeSelect().enabled(handle);
    }

}
