/*
 * Per-user on/off setting, default "off", that lets the user enter coupons on sales orders; isOn
 * checks it for the given handle.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class AllowBCCouponInput extends UserOption {

    @Override
    public String getTitle() {
        return "允许销售单录入优惠券";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new AllowBCCouponInput().enabled(handle);
    }

}
