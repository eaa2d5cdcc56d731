/*
 * Company on/off setting, default "off", that enables sales forecast mode; isOn reads it through a
 * new instance for the given handle.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableForecastMode extends CorpOption {

    @Override
    public String getTitle() {
        return "启用销售预测模式";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableForecastMode().enabled(handle);
    }

}
