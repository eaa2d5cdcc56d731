/*
 * Company on/off setting, default "off", that updates a product's purchase unit price from
 * receipts; isOn checks it for the handle.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class UpdateInUPFromAA extends CorpOption {

    @Override
    public String getTitle() {
        return "进货时更新商品进货单价";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new UpdateInUPFromAA().enabled(handle);
    }

}
