/*
 * Company on/off setting, default "off", that makes purchase orders converted from sales orders
 * take effect at once; isOn checks it.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class OrdToPurFinal extends CorpOption {

    @Override
    public String getTitle() {
        return "订单转采购单时直接生效";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new OrdToPurFinal().enabled(handle);
    }

}
