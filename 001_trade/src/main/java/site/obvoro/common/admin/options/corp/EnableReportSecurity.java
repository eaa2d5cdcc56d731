/*
 * Company on/off setting, default "off", that forbids printing bills which have not yet taken
 * effect; isOn is the static check callers use.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableReportSecurity extends CorpOption {

    @Override
    public String getTitle() {
        return "单据未生效不允许打印";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableReportSecurity().enabled(handle);
    }

}
