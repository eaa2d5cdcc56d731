/*
 * Company on/off setting, default "off", that lets goods ship without an order; isOn reads it
 * through a new instance on each call.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableNotODToBC extends CorpOption {

    @Override
    public String getTitle() {
        return "允许无订单直接出货";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableNotODToBC().enabled(handle);
    }

}
