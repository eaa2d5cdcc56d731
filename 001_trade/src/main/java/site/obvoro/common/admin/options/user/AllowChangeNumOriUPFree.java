/*
 * Per-user on/off setting, default "off", that lets the user freely change quantities and unit
 * prices; it has no static accessor.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

@Component
public class AllowChangeNumOriUPFree extends UserOption {

    @Override
    public String getTitle() {
        return "允许自由修改数量及单价";
    }

    @Override
    public String getDefault() {
        return "off";
    }

}
