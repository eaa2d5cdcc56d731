/*
 * Company on/off setting, default "off"; when on, a bill's date is changed to the day the bill
 * takes effect. isOn is the static check.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class UpdateTBDateToEffectiveDate extends CorpOption {

    @Override
    public String getTitle() {
        return "单据生效时单据日期更新为生效日";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new UpdateTBDateToEffectiveDate().enabled(handle);
    }

}
