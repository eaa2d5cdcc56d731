/*
 * Company on/off setting, default "off"; when on, it forbids turning a sales order straight into a
 * return, so "on" means not allowed.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class NoAllowSalesBCToAG extends CorpOption {

    @Override
    public String getTitle() {
        return "不允许销售单直接转退货单";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new NoAllowSalesBCToAG().enabled(handle);
    }

}
