/*
 * Company on/off setting, default "off", that turns on scan-to-ship mode for sales orders; isOn
 * reads it through a new instance on each call.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class AllowScanBCMode extends CorpOption {

    @Override
    public String getTitle() {
        return "启用销售单扫描出货模式";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new AllowScanBCMode().enabled(handle);
    }

}
