/*
 * Company on/off setting, default "off", that updates a product's default warehouse from the
 * receipt bill; isOn checks it for the handle.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableUpdateCWByBill extends CorpOption {

    @Override
    public String getTitle() {
        return "进货时按单据更新商品默认仓别";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableUpdateCWByBill().enabled(handle);
    }

}
